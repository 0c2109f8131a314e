package com.ixlerel;

import com.ixlerel.android.CoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Unity host in short: starts the game server stand-in, creates CoreActivity as Unity does,
 * configures it, logs in as a guest and prints every Unity message. Run with
 * mvn -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void guestLogin() throws Exception {
        UnityHost.start();
        // null as the saved state, as on a fresh start; the listener must exist before the static
        // calls.
        new CoreActivity().onCreate(null);
        CoreActivity.configure(UnityHost.config(",\"deviceUniqueIdentifier\":\"example-device\""));
        CoreActivity.login();
        // Blocks until the guest sign-in arrives, so the printout below includes it.
        UnityHost.await("OnSignInGuest");
        System.out.print(UnityHost.messages());
        UnityHost.server.stop();
    }
}
