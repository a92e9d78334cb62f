/*
 * Starts the app on a fresh phone with no session and checks that it reaches the login screen
 * within phone.until's limit, showing the Log In title and the app version.
 */
package com.renranor.datalock_plus;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends DriveJobs {
    @Test
    public void startWithoutSessionReachesLogin() throws Exception {
        fresh().launch();
        assertTrue(phone.until(() -> phone.top() instanceof LoginActivity, 10000));
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Log In") && screen.contains("App Version: 21.15"));
    }
}
