/*
 * A diagnostic page that records when one chosen device goes online or offline. After setDevice
 * stores the device's uuid and IP, the fragment subscribes to EventBus while resumed. Each
 * EventDevOnlineMessage with status 4 or 5 is checked against the chosen device through
 * DeviceManager. A matching event adds a timestamped line to LogAdapter.
 */
package com.galsaza.view.pagesdevcenter.device_unity_test;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galsaza.AugustAlink.R;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DeviceManager;
import com.galsaza.view.pagesdevcenter.equalizersettings.FragSpeakerBase;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import config.ThemeColors;

public class FragDevOnOffUnitTest extends FragSpeakerBase {
    private DeviceItem device;
    private View rootView = null;
    Button backButton;
    TextView titleText;

    RecyclerView recyclerView;
    LogAdapter logAdapter = null;

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Filled in by setDevice. The event handlers compare each incoming uuid against this value.
     */
    private String deviceUuid = "";
    private String deviceIp = "";
    /**
     * The formatter and a single Date are reused for every log line, with the Date reset to the
     * current time just before each format call.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date date = new Date();

    /**
     * Must be called with a non-null device before events arrive, because the uuid match in
     * logOnline and logOffline depends on it.
     */
    public void setDevice(DeviceItem device) {
        this.device = device;
        this.deviceUuid = this.device.uuid;
        this.deviceIp = this.device.IP;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and reused, so the log list survives the fragment being shown
        // again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_dev_on_off_line_test, null);
            initViews();
            initListeners();
            applyBackground();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscription is paired with the unregister in onPause, so events are logged only
        // while the page is in the foreground.
        EventBus.getDefault().register(this);
        // The keep-screen-on flag is added on each resume and cleared only by the back button
        // below, which keeps the device awake during long test runs.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        titleText.setText("设备上线下线统计");

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        logAdapter = new LogAdapter(getActivity());
        recyclerView.setAdapter(logAdapter);
    }

    public void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FragDevOnOffUnitTest.this.getActivity() != null) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    FragDevOnOffUnitTest.this.getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void applyBackground() {
        rootView.setBackgroundColor(ThemeColors.pageBackgroundColor);
    }

    private void logOnline(String uuid, String ip) {
        // Both the stored uuid and the event's uuid pass through resolve before isSameDevice
        // compares them, so events for other devices are dropped.
        String id = DeviceManager.getInstance().resolve(deviceUuid);
        String id2 = DeviceManager.getInstance().resolve(uuid);

        if (DeviceManager.getInstance().isSameDevice(id, id2)) {
            date.setTime(System.currentTimeMillis());
            logAdapter.add("设备上线-> " + ip + "#当前时间：" + dateFormat.format(date));
            // After each added entry the list jumps back to its first row.
            recyclerView.scrollToPosition(0);
        }
    }

    private void logOffline(String uuid, String ip) {
        String id = DeviceManager.getInstance().resolve(deviceUuid);
        String id2 = DeviceManager.getInstance().resolve(uuid);

        if (DeviceManager.getInstance().isSameDevice(id, id2)) {
            date.setTime(System.currentTimeMillis());
            logAdapter.add("设备掉线-> " + ip + "#当前时间：" + dateFormat.format(date));
            recyclerView.scrollToPosition(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveEventMessage(EventDevOnlineMessage message) {
        if (message != null) {
            // Starts as null. If getDevIP returns null, ip.contains throws, the catch logs the
            // error, and the entry is written with the text "null".
            String ip = null;
            try {
                ip = message.getDevIP();
                if (ip.contains("Descriptor")) {
                    int pos = ip.indexOf("Descriptor");
                    ip = ip.substring(pos + "Descriptor".length() + 1);
                    URL url = new URL(ip);
                    ip = url.getHost();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 4: device came online, 5: device went offline
            if (message.getStatus() == 4) {
                logOnline(message.getUuid(), ip);
            } else if (message.getStatus() == 5) {
                logOffline(message.getUuid(), ip);
            }
        }
    }
}
