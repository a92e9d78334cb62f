package com.renranor.datalock_plus;

import static org.junit.Assert.assertTrue;

import launcher.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone(false);
    }

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void startWithoutSessionReachesLogin() throws Exception {
        phone.launch();
        assertTrue(phone.until(() -> phone.top() instanceof LoginActivity, 10000));
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Log In") && screen.contains("App Version: 21.15"));
    }
}
