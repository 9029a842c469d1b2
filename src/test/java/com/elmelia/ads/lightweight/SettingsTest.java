/*
 * Checks that the logging flag resource is false by default, and that a config URL stored through
 * LVDOConstants for an activity is read back unchanged from that same activity.
 */
package com.elmelia.ads.lightweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void configUrlSettingAndLoggingResource() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(activity.getResources().getBoolean(R.bool.enable_elmelia_logs));
        LVDOConstants.setConfigUrl(activity, "https://127.0.0.1:8443");
        assertEquals("https://127.0.0.1:8443", LVDOConstants.getConfigUrl(activity));
    }
}
