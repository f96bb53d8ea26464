/*
 * Collects a feedback form and, once the user confirms, posts it as JSON while it collects and
 * uploads system logs from every device in DeviceManager's list and from each device's slaves.
 * After startSending waits 5 s, it calls submitFeedback, which starts log collection on each
 * master device, posts the feedback and starts a polling timer. The master and slave callbacks
 * update the static counters completedDeviceCount and totalDeviceCount, and the completion that
 * reaches the total calls uploadLogs, which stores the returned ticketId and sets logsUploaded.
 * The polling timer and a 50 s action timer both report through uiHandler, which shows success or
 * failure, resets the per-send flags and may leave the screen.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.skin.LocalizedStrings;
import com.galsaza.AugustAlink.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.feedback.FeedbackApi;
import com.galsaza.action.feedback.FeedbackField;
import com.galsaza.action.log.LogInfoItem;
import com.galsaza.action.log.SysLogInfoItem;
import com.galsaza.action.log.LogCategory;
import com.galsaza.action.log.upload.LogCollector;
import com.galsaza.action.log.upload.LogUploader;
import com.galsaza.action.log.LogSubmitter;
import com.galsaza.action.log.syslog.LogManager;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DeviceGroupRegistry;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.ServiceController;
import com.galsaza.utils.ConnectionUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.okhttp.callback.ResultCallback;
import com.galsaza.utils.okhttp.HttpResponse;
import com.galsaza.view.dlg.CustomDialog;
import com.galsaza.view.pagesmsccontent.NavigationHelper;
import config.ThemeColors;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment state is held in instance fields, except debugLogEnabled and the two device counters,
 * which are static and so are shared by every instance of this fragment.
 */
public class SendDebugLogFragment extends Fragment {
    /**
     * Used by both showDialog and showConfirmDialog, and each of them dismisses and replaces the
     * previous dialog, so at most one of these dialogs is open.
     */
    CustomDialog dialog;
    private EditText subjectInput = null;
    private EditText emailInput = null;
    private EditText descriptionInput = null;
    private TextView titleView = null;
    private Button moreButton = null;
    private Button backButton;
    private List<FeedbackField> feedbackFields;
    private DeviceItem currentDevice = null;
    private boolean sendInProgress = false;
    /**
     * Set when FeedbackApi returns a non-null result. The poll reports success only when both this
     * flag and logsUploaded are true.
     */
    private boolean feedbackPosted = false;
    /**
     * Public and static, so it can be set from outside this fragment. When true, submitFeedback
     * also enables debug logging on each listed device, and startSending pauses and then resumes
     * ServiceController.
     */
    public static boolean debugLogEnabled = false;
    private boolean logsUploaded = false;
    /**
     * Filled from the body of the log upload response. If it is empty when code 1 arrives,
     * uiHandler shows the failure message instead of the thanks dialog.
     */
    private String ticketId = "";
    private View rootView;
    private View headerView;
    /**
     * Polling timer created by submitFeedback. It first runs 3 s after the send starts and then
     * checks the two flags every 1 s.
     */
    private Timer timeoutTimer;
    /**
     * Both timers start in submitFeedback, so this 50000 ms action timer ends before the poll's
     * 60000 ms limit, and its -1 message cancels the polling timer.
     */
    private final int timeoutMillis = 50000;
    private Resources resources;
    private Button sendButton;
    private ActionTimeoutTimer actionTimer;
    /**
     * Number of log uploads to wait for, computed by countDevices as each master plus its slaves.
     * Because the field is static, every fragment instance sees the same value.
     */
    static int totalDeviceCount = 0;
    /**
     * Raised by one for each finished master or slave upload, and reset to 0 by startSending.
     */
    static int completedDeviceCount = 0;
    /**
     * Selects how the screen is left: finish the host activity when true, otherwise call
     * NavigationHelper.goBack. The back button, the -2 case and the dialog after a successful send
     * all follow it.
     */
    private boolean finishOnExit = false;

