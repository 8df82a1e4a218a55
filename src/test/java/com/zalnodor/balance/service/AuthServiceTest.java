/*
 * Checks that AuthService, started with a login token, registers that token with the stub server's
 * registration handler together with the device id from Settings.Secure. The service sends its
 * request off the test thread, so the test polls the handler's list for up to ten seconds before
 * reading the new entry.
 */
package com.zalnodor.balance.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.stubs.RegistrationHandler;
import com.zalnodor.balance.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {

    @Test
    public void loginRegistersTheTokenWithTheDeviceId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(app).setAuthUrl(StubServer.start());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        // Counting first lets the test find its own entry even when earlier tests registered with
        // the same stub.
        int before = RegistrationHandler.registrations().size();

        AuthService.startLogin(app, "token-1");
        Robolectric.buildService(AuthService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (RegistrationHandler.registrations().size() == before) {
            assertTrue("no registration", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }

        // The new entry sits at index before, the first one added after the count; the network
        // value Facebook is not passed in the call, so it comes from the service.
        Map<String, String> stored = RegistrationHandler.registrations().get(before);
        assertEquals("Facebook", stored.get("network"));
        assertEquals("token-1", stored.get("token"));
        assertEquals("device-42", stored.get("device"));
    }
}
