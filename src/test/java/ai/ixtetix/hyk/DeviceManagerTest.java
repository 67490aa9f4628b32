/*
 * Checks that opening the splash registers this device with the backend. The manager is built
 * before the splash runs and reports 0, yet later returns the new id, so getDeviceId reads stored
 * state on each call. The backend's record for that id is then checked for model, system name,
 * resolution shape and MAC format.
 */
package ai.ixtetix.hyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ai.ixtetix.hyk.ui.SplashActivity;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest extends TestSupport {
    @Test
    public void splashRegistersTheDeviceAndKeepsItsId() throws Exception {
        DeviceManager deviceManager = new DeviceManager(RuntimeEnvironment.getApplication());
        assertEquals(0L, (long) deviceManager.getDeviceId());

        open(SplashActivity.class, null);
        nextStartedActivity();
        waitUntil(() -> deviceManager.getDeviceId() != 0);

        JSONObject device = null;
        // Scans every registered record and keeps the one whose deviceId matches; if there are
        // duplicates, the last match wins.
        for (JSONObject candidate : backend.devices.values()) {
            if (candidate.getLongValue("deviceId") == deviceManager.getDeviceId()) {
                device = candidate;
            }
        }
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals("android", device.getString("operationSystem"));
        assertTrue(device.getString("resolution").matches("\\d+\\*\\d+"));
        String mac = device.getString("mac");
        assertTrue(mac, mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        assertNotEquals("02:00:00:44:55:66", mac);
    }
}
