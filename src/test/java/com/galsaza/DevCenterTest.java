/*
 * Tests DevCenterActivity's two pages under Robolectric: the on/off-line log, and the feedback
 * form that sends a ticket, the app's and the speakers' logs and then shows a confirmation id. One
 * MockWebServer answers on the feedback_url resource and another on device_host. The speaker's
 * dispatcher records each path, so the order of log collects and fetches can be checked.
 * DeviceManager's device list is cleared before and after each test, and idleFor moves the main
 * looper's clock on so delayed work runs.
 */
package com.galsaza;

import static com.galsaza.Ui.answer;
import static com.galsaza.Ui.click;
import static com.galsaza.Ui.dialogText;
import static com.galsaza.Ui.text;
import static com.galsaza.Ui.type;
import static com.galsaza.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galsaza.AugustAlink.R;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.log.LogSubmitter;
import com.galsaza.action.log.upload.LogCollector;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DeviceGroupRegistry;
import com.galsaza.service.DeviceManager;
import com.galsaza.view.pagesdevcenter.DevCenterActivity;
import com.galsaza.view.pagesdevcenter.device_unity_test.EventDevOnlineMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DevCenterTest {

    private MockWebServer desk;
    private MockWebServer speaker;
    /**
     * Paths the speaker was asked for, in order; guarded by its own lock because the dispatcher
     * runs on the server's threads.
     */
    private final List<String> speakerRequests = new ArrayList<>();
    /**
     * The first this many speaker requests get status 500; zero unless a test sets it.
     */
    private int speakerFailures;

    @Before
    public void startServers() throws Exception {
        desk = Ui.server(R.string.feedback_url);
        speaker = Ui.server(R.string.device_host);
        speaker.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (speakerRequests) {
                    speakerRequests.add(request.getPath());
                    if (speakerRequests.size() <= speakerFailures) {
                        return new MockResponse().setResponseCode(500).setHeader("Connection", "close");
                    }
                    // Each /syslog answer carries the request count, so a log's text shows which
                    // request fetched it; for example, the 2nd and 4th requests give "system log
                    // 2" and "system log 4".
                    return answer(request.getPath().equals("/syslog") ? "system log " + speakerRequests.size() : "OK");
                }
            }
        });
        // DeviceManager's list outlives a test, so devices added by one test would otherwise be
        // seen by the next.
        DeviceManager.getInstance().getDevices().clear();
    }

    @After
    public void stopServers() throws Exception {
        desk.shutdown();
        speaker.shutdown();
        DeviceManager.getInstance().getDevices().clear();
    }

    private static DeviceItem device(String uuid, String ssid) {
        DeviceItem device = new DeviceItem();
        device.uuid = uuid;
        device.ssidName = ssid;
        // Every test device gets the same IP; devices differ only by uuid and ssid.
        device.IP = "10.10.10.254";
        return device;
    }

    private static DevCenterActivity open(String page) {
        return start(page).get();
    }

    /**
     * Returns the controller so a test can drive the lifecycle; a null page opens the
     * send-debug-log page.
     */
    private static ActivityController<DevCenterActivity> start(String page) {
        Intent intent = new Intent(WAApplication.instance, DevCenterActivity.class).putExtra(DevCenterActivity.EXTRA_PAGE, page);
        return Robolectric.buildActivity(DevCenterActivity.class, intent).setup();
    }

    /** The desk answers a ticket, and a log upload with this confirmation id. */
    private void deskAnswers(final String logId) {
        desk.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any path other than /tickets is treated as the log upload.
                return answer(request.getPath().equals("/tickets") ? "{\"ticket\":{\"id\":7}}" : logId);
            }
        });
    }

    /**
     * Leaves the email as the test typed it, empty by default, and presses the positive button of
     * the confirmation dialog so the send begins.
     */
    private static void confirmFeedback(DevCenterActivity activity) {
        type(activity, R.id.et_subject, "Sound");
        type(activity, R.id.et_desc, "It stops.");
        click(activity, R.id.feedback_send_audiopro);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
    }

    private static String row(DevCenterActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycle_view);
        // RecyclerView only creates view holders during layout, so the list is measured and laid
        // out here before a row is looked up.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    @Test
    public void onOffLinePageLogsTheSelectedDeviceNewestFirst() {
        // The uuid's case and prefix differ from those in the events, which still match it.
        WAApplication.instance.selectedDevice = device("uuid:Speaker-1", "Kitchen");
        DevCenterActivity activity = open(DevCenterActivity.PAGE_ON_OFF_LINE);
        // Status 4 with a descriptor text: the row shows the host taken from its description URL.
        EventBus.getDefault().post(new EventDevOnlineMessage("speaker-1::urn:schemas-upnp-org:device:MediaRenderer:1",
                "Descriptor:http://192.168.1.20:49152/description.xml", 4));
        // Another device's event adds no row.
        EventBus.getDefault().post(new EventDevOnlineMessage("uuid:other", "192.168.1.30", 5));
        EventBus.getDefault().post(new EventDevOnlineMessage("UUID:SPEAKER-1", "192.168.1.21", 5));
        // Status 3 is neither online nor offline, so it adds no row.
        EventBus.getDefault().post(new EventDevOnlineMessage("uuid:speaker-1", "192.168.1.22", 3));
        // Runs what the posts queued on the main looper before the rows are counted.
        ShadowLooper.idleMainLooper();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycle_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first, so the offline event posted later is row 0. A row holds a prefix, the IP,
        // "#", then a label and the time as year-month-day hours:minutes:seconds.
        assertTrue(row(activity, 0), row(activity, 0).matches("设备掉线-> 192\\.168\\.1\\.21#当前时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(row(activity, 1), row(activity, 1).startsWith("设备上线-> 192.168.1.20#"));

        click(activity, R.id.vback);
        // Back from this page finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackFormIsCheckedBeforeItIsSent() {
        DevCenterActivity activity = open(null);
        // Each row gives subject, email, description and the expected dialog message. The checks
        // run on subject, then description, then email; an empty email passes, and a valid form
        // asks for confirmation.
        String[][] forms = {
                {"", "", "It stops.", "Please enter the subject of the problem"},
                {"Sound", "", "", "Please describe the problem you have."},
                {"Sound", "bob@", "It stops.", "Please enter a valid email address."},
                {"Sound", "", "It stops.", "Send us your feedback with the app's and the speakers' logs?"}};
        for (String[] form : forms) {
            type(activity, R.id.et_subject, form[0]);
            type(activity, R.id.et_email, form[1]);
            type(activity, R.id.et_desc, form[2]);
            click(activity, R.id.feedback_send_audiopro);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(form[3], ((TextView) dialog.findViewById(R.id.dlg_message)).getText().toString());
        }
        // No form was confirmed, so the desk received nothing.
        assertEquals(0, desk.getRequestCount());
    }

    @Test
    public void feedbackSendsTicketAndEveryDevicesLogAndShowsTheConfirmationId() throws Exception {
        deskAnswers("LOG-00042");
        DeviceItem master = device("uuid:master-1", "Living Room");
        WAApplication.instance.selectedDevice = master;
        DeviceManager.getInstance().getDevices().add(master);
        // One slave in the master's group, so two speaker logs are expected.
        DeviceGroupRegistry.getInstance().getSlaves("uuid:master-1").add(device("uuid:slave-1", "Kitchen"));
        AppLogger.LOGGER.info("APP", "the app started");
        // An older file in the log folder, named like a master log, which must stay out of the
        // upload.
        new java.io.File(LogCollector.getLogDir(), "master-Old-20200101_000000.log").createNewFile();
        DevCenterActivity activity = open(null);
        type(activity, R.id.et_email, "bob@example.org");
        confirmFeedback(activity);

        // Moves the main looper's clock on so delayed work queued there can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        RecordedRequest ticket = desk.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/tickets", ticket.getPath());
        assertTrue(ticket.getBody().readUtf8().contains("\"subject\":\"Sound\""));
        // the master's log is fetched 6 s after it was collected
        waitFor(() -> {
            // Each pass moves the clock 250 ms; the wait ends once the master's collect and fetch
            // have both arrived.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return speakerRequests.size() == 2;
        });
        waitFor(() -> desk.getRequestCount() == 2);
        String upload = desk.takeRequest().getBody().readUtf8();
        for (String part : new String[]{"It stops.", "the app started", "bob@example.org", "AugustAlink", "filename=\"app-feedback.log\"",
                "filename=\"master-LivingRoom-", "filename=\"slave-LivingRoom-Kitchen-", "system log 2", "system log 4"}) {
            assertTrue(part, upload.contains(part));
        }
        assertFalse(upload.contains("master-Old-"));
        // Each device is collected and then fetched, the master first.
        assertEquals("[/syslog/collect, /syslog, /syslog/collect, /syslog]", speakerRequests.toString());

        waitFor(() -> dialogText() != null && dialogText().contains("LOG-00042"));
        assertEquals("Thanks for your feedback!\nYour confirmation ID is: LOG-00042", dialogText());
        // A confirmed send clears subject and description and leaves no unsent feedback saved.
        assertEquals("", text(activity, R.id.et_subject));
        assertEquals("", text(activity, R.id.et_desc));
        assertNull(prefs().getString(LogSubmitter.KEY_UNSENT, null));
    }

    private static android.content.SharedPreferences prefs() {
        return WAApplication.instance.getSharedPreferences(LogSubmitter.PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void failedTicketKeepsTheFeedbackAndThePlaceholderDeviceGoesThroughTheDeviceHost() throws Exception {
        // The ticket request fails with status 500.
        desk.enqueue(new MockResponse().setResponseCode(500).setHeader("Connection", "close"));
        WAApplication.instance.selectedDevice = null;
        DevCenterActivity activity = open(null);
        confirmFeedback(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        waitFor(activity::isFinishing);
        // The unsent feedback is kept as JSON of subject, email and description, including the
        // empty email.
        assertEquals("{\"subject\":\"Sound\",\"email\":\"\",\"desc\":\"It stops.\"}", prefs().getString(LogSubmitter.KEY_UNSENT, null));
        // With no selected device, a log collect still reaches the device host.
        waitFor(() -> speakerRequests.contains("/syslog/collect"));
    }

    @Test
    public void aSendGoesOnAfterAPauseWithASelectedDeviceButNoListedOne() throws Exception {
        deskAnswers("LOG-00043");
        // Selected but not added to DeviceManager's list.
        WAApplication.instance.selectedDevice = device("uuid:master-1", "Living Room");
        ActivityController<DevCenterActivity> controller = start(null);
        confirmFeedback(controller.get());
        // the user leaves the app and comes back before the send begins
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> dialogText() != null && dialogText().contains("LOG-00043"));
        // The send still runs to the end after the restart: ticket and upload reach the desk, and
        // no speaker log is requested because no device is listed.
        assertEquals(2, desk.getRequestCount());
        assertTrue(speakerRequests.isEmpty());
    }

    @Test
    public void aMasterWhoseLogFailsStillHasItsSlavesLogFetchedAndTheLogsSent() throws Exception {
        deskAnswers("LOG-00044");
        // Only the first speaker request, the master's collect, fails.
        speakerFailures = 1;
        DeviceItem master = device("uuid:master-2", "Hall");
        WAApplication.instance.selectedDevice = master;
        DeviceManager.getInstance().getDevices().add(master);
        DeviceGroupRegistry.getInstance().getSlaves("uuid:master-2").add(device("uuid:slave-2", "Porch"));
        confirmFeedback(open(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        waitFor(() -> desk.getRequestCount() == 2);
        desk.takeRequest();
        String upload = desk.takeRequest().getBody().readUtf8();
        assertTrue(upload.contains("filename=\"slave-Hall-Porch-"));
        // The failed master gets no file and is not fetched, yet the slave's collect and fetch
        // still follow.
        assertFalse(upload.contains("filename=\"master-Hall-"));
        assertEquals("[/syslog/collect, /syslog/collect, /syslog]", speakerRequests.toString());
        waitFor(() -> dialogText() != null && dialogText().contains("LOG-00044"));
    }
}
