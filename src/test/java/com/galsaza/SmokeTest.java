package com.galsaza;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTSignIn;
import com.galsaza.view.pagesdevcenter.DevCenterActivity;
import com.galsaza.view.pagesdevcenter.device_unity_test.FragDevOnOffUnitTest;
import com.galsaza.view.pagesdevcenter.local.SendDebugLogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {

    private static Object page(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void everyScreenOpens() {
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        assertNotNull((FragIOTSignIn) page(login));

        DevCenterActivity send = Robolectric.buildActivity(DevCenterActivity.class).setup().get();
        assertNotNull((SendDebugLogFragment) page(send));

        DeviceItem device = new DeviceItem();
        device.uuid = "uuid:speaker-1";
        WAApplication.instance.selectedDevice = device;
        Intent intent = new Intent(WAApplication.instance, DevCenterActivity.class)
                .putExtra(DevCenterActivity.EXTRA_PAGE, DevCenterActivity.PAGE_ON_OFF_LINE);
        DevCenterActivity onOff = Robolectric.buildActivity(DevCenterActivity.class, intent).setup().get();
        assertNotNull((FragDevOnOffUnitTest) page(onOff));
    }
}
