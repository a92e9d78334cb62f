/*
 * Runs the app end to end under Robolectric through the helpers inherited from DriveJobs. Each
 * test starts with signedIn(), connects or launches, then acts on screens by view id or label. It
 * waits with await until the row statuses and the fields of phone.drive(n) reach the expected
 * state. Covered are the list's links and Bluetooth handling, unlocking with a typed, remembered
 * or biometric password, locking, removing a drive and leaving the list.
 */
package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The drive jobs of the list, unlock and lock, through the screens against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest extends DriveJobs {
    /**
     * After connecting, checks each row's status and serial and that both links are open. Drive
     * 3's name never appears on the screen, and it gets no commands and no link.
     */
    @Test
    public void listConnectsTheAccountsDrivesByName() throws Exception {
        signedIn();
        connected();
        assertEquals("Locked", status(D1));
        assertEquals("Unlocked", status(D2)); // no user password: the row opens Create Password
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Serial Number: DLP000000001") && screen.contains("Serial Number: DLP000000002"));
        assertTrue(phone.drive(1).isConnected() && phone.drive(2).isConnected());
        assertFalse(screen.contains("DataLock Plus 03"));
        assertTrue(phone.drive(3).commands.isEmpty() && !phone.drive(3).isConnected());
    }

    @Test
    public void aFailingAddressLookupIsTriedAFewTimesThenShown() throws Exception {
        signedIn();
        // Turned on before launch, so the lookups the app makes at start already fail;
        // awaitGivenUp then waits for the failure to be shown.
        addressLookupFails(true);
        phone.launch();
        awaitGivenUp();
    }

    @Test
    public void bluetoothOffAtStartIsAskedForAndRefusingClosesTheList() throws Exception {
        signedIn();
        // Bluetooth is off before launch, and allowBluetooth false makes the phone refuse the
        // enable request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        phone.allowBluetooth = false;
        phone.launch();
        await("list closed", () -> phone.top() == null);
        // getInstance still returns the list after it closes; that it belongs to this app and is
        // destroyed shows the refusal closed a list that did start.
        DeviceScanActivity list = DeviceScanActivity.getInstance();
        assertTrue(list != null && list.getApplication() == phone.app && list.isDestroyed());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // No command reached drive 1, since no link was opened.
        assertTrue(phone.drive(1).commands.isEmpty());
    }

    @Test
    public void bluetoothOffClosesTheLinksAndOnResumes() throws Exception {
        signedIn();
        connected();
        bluetooth(false);
        await("links closed", () -> !phone.drive(1).isConnected() && !phone.drive(2).isConnected()
                && "Disconnected".equals(status(D1)) && "Disconnected".equals(status(D2)));
        // Time passes with Bluetooth still off, to show the Disconnected status holds until
        // Bluetooth returns.
        phone.run(3000);
        assertEquals("Disconnected", status(D1));
        bluetooth(true);
        await("reconnected", () -> ready(D1) && ready(D2) && "Locked".equals(status(D1)));
    }

    @Test
    public void aDriveDroppingTheLinkShowsDisconnectedAndClosesItsScreens() throws Exception {
        signedIn();
        connected();
        unlockScreen(D1);
        // Set before the drop so reconnect attempts find no drive until it is cleared below.
        phone.drive(1).away = true;
        phone.drive(1).dropConnection();
        await("disconnected", () -> "Disconnected".equals(status(D1)));
        phone.run(2000);
        assertEquals("Disconnected", status(D1));
        phone.drive(1).away = false;
        await("back again", () -> ready(D1) && "Locked".equals(status(D1)));
    }

    @Test
    public void unlockChecksThePasswordOnTheDrive() throws Exception {
        signedIn();
        connected();
        unlockScreen(D1);
        // An empty field is refused on the screen: the field shows an error and the drive stays
        // locked.
        phone.click("ib_Unlock");
        assertEquals("Enter Password", error("et_Password"));
        assertTrue(phone.drive(1).locked);

        // A wrong password does reach the drive, which counts its attempts down to 9, and the app
        // shows that count.
        phone.type("et_Password", "Drive#9999");
        phone.click("ib_Unlock");
        await("attempts alert", () -> phone.screen().contains("Incorrect password. 9 attempts remaining."));
        assertEquals(9, phone.drive(1).attemptsLeft);
        phone.click("OK");

        // With the lookup failing, even the right password does not unlock: the drive is still
        // locked after the alert is dismissed.
        addressLookupFails(true);
        phone.type("et_Password", "Drive#0101");
        phone.click("ib_Unlock");
        awaitGivenUp();
        phone.click("OK");
        assertTrue(phone.dialog() == null && phone.drive(1).locked);
        addressLookupFails(false);

        // No new typing: the field still holds the right password, so only the lookup outcome has
        // changed.
        phone.click("ib_Unlock");
        await("unlocked", () -> "Unlocked".equals(status(D1)));
        assertFalse(phone.drive(1).locked);
        // The report carries the user, the drive name, the action, an empty field and the
        // coordinates 0.0,0.0.
        await("report", () -> event("report user@example.com | DataLock Plus 01 | Unlock |  | 0.0,0.0"));
        // Mixpanel queues events, so a flush is needed before the recorded event can appear.
        MixpanelAPI.getInstance(phone.app, phone.app.getString(R.string.mixpanel_app_id_plus), false).flush();
        await("Unlock Drive", () -> event("mixpanel Unlock Drive"));
    }

    @Test
    public void theAppsCloseBroadcastClosesItsDriveScreens() throws Exception {
        signedIn();
        connected();
        unlockScreen(D1);
        android.app.Activity unlock = phone.top();
        phone.app.sendBroadcast(new Intent("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS"));
        // The broadcast is delivered on the main looper; idling it runs the receivers before
        // isFinishing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void aRememberedPasswordUnlocksWithoutTyping() throws Exception {
        signedIn();
        // Stored before connecting, under the drive address with its colons removed, so the tap
        // unlocks without any typing.
        Preferences.setValue(phone.app, "STR_REMEMBER_" + AppConstants.removeCollons(MAC1), "Drive#0101");
        connected();
        tap(D1);
        await("unlocked", () -> "Unlocked".equals(status(D1)));
        assertFalse(phone.drive(1).locked);
    }

    @Test
    public void touchIdUnlocksWithTheStoredPassword() throws Exception {
        signedIn();
        biometricsEnrolled();
        // Touch ID is turned on for this drive and its password stored in the app's settings; the
        // drive stays locked until the prompt succeeds.
        Preferences.setValue(phone.app, "STR_TOUCH_ID_" + AppConstants.removeCollons(MAC1), true);
        SettingsDataManager.getInstance(phone.app, MAC1).setDevicePassword("Drive#0101");
        connected();
        tap(D1);
        await("prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertTrue(phone.drive(1).locked);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        await("unlocked", () -> "Unlocked".equals(status(D1)));
        assertFalse(phone.drive(1).locked);
    }

    @Test
    public void lockFromTheListSwipeAndFromSettings() throws Exception {
        signedIn();
        connected();
        unlock(D1, "Drive#0101");
        // Each lock path is checked against both the row status and the drive's own locked flag.
        swipe(D1, R.id.fl_LockDevice);
        await("locked", () -> "Locked".equals(status(D1)) && phone.drive(1).locked);

        unlock(D1, "Drive#0101");
        settings(D1);
        phone.click("fl_LockDevice");
        await("locked", () -> "Locked".equals(status(D1)) && phone.drive(1).locked);
    }

    @Test
    public void removeADriveFromTheList() throws Exception {
        signedIn();
        connected();
        unlock(D1, "Drive#0101");
        swipe(D1, R.id.fl_DeleteDevice);
        // The swipe action opens a confirmation dialog, and removal follows Confirm.
        assertTrue(phone.screen(), phone.screen().contains("dialog: | Delete | Do you want to remove this drive from the list? |"));
        phone.click("Confirm");
        await("removed", () -> row(D1) == null);
        // The drive is also gone from the list stored under "DeviceList", while the other drive's
        // row stays.
        assertTrue(SharedPrefsUtils.getArraylistDevicePreference(phone.app, "DeviceList", 0).stream()
                .noneMatch(d -> d.getDeviceName().equals(D1)));
        assertTrue(row(D2) != null);
        // phone.run(3000) gives the link to the removed drive time to close.
        phone.run(3000);
        assertFalse(phone.drive(1).isConnected());
    }

    @Test
    public void backTwiceOnTheListExits() throws Exception {
        signedIn();
        connected();
        // The first back only shows a toast and keeps the list on top; the second exits and both
        // drive links close.
        phone.back();
        assertTrue(phone.top() instanceof DeviceScanActivity);
        assertTrue(phone.screen().endsWith("toast: Please click BACK again to exit"));
        phone.back();
        await("exited", () -> phone.top() == null);
        assertFalse(phone.drive(1).isConnected() || phone.drive(2).isConnected());
    }
}
