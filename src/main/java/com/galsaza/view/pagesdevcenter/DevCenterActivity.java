/*
 * Opens one developer page in the activity's content view, chosen by the EXTRA_PAGE extra; any
 * other value, or none, gives the send-debug-log page.
 */
package com.galsaza.view.pagesdevcenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesdevcenter.device_unity_test.FragDevOnOffUnitTest;
import com.galsaza.view.pagesdevcenter.local.SendDebugLogFragment;

/**
 * Hosts a developer-centre page: with EXTRA_PAGE set to PAGE_ON_OFF_LINE the on/off-line log of
 * the selected device, else the send-debug-log page, which finishes the activity when left.
 */
public class DevCenterActivity extends FragmentActivity {

    public static final String EXTRA_PAGE = "page";
    public static final String PAGE_ON_OFF_LINE = "ON OFF LINE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the page already shown, so adding another
        // would put a second copy on top.
        if (savedInstanceState != null) {
            return;
        }
        Fragment page;
        if (PAGE_ON_OFF_LINE.equals(getIntent().getStringExtra(EXTRA_PAGE))) {
            FragDevOnOffUnitTest onOffPage = new FragDevOnOffUnitTest();
            // The device is taken once, as it is selected when the activity is created.
            onOffPage.setDevice(WAApplication.instance.selectedDevice);
            page = onOffPage;
        } else {
            SendDebugLogFragment sendPage = new SendDebugLogFragment();
            sendPage.setFinishOnExit(true);
            page = sendPage;
        }
        // replace is used without addToBackStack, so the page adds no back-stack entry.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commit();
    }
}