    /**
     * Bound to the looper of the thread that creates the fragment. It runs the 5 s submit, the 6 s
     * master upload delay and the slave completions, and both startSending and onDestroy clear its
     * queue.
     */
    private Handler handler = new Handler();
    
    public SendDebugLogFragment(){
    }

    public void setFinishOnExit(boolean finishOnExit) {
        this.finishOnExit = finishOnExit;
    }

    LogManager.FeedbackLogCallback feedbackCallback = new LogManager.FeedbackLogCallback() {
    };
    
    /**
     * Receives the result of log collection on a master device that submitFeedback started.
     */
    LogManager.SysLogCallback deviceLogCallback = new LogManager.SysLogCallback() {
        
        @Override
        public void onSuccess(final SysLogInfoItem logInfo) {
            // The 6 s wait happens before the master log file is uploaded. onDestroy clears this
            // handler, which drops any upload still waiting.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String logFileName = "master-" + logInfo.masterDevItem.ssidName + "-" + df.format(new Date()) +  ".log";
                    // Gives a name such as master-<ssidName>-<yyyyMMdd_HHmmss>.log with every
                    // space removed, so the ssidName "Living Room" becomes LivingRoom in the file
                    // name.
                    logFileName = logFileName.replace(" ", "");
                    // The outcome goes to masterLogCallback, which counts this device and may
                    // start its slaves.
                    LogManager.uploadLogFile(logFileName , logInfo, masterLogCallback);
                }
            }, 6000);
        }
        
        @Override
        public void onFailure(SysLogInfoItem logInfo, Throwable error) {
            // Failure counts the device as finished and goes on to its slaves, as a failed upload
            // of its log file does.
            AppLogger.log("APP-UI", "privateSysLogHandler onFailed: " + error.getMessage());
            masterLogCallback.onFailure(logInfo, error);
        }
    };
    
    /**
     * Receives slave completions that uploadSlaveLogs posts to the handler. Success and failure
     * both count the slave, and the completion that meets totalDeviceCount starts uploadLogs.
     */
    LogManager.SysLogCallback completionCallback = new LogManager.SysLogCallback() {
        
        @Override
        public void onSuccess(SysLogInfoItem logInfo) {
            completedDeviceCount++;
            if (completedDeviceCount >= totalDeviceCount) {
                uploadLogs();
            }
        }
        
        @Override
        public void onFailure(SysLogInfoItem logInfo, Throwable error) {
            completedDeviceCount++;
            if (completedDeviceCount >= totalDeviceCount) {
                uploadLogs();
            }
        }
    };
    
    /**
     * Runs after a master's log file is uploaded, or fails to be. While devices remain, a master
     * goes on to its slaves. Once the count is reached, the combined logs are uploaded.
     */
    LogManager.SysLogCallback masterLogCallback = new LogManager.SysLogCallback() {
        
        @Override
        public void onSuccess(SysLogInfoItem logInfo) {
            // Example: master A with 3 slaves and master B with none give a total of 5. A finishes
            // (count 1) and starts its slaves; B finishes (count 2) and uploadSlaveLogs returns at
            // once for B; the three slaves bring the count to 5, and that last completion calls
            // uploadLogs.
            completedDeviceCount++;
            // When the device list was empty, totalDeviceCount is 0, so the first completion, such
            // as the placeholder device's, fails this test and goes straight to uploadLogs.
            if (completedDeviceCount < totalDeviceCount) {
                if (logInfo.isMaster) {
                    uploadSlaveLogs(logInfo.masterDevItem);
                }
            }
            else {
                uploadLogs();
            }
        }
        
        @Override
        public void onFailure(SysLogInfoItem logInfo, Throwable error) {
            AppLogger.log("APP-UI", "sysLogHandler onfailed: " + error.getMessage());
            completedDeviceCount++;
            if (completedDeviceCount >= totalDeviceCount) {
                uploadLogs();
            }
            else if (logInfo.isMaster) {
                uploadSlaveLogs(logInfo.masterDevItem);
            }
        }
    };

    /**
     * Set only when code 1 arrives with a non-empty ticketId. After that, dismissing the
     * single-button dialog also leaves the screen.
     */
    private boolean feedbackSent = false;
    /**
     * Message codes: 1 means the polling found the work done or hit its limit, -2 means the
     * feedback post failed, and -1 means a timeout. Any message stops the action timer and the
     * polling timer and hides the loading indicator.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (actionTimer != null) {
                actionTimer.cancel();
            }
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            
            // Hides the loading indicator that startSending showed, whatever the outcome.
            WAApplication.instance.showLoading(getActivity(), false, null);
            switch (msg.what) {
            case 1:
                if (getActivity() != null) {
                    // Success needs a ticketId from the log upload, not only a posted feedback. If
                    // the poll hits its 60 s limit with only feedbackPosted set, this check shows
                    // the failure message unless an ID has been stored.
                    if (!TextUtils.isEmpty(ticketId)) {
                        feedbackSent = true;
                        // Calls clear on the same LogSubmitter instance that the -2 case submits
                        // form content to.
                        LogSubmitter.getInstance().clear();
                        showThanksDialog(ticketId);
                        subjectInput.setText("");
                        emailInput.setText("");
                        descriptionInput.setText("");
                        
                    }
                    else {
                        String error = LocalizedStrings.get("content_Fail");
                        WAApplication.instance.showMessage(getActivity(), true, error);
                    }
                }
                else {
                    // Each case returns early when the activity is gone, which skips the reset at
                    // the end, so feedbackPosted, logsUploaded and ticketId keep their values.
                    return;
                }
                
                break;
            case -2:
                if (getActivity() != null) {
                    // Passes the current form content to LogSubmitter and then leaves the screen
                    // in the way finishOnExit selects.
                    LogInfoItem logItem = new LogInfoItem();
                    logItem.subject = subjectInput.getText().toString();
                    logItem.email = emailInput.getText().toString();
                    logItem.desc = descriptionInput.getText().toString();
                    LogSubmitter.getInstance().submit(logItem);
                    
                    if(finishOnExit){
                        getActivity().finish();
                        
                    }else {
                        NavigationHelper.goBack(getActivity());
                    }
                }
                else {
                    return;
                }
                break;
            case -1:
                if (getActivity() != null) {
                    String error = LocalizedStrings.get("content_Fail");
                    WAApplication.instance.showMessage(getActivity(), true, error);
                }
                else {
                    return;
                }
                
                break;
            }
            
            // Clears the per-send state so the next send starts with both flags false and an empty
            // ticketId.
            feedbackPosted = false;
            logsUploaded = false;
            ticketId = "";
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is kept when the view is recreated. A reused rootView must first be
        // detached from its old parent, because Android throws IllegalStateException when a view
        // that already has a parent is added again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_send_debug_log, null);
        }
        else {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
       
        // These three calls run again for a reused view, but they only look up views and set
        // texts, listeners and colors, so running them again sets the same values.
        initViews();
        bindListeners();
        refreshTheme();
        return rootView;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    public void initViews() {
        resources = WAApplication.instance.getResources();
	    headerView = rootView.findViewById(R.id.vheader);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        divider1 = rootView.findViewById(R.id.vline1);
        feedbackLabel = (TextView) rootView.findViewById(R.id.tv_feedback_label);
        divider2 = rootView.findViewById(R.id.vline2);
        divider3 = rootView.findViewById(R.id.vline3);
        subjectInput = (EditText) rootView.findViewById(R.id.et_subject);
        emailInput = (EditText) rootView.findViewById(R.id.et_email);
        descriptionInput = (EditText) rootView.findViewById(R.id.et_desc);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        sendButton = (Button) rootView.findViewById(R.id.feedback_send_audiopro);
        if (sendButton != null) {
            sendButton.setText(LocalizedStrings.get("setting_Send"));
        }

        moreButton.setVisibility(View.VISIBLE);

        feedbackLabel.setText(LocalizedStrings.get("setting_We_always_listen_to_you__our_users__nIf_you_have_any_feedback_to_help_us_improve_our_app__pl"));
        subjectInput.setHint(LocalizedStrings.get("setting_Subject"));
        emailInput.setHint(LocalizedStrings.get("setting_Your_email"));
        descriptionInput.setHint(LocalizedStrings.get("setting_Please_describe_your_problem_here"));
        titleView.setText(LocalizedStrings.get("setting_SEND_US_FEEDBACK").toUpperCase());
        // For a German locale the title is set to 14 sp, the default unit of TextView.setTextSize.
        if (Locale.getDefault().getLanguage().equals("de")) {
            titleView.setTextSize(14);
        }
        moreButton.setText(LocalizedStrings.get("setting_Send"));
        moreButton.setBackground(null);
    }

    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(finishOnExit){
                    getActivity().finish();
                }else {
                    NavigationHelper.goBack(getActivity());
                }
            }
        });

        // The header button and the send button both run the same validation and confirmation
        // path.
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSendClicked();
            }
        });
        
        sendButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onSendClicked();
            }
        });
    }
    
    /**
     * Checks, in this order, that the subject is not empty, that the description is not empty and
     * that any email given passes StringUtils.isValidEmail. The first check that fails shows a
     * hint dialog, and nothing is sent.
     */
    private void onSendClicked() {
        String subject = subjectInput.getText().toString();
        String desc = descriptionInput.getText().toString();
        String email = emailInput.getText().toString();
        if (StringUtils.isEmpty(subject)) {
            showDialog(getActivity(), LocalizedStrings.get("setting_Hint"), LocalizedStrings.get("setting_Please_enter_the_subject_of_the_problem"), LocalizedStrings.get("setting_Confirm"));
        }
        else if (StringUtils.isEmpty(desc)) {
            feedbackSent = false;
            showDialog(getActivity(), LocalizedStrings.get("setting_Hint"), LocalizedStrings.get("setting_Please_describe_the_problem_you_have_"), LocalizedStrings.get("setting_Confirm"));
        }
        else if (!StringUtils.isEmpty(email) && !StringUtils.isValidEmail(email)){
            showDialog(getActivity(), LocalizedStrings.get("setting_Hint"), LocalizedStrings.get("setting_Please_enter_a_valid_email_address_"), LocalizedStrings.get("setting_Confirm"));
        }
        else {
            LogInfoItem logItem = new LogInfoItem();
            logItem.subject = subject;
            logItem.email = email;
            logItem.desc = desc;
            // Sending starts only from the positive button of the confirm dialog, which calls
            // startSending.
            showConfirmDialog(logItem, getActivity(), LocalizedStrings.get("setting_Hint"), LocalizedStrings.get("setting_Send_us_feedback"), LocalizedStrings.get("setting_Cancel"), LocalizedStrings.get("setting_Confirm"));
        }
    }
    
    /**
     * Returns JSON shaped as {"ticket":{"subject":...,"comment":{"body":...}}}. A JSONException is
     * printed, and the objects built up to that point are still serialized.
     */
    private String buildTicketJson(LogInfoItem logItem) {
        JSONObject root = new JSONObject();
        JSONObject ticket = new JSONObject();
        JSONObject comment = null;
        JSONObject requester = null;
        
        try {
            comment = new JSONObject();
            comment.put("body", logItem.desc);
            requester = new JSONObject();
            requester.put("locale_id", 1);
            requester.put("email", logItem.email);
            
            buildCustomFields(logItem.subject, logItem.desc);

            ticket.put("subject", logItem.subject);
            ticket.put("comment", comment);
            
            root.put("ticket", ticket);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }

    /**
     * Returns id/value objects in this order: the platform value "android", Build.VERSION.RELEASE,
     * the selected device's firmware and the Android ID. Any exception is swallowed, and because
     * the entries are added only at the end, a failure such as a null selectedDevice returns an
     * empty array.
     */
    private JSONArray buildCustomFields(String subject, String desc) {
        JSONArray fields = new JSONArray();

        try {
            FeedbackField field = findFormField("Description");
            if (field != null) {
                JSONObject descField = new JSONObject();
                descField.put("id", field.getId());
                descField.put("value", desc);
            }
            
            FeedbackField subjectField = findFormField("Subject");
            if (subjectField != null) {
                JSONObject subjectEntry = new JSONObject();
                subjectEntry.put("id", subjectField.getId());
                subjectEntry.put("value", subject);
            }

            JSONObject phoneField = new JSONObject();
            phoneField.put("id", "27316478");
            phoneField.put("value", "android");

            JSONObject versionField = new JSONObject();
            versionField.put("id", "29881348");
            versionField.put("value", Build.VERSION.RELEASE);

            JSONObject firmwareField = new JSONObject();
            firmwareField.put("id", "27320077");
            firmwareField.put("value", WAApplication.instance.selectedDevice.devStatus.firmware);

            JSONObject deviceIdField = new JSONObject();
            deviceIdField.put("id", "27320128");
            deviceIdField.put("value", WAApplication.instance.getAndroidId());

            fields.put(phoneField);
            fields.put(versionField);
            fields.put(firmwareField);
            fields.put(deviceIdField);
        }
        catch (Exception e) {
        }

        return fields;
    }

    /**
     * Searches the list in order for an exact, case-sensitive name and returns the first match. It
     * returns null when feedbackFields is null or holds no such name.
     */
    private FeedbackField findFormField(String fieldName) {
        if (feedbackFields != null) {
            for (int i = 0; i < feedbackFields.size(); i++) {
                FeedbackField field = feedbackFields.get(i);
                if (field.getName().equals(fieldName)) {
                    return field;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Runs 5 s after startSending. It starts log collection, posts the JSON and starts the polling
     * timer; the outcome is reported later through uiHandler, not returned.
     */
    private void submitFeedback(final String json) {
        AppLogger.log("APP-UI", "FEEDBACK CONTENT: " + json);
        
        // Cancels any action timer left from an earlier send, so that only one timer can post -1.
        if (actionTimer != null) {
            actionTimer.cancel();
        }
        
        actionTimer = new ActionTimeoutTimer(timeoutMillis, 1000);
        actionTimer.start();

        
        // There are three branches. With a selected device, each listed device is collected as a
        // master; with no selected device but a network, one placeholder master is collected;
        // otherwise the log upload starts at once.
        currentDevice = WAApplication.instance.selectedDevice;
        if (currentDevice != null) {
            List<DeviceItem> list = DeviceManager.getInstance().getDevices();
            if (list != null && list.size() > 0) {
                int length = list.size();
                boolean bFirst = true;
                for (int i = 0; i < length; i++) {
                    DeviceItem device = list.get(i);
                    if (device != null) {
                        SysLogInfoItem logItem = new SysLogInfoItem();
                        logItem.masterDevItem = device;
                        logItem.isMaster = true;
                        logItem.slaveDevItem = null;
                        // Only the first non-null device is collected with the first flag set to
                        // true, and each result goes to deviceLogCallback.
                        LogManager.collectLog(bFirst, logItem, deviceLogCallback);
                        if (debugLogEnabled) {
                            DeviceActions.setDebugLogEnabled(device, null);
                        }
                        
                        if(bFirst){
                            bFirst = false;
                        }
                    }
                }
            }
            else {
                // An empty device list leaves nothing to wait for, so the upload starts directly.
                uploadLogs();
            }
        }
        else if (ConnectionUtils.isNetworkAvailable()) {
            // Placeholder device with a fixed IP and name, collected with the first flag set to
            // false. If the device list is empty, countDevices returned 0, so this device's
            // completion alone meets the total.
            currentDevice = new DeviceItem();
            currentDevice.IP = "10.10.10.254";
            currentDevice.Name = "UNKNOW";
            SysLogInfoItem logItem = new SysLogInfoItem();
            logItem.masterDevItem = currentDevice;
            logItem.isMaster = true;
            LogManager.collectLog(false, logItem, deviceLogCallback);
        }
        else {
            uploadLogs();
        }
        
        // The feedback post runs alongside the log work. Success only sets feedbackPosted, and the
        // poll decides when to report.
        FeedbackApi.send(json, new ResultCallback() {
            
            @Override
            public void onSuccess(Object obj) {
                if (obj == null) {
                    // A null result is handled as a failure.
                    onFailure(null);
                    
                }
                else {
                    if (obj != null) {
                        feedbackPosted = true;
                    }
                }
            }
            
            @Override
            public void onFailure(Exception e) {
                // A failure sends -2 only while a polling timer exists. uiHandler then passes the
                // form to LogSubmitter and leaves the screen.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(-2);
                    }
                }
            }
        });
        
        // Removes a poll left from an earlier send before a new one is created.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        
        final long startTime = System.currentTimeMillis();
        timeoutTimer = new Timer();
        // Timer runs this task on its own background thread, so results are sent through uiHandler
        // to reach the handler's thread.
        timeoutTimer.schedule(new TimerTask(){

            @Override
            public void run() {
                // After 60000 ms the poll gives up. It sends 1 if the feedback was posted, so
                // uiHandler then decides by ticketId, and -1 otherwise.
                if ((System.currentTimeMillis() - startTime) > 60000) {
                    AppLogger.log("APP-UI", "SendDebugLog send timeout!");
                    timeoutTimer.cancel();
                    if (feedbackPosted) {
                        uiHandler.sendEmptyMessage(1);
                    }
                    else {
                        uiHandler.sendEmptyMessage(-1);
                    }
                }
                
                // Success needs both the feedback post and the log upload. Checks start 3 s after
                // the send begins and repeat every 1 s.
                if (feedbackPosted && logsUploaded) {
                    AppLogger.log("APP-UI", "SendDebugLog send success!");
                    timeoutTimer.cancel();
                    uiHandler.sendEmptyMessage(1);
                }
            }
            
        }, 3000, 1000);

    }

    /**
     * Turns a null ID into an empty string, because String.format would otherwise print the text
     * null.
     */
    private void showThanksDialog(String ticketId) {
        if (ticketId == null) {
            ticketId = "";
        }
        String message = LocalizedStrings.get("setting_Thanks_for_your_feedback_") + "\n" + String.format(LocalizedStrings.get("setting_Your_confirmation_ID_is___"), ticketId);
        String title = LocalizedStrings.get("setting_Hint");
        String btnText = LocalizedStrings.get("setting_Done");

        showDialog(getActivity(), title, message, btnText);
    }
    
    /**
     * Counts each master in DeviceManager's list plus the slaves that DeviceGroupRegistry lists
     * for its uuid. Masters with 2 and 0 slaves give 1+2+1+0 = 4, and a null or empty list gives
     * 0.
     */
    private int countDevices() {
        int deviceCount = 0;
        List<DeviceItem> list = DeviceManager.getInstance().getDevices();
        if (list == null || list.size() == 0) {
            return 0;
        }
        
        for (int i = 0; i < list.size(); i++) {
            DeviceItem device = list.get(i);
            List<DeviceItem> slaveList = DeviceGroupRegistry.getInstance().getSlaves(device.uuid);
            int count = 0;
            if (slaveList != null) {
                count = slaveList.size();
            }
            
            deviceCount += 1;
            deviceCount += count;
        }
        
        return deviceCount;
    }
    
    
    /**
     * Runs on a new thread and handles the master's slaves one after another, with a 6 s wait
     * between collecting and uploading each, so three slaves take at least 18 s. With no slaves it
     * returns at once and adds nothing to the count.
     */
    private void uploadSlaveLogs(final DeviceItem master) {
        final List<DeviceItem> list = DeviceGroupRegistry.getInstance().getSlaves(master.uuid);
        if (list == null || list.size() == 0) {
            return;
        }
        
        final int length = list.size();
        Thread t = new Thread(new Runnable() {
            
            @Override
            public void run() {
                for (int i = 0; i < length; i++) {
                    
                    AppLogger.log("FEEDBACK", "get Slave device log begin");
                    DeviceItem device = list.get(i);
                    if (device != null) {
                        SysLogInfoItem logItem = new SysLogInfoItem();
                        logItem.masterDevItem = master;
                        logItem.slaveDevItem = device;
                        logItem.isMaster = false;
                        // Unlike the master path, collection and upload here take no callback; the
                        // fixed sleep is the only wait before the upload.
                        LogManager.collectLog(logItem);
                        
                        try {
                            Thread.sleep(6000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        // Gives a name of the form slave-<master ssidName>-<slave
                        // ssidName>-<yyyyMMdd_HHmmss>.log with spaces removed.
                        String logFileName = "slave-" + logItem.masterDevItem.ssidName + "-" + logItem.slaveDevItem.ssidName + "-" + df.format(new Date()) +  ".log";
                        logFileName = logFileName.replace(" ", "");
                        LogManager.uploadLogFile(logFileName , logItem);
                        
                        // Each slave is counted as a success whatever its upload did. The count is
                        // changed on the handler's thread, not on this worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                completionCallback.onSuccess(logItem);
                            }
                        });
                        
                        AppLogger.log("FEEDBACK", "get Slave device log end");
                    }
                    
                }
            }
        });

        t.start();
    }
    
    /**
     * Runs on a new thread. It reads the current form text, removes spaces from the app name and
     * uploads through LogUploader; the reply's body becomes ticketId and logsUploaded is set,
     * which the polling timer waits for.
     */
    private void uploadLogs() {
        Runnable uploadRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    String appName = WAApplication.instance.getAppName();
                    appName = appName.replaceAll(" ", "");
                    String subject = subjectInput.getText().toString();
                    String desc = descriptionInput.getText().toString();
                    String email = emailInput.getText().toString();

                    LogInfoItem logItem = new LogInfoItem();
                    logItem.appName = appName;
                    logItem.subject = subject;
                    logItem.email = email;
                    logItem.desc = desc;
                    LogUploader.upload(logItem, new ResultCallback() {
                        
                        @Override
                        public void onSuccess(Object obj) {
                            super.onSuccess(obj);
                            
                            if (obj == null) {
                                // A null result or response goes to onFailure, which only logs it,
                                // so logsUploaded stays false and the send ends by timeout.
                                onFailure(new Exception("error"));
                            }
                            else {
                                HttpResponse response = (HttpResponse)obj;
                                if (response == null) {
                                    onFailure(new Exception("error"));
                                }
                                else {
                                    ticketId = response.body;
                                    logsUploaded = true;
                                    AppLogger.log("APP-UI", "uploadLogs onSuccess: " + response.body);
                                }
                            }
                        }
                        
                        @Override
                        public void onFailure(Exception ex) {
                            super.onFailure(ex);
                            if (ex != null) {
                                AppLogger.log("APP-UI", "uploadLogs onFailure: " + ex.getMessage());
                            }
                        }
                        
                    });
                } catch (IOException e) {
                    // An IOException is printed, and the send again ends by timeout.
                    e.printStackTrace();
                }
            }
        };

        new Thread(uploadRunnable).start();
    }

    /**
     * Only reapplies colors to the views that initViews found, so initViews must run first.
     */
    public void refreshTheme() {
        applyTheme();
    }
    private void applyThemeColors() {
        rootView.setBackgroundColor(ThemeColors.background);
        if (headerView != null)
            headerView.setBackgroundColor(ThemeColors.headerBackground);
        if (titleView != null)
            titleView.setTextColor(ThemeColors.primaryTextColor);

        // Tints the back icon with a state list built from the primary text color and the accent
        // color. The button changes only when both the drawable and the state list are non-null.
        Drawable drawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
        drawable = LocalizedStrings.tint(drawable);
        ColorStateList textColor = LocalizedStrings.colorStateList(ThemeColors.primaryTextColor, ThemeColors.accentColor);
        if (textColor != null && drawable != null) {
            drawable = LocalizedStrings.tint(drawable, textColor);
            backButton.setTextColor(textColor);
            backButton.setBackground(drawable);
        }
        // The feedback label takes a fixed color resource, not a theme color.
        if (feedbackLabel != null)
            feedbackLabel.setTextColor(resources.getColor(R.color.color_505050));
        subjectInput.setTextColor(ThemeColors.inputTextColor);
        emailInput.setTextColor(ThemeColors.inputTextColor);
        descriptionInput.setTextColor(ThemeColors.inputTextColor);
        ColorStateList drawableColor = LocalizedStrings.colorStateList(ThemeColors.primaryTextColor, ThemeColors.accentColor);
        if (moreButton != null && drawableColor != null)
            moreButton.setTextColor(textColor);
        if (divider1 != null)
            divider1.setBackgroundColor(ThemeColors.dividerColor);
        if (divider2 != null)
            divider2.setBackgroundColor(ThemeColors.dividerColor);
        if (divider3 != null)
            divider3.setBackgroundColor(ThemeColors.dividerColor);
    }
    private void applyTheme() {
        applyThemeColors();
    }

    /**
     * Single-button dialog that neither the back key nor an outside touch can cancel. After a
     * successful send (feedbackSent), its button also leaves the screen in the way finishOnExit
     * selects.
     */
    private void showDialog(Context context,String title,String message,String button){
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        
        dialog = new CustomDialog(context, R.style.CustomDialog);
        dialog.show();
        dialog.setTitleText(title);
        dialog.setMessageText(message);
        dialog.setSingleButton(button, ThemeColors.dividerColor);
        dialog.setTwoButtonMode(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setSingleButtonListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (feedbackSent) {
                    if(finishOnExit) {
                        getActivity().finish();
                    } else {
                        NavigationHelper.goBack(getActivity());
                    }
                }
            }
        });
    }

    /**
     * Two-button confirm dialog that outside touches do not close. The positive button dismisses
     * it and calls startSending with the validated item.
     */
    private void showConfirmDialog(final LogInfoItem logItem, Context context, String title, String message, String negativeButton, String positiveButton) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        dialog = new CustomDialog(context, R.style.CustomDialog);
        dialog.show();
        dialog.setTitleText(title);
        dialog.setMessageText(message);
        dialog.setNegativeButton(negativeButton, ThemeColors.dialogButtonColor);
        dialog.setPositiveButton(positiveButton, ThemeColors.dialogButtonColor);
        dialog.setTwoButtonMode(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }

            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                startSending(logItem);
            }
        });
    }

    /**
     * CountDownTimer that limits the whole send. Its ticks do nothing, and when it finishes it
     * posts -1, the timeout code, to uiHandler.
     */
    class ActionTimeoutTimer extends CountDownTimer {

        public ActionTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            AppLogger.log("APP-UI", "SendDebugLog action timeout!");
            uiHandler.sendEmptyMessage(-1);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

    }

    /**
     * Resets the counter and fixes the total before any collection starts, so callbacks from this
     * send count against the current device list. Clearing the handler queue drops delayed work
     * from an earlier send, such as a pending submit or master upload.
     */
    private void startSending(LogInfoItem logItem) {
        completedDeviceCount = 0;
        totalDeviceCount = countDevices();
        final String json = buildTicketJson(logItem);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        WAApplication.instance.showLoading(getActivity(), true, LocalizedStrings.get("setting_Please_wait"));
        // Starts a LogCollector for the FEEDBACK category before the 5 s wait.
        LogCollector lc = new LogCollector();
        lc.start(LogCategory.FEEDBACK);

        if (SendDebugLogFragment.debugLogEnabled) {
            ServiceController.pause();
            ServiceController.resume();
        }
        // Collect and send after a fixed delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                submitFeedback(json);
            }
        }, 5000);
    }
    /**
     * Cancels the action timer so it cannot post -1 after the fragment is gone, and clears the
     * handler, which drops a submit still inside its 5 s delay.
     */
    @Override
    public void onDestroy() {
        if (actionTimer != null) {
            actionTimer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
    /**
     * These views are found in initViews, and applyThemeColors checks each one for null before
     * coloring it.
     */
    View divider1 , divider2,divider3;
    TextView feedbackLabel;
}
