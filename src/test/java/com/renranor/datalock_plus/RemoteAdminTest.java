/*
 * Checks how the app acts on each drive's server record at start. Each test begins with
 * signedInWithABlankDrive(), puts fields into the map from server(...) before phone.launch(), then
 * waits for the app's reports and the state of phone.drive(n). Covered are settings policies, PIN
 * and admin password generation, remote unlock and password change, reset with reprovisioning, and
 * the refusal to unlock.
 */
package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import device.Drive;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Remote administration: what the drive-status answer asks for, carried out on the drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAdminTest extends DriveJobs {
    /** The server's live record of a drive: tests set its policies before the app starts. */
    Map<String, String> server(String drive) {
        return phone.server.drive(drive);
    }

    /** An alert with this message was shown (another dialog may cover it by now). */
    static boolean alerted(String message) {
        // Searches every dialog shown during the test, not just the current one; String.valueOf
        // keeps a missing message from throwing.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).equals(message));
    }

    @Test
    public void settingsPoliciesReachTheDriveAndTheStoredSettings() throws Exception {
        signedInWithABlankDrive();
        Map<String, String> d1 = server("d1");
        d1.put("IsReadOnly", "1");
        d1.put("InactivityAutolock", "30");
        d1.put("StepAwayAutolock", "1");
        d1.put("ProhibitRememberPassword", "1");
        d1.put("ProhibitTouchFaceID", "1");
        d1.put("RmEnforced", "0");
        d1.put("LockOverrideMode", "-1");
        d1.put("AllowedOfflineUnlocksNumber", "5");
        phone.drive(1).packageDescription = "9,DL3 Plus";
        // keypad-only policies are not sent to a drive without a keypad
        server("d2").put("LockOverrideMode", "-1");
        server("d2").put("AllowedOfflineUnlocksNumber", "5");
        phone.launch();
        await("settings updated", () -> reported(D1, "Settings Updated") && reported(D2, "Settings Updated")
                && reported(D1, "Keypad unlock allowed 5 times while offline."));
        // Extra time lets commands that follow the reports finish before the drive is inspected.
        phone.run(2000);

        Drive drive = phone.drive(1);
        // RmEnforced "0" leaves remote enforcement off, and the drive takes the 30-minute timeout.
        assertTrue(drive.readOnly && drive.stepAway && !drive.remoteEnforced);
        assertEquals(30, drive.inactivityMinutes);
        assertEquals(0xFFFF, drive.dekPurgeDelay);
        assertEquals(5, drive.keypadCounter);
        // app data: step-away, remember password, touch ID, inactivity prohibited and read-only
        assertEquals(0x1F, drive.appData[0]);
        SettingsDataManager s = SettingsDataManager.getInstance(phone.app, MAC1);
        assertTrue(s.isRememberPasswordProhibited() && s.getTouchIDProhibited() && s.isReadOnlyProhibited()
                && s.getStepAwayAutoLockProhibited() && s.isInactivityAutolockProhibited());
        assertEquals(30, s.getInActivityTimeout());
        // Applying policies neither unlocks the drive nor changes its password.
        assertTrue(drive.locked && drive.password.equals("Drive#0101"));

        assertFalse(phone.drive(2).commands.contains(0x24) || phone.drive(2).commands.contains(0x25));
        assertEquals(-1, phone.drive(2).keypadCounter);
    }

    @Test
    public void pinsAndAMissingAdminPasswordAreMadeOnTheDriveAndStoredOnTheServer() throws Exception {
        signedInWithABlankDrive();
        server("d2").put("RegenerateDriveRecoveryPIN", "true");
        server("d2").put("RegenerateDriveSelfDestructPIN", "true");
        phone.launch();
        Drive drive = phone.drive(2);
        // done: the server's answer to the PINs came and the settings that follow were reported
        await("pins stored", () -> phone.server.events().stream().anyMatch(e -> e.startsWith("pins " + D2)) && ready(D2)
                && !Preferences.getBoolean(phone.app, "BOOL_GENERATE_ADMIN_PASSWORD" + MAC2) && reported(D2, "Settings Updated"));

        Map<String, String> d2 = server("d2");
        // Each generated value is exactly eight digits.
        assertTrue(drive.adminPassword.matches("\\d{8}"));
        assertTrue(drive.recoveryPin.matches("\\d{8}") && drive.selfDestructPin.matches("\\d{8}"));
        // The server received, in one pins event, the same three values the drive holds.
        assertTrue(phone.server.events().contains("pins " + D2 + " admin=" + drive.adminPassword
                + " recovery=" + drive.recoveryPin + " selfDestruct=" + drive.selfDestructPin));
        assertEquals(drive.adminPassword, d2.get("DriveAdminPassword"));
        // The server's regenerate flag for the recovery PIN is set back to "false".
        assertEquals("false", d2.get("RegenerateDriveRecoveryPIN"));
        // The admin password is also kept in the app's preferences under the drive's key.
        assertEquals(drive.adminPassword, Preferences.getString(phone.app, "STR_DRIVE_ADMIN_PASSWORD_" + MAC2));
        assertFalse(phone.screen(), phone.screen().contains("Failed"));
        assertEquals(15, drive.inactivityMinutes);
    }

    @Test
    public void adminUnlockAndAUserPasswordFromTheServerAreCarriedOutOnTheDrive() throws Exception {
        signedInWithABlankDrive();
        server("d1").put("AdminUnlockRequired", "true");
        server("d1").put("DriveUserPassword", "NewUser#0101");
        phone.launch();
        Drive drive = phone.drive(1);
        await("done", () -> reported(D1, "Drive unlocked remotely by the administrator.")
                && reported(D1, "Drive password changed by the administrator."));
        // 0x17 is the frame secureUnlock writes, as BluetoothLayerTest shows.
        assertTrue(drive.commands.contains(0x17) && drive.commands.contains(0x1A));
        assertFalse(drive.locked);
        assertEquals("NewUser#0101", drive.password);
        assertEquals("Adm1n#Drive01", drive.adminPassword);
        await("alert", () -> phone.screen().contains("Your administrator has changed the password of this drive."));
    }

    @Test
    public void resetWipesTheDriveAndDeleteUserDataProvisionsItAgain() throws Exception {
        signedInWithABlankDrive();
        server("d1").put("DriveResetRequired", "true");
        Map<String, String> d2 = server("d2");
        d2.put("DriveAdminPassword", "Adm1n#Drive02");
        d2.put("IsDeleteUserData", "true");
        Drive drive2 = phone.drive(2);
        // Drive 2 is made to match its server record, with the same admin password, a user
        // password and locked, so the wipe has something to clear.
        drive2.adminPassword = "Adm1n#Drive02";
        drive2.password = "Drive#0202";
        drive2.locked = true;
        phone.launch();
        await("wiped", () -> reported(D1, "The drive has been reset and all its data erased.")
                && reported(D2, "The drive has been reset and all its data erased."));
        // Provisioning gives the drive back the server's admin password and turns remote
        // enforcement on.
        await("provisioned", () -> drive2.adminPassword.equals("Adm1n#Drive02") && drive2.remoteEnforced);

        Drive drive1 = phone.drive(1);
        // Both drives received the same command; this check also ensures lastIndexOf below finds
        // it, since subList would throw on -1.
        assertTrue(drive1.commands.contains(0x29) && drive2.commands.contains(0x29));
        assertTrue(drive1.password.isEmpty() && drive1.adminPassword.isEmpty());
        // The alert may already be covered by a later dialog, which is why alerted searches every
        // shown dialog.
        assertTrue(alerted("This drive must be provisioned by your administrator."));
        assertTrue(drive2.password.isEmpty() && !drive2.locked);
        // Only commands after the last 0x29 count, so ones sent earlier cannot satisfy the check.
        List<Integer> after = drive2.commands.subList(drive2.commands.lastIndexOf(0x29), drive2.commands.size());
        assertTrue(after.toString(), after.contains(0x1A) && after.contains(0x23));
    }

    @Test
    public void unlockAndCreatePasswordRefuseWhenTheServerForbidsUnlocking() throws Exception {
        signedInWithABlankDrive();
        server("d1").put("AllowUnlock", "false");
        server("d2").put("AllowUnlock", "false");
        phone.launch();
        await("ready", () -> ready(D1) && ready(D2) && reported(D2, "Settings Updated"));

        Drive drive1 = phone.drive(1);
        unlockScreen(D1);
        // The command count before the click shows that the refused unlock sent nothing.
        int sent = drive1.commands.size();
        phone.type("et_Password", "Drive#0101");
        phone.click("ib_Unlock");
        await("refused", () -> phone.screen().contains("You are not authorized to unlock this drive."));
        // Two more seconds, so a late command would still show in the count.
        phone.run(2000);
        assertEquals(sent, drive1.commands.size());
        assertTrue(drive1.locked);
        phone.click("OK");
        phone.back();
        await("list", () -> row(D2) != null);

        Drive drive2 = phone.drive(2);
        tap(D2);
        await("create screen", () -> phone.top() instanceof CreatePasswordActivity);
        // The same count check applies to creating a password.
        sent = drive2.commands.size();
        phone.type("et_createPassword", "Drive#0202");
        phone.type("et_confirmPassword", "Drive#0202");
        phone.click("btn_createPassword");
        await("refused", () -> phone.screen().contains("You are not authorized to unlock this drive."));
        phone.run(2000);
        assertEquals(sent, drive2.commands.size());
        assertTrue(drive2.password.isEmpty());
    }
}
