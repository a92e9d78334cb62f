/*
 * Exercises the per-drive screens: creating and changing a password, renaming, picking the
 * inactivity timeout, the settings switches, server-prohibited settings and reset. Each test signs
 * in and connects, and most then unlock a drive and open its settings with the inherited helpers.
 * They check both the screen and the fields of phone.drive(n). Refused input is checked by the
 * error text on the named field and by the drive's password staying as it was.
 */
package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drive jobs of the password and settings screens, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DriveSettingsTest extends DriveJobs {
    /**
     * Exact error texts the password screens must show; any change to the app's wording breaks
     * these checks.
     */
    static final String PATTERN = "The password must be 7 to 15 characters long: letters, digits or symbols, without spaces.";
    static final String MISMATCH = "The passwords do not match.";

    @Test
    public void createAPasswordOnADriveWithoutOne() throws Exception {
        signedIn();
        connected();
        tap(D2);
        await("create screen", () -> phone.top() instanceof CreatePasswordActivity && phone.screen().contains("Create"));
        // "Ab#1" has only 4 characters, below the 7 minimum.
        phone.type("et_createPassword", "Ab#1");
        phone.click("btn_createPassword");
        assertEquals(PATTERN, error("til_createPassword"));
        // "Drive #0202" is long enough but has a space, which the rule forbids.
        phone.type("et_createPassword", "Drive #0202");
        phone.click("btn_createPassword");
        assertEquals(PATTERN, error("til_createPassword"));
        phone.type("et_createPassword", "Drive#0202");
        phone.type("et_confirmPassword", "Drive#0203");
        phone.click("btn_createPassword");
        assertEquals(MISMATCH, error("til_confirmPassword"));
        // None of the refused attempts reached the drive: its password is still empty.
        assertEquals("", phone.drive(2).password);

        // The fields now match, yet with the lookup failing the password is not written to the
        // drive.
        addressLookupFails(true);
        phone.type("et_confirmPassword", "Drive#0202");
        phone.click("btn_createPassword");
        awaitGivenUp();
        phone.click("OK");
        assertEquals("", phone.drive(2).password);
        addressLookupFails(false);
        // The fields keep their values, so clicking again with the lookup working creates the
        // password and leaves the drive unlocked.
        phone.click("btn_createPassword");
        await("unlocked", () -> "Unlocked".equals(status(D2)) && ready(D2) && "Drive#0202".equals(phone.drive(2).password));
        assertFalse(phone.drive(2).locked);
    }

    @Test
    public void changeTheDrivePassword() throws Exception {
        signedIn();
        connected();
        unlock(D1, "Drive#0101");
        settings(D1);
        phone.click("ll_ChangePassword");
        await("change screen", () -> phone.top() instanceof ChangePasswordActivity);
        // A wrong old password is refused while the new and confirm fields are already valid, so
        // only the old one is at fault.
        phone.type("et_oldPassword", "Drive#9999");
        phone.type("et_NewPassword", "Drive#0303");
        phone.type("et_confirmNewPassword", "Drive#0303");
        phone.click("btn_ChangePassword");
        assertEquals("The old password is not correct.", error("til_oldPassword"));
        phone.type("et_oldPassword", "Drive#0101");
        // "short" has 5 characters, below the 7 minimum.
        phone.type("et_NewPassword", "short");
        phone.click("btn_ChangePassword");
        assertEquals(PATTERN, error("til_NewPassword"));
        phone.type("et_NewPassword", "Drive#0303");
        phone.type("et_confirmNewPassword", "Drive#0304");
        phone.click("btn_ChangePassword");
        assertEquals(MISMATCH, error("til_confirmNewPassword"));
        // After three refusals the drive still has its first password.
        assertEquals("Drive#0101", phone.drive(1).password);

        phone.type("et_confirmNewPassword", "Drive#0303");
        phone.click("btn_ChangePassword");
        await("changed", () -> "Drive#0303".equals(phone.drive(1).password) && phone.top() instanceof SettingsActivity);
        // the app's own check of the old password (this screen, touch ID) now takes the new one
        assertEquals("Drive#0303", SettingsDataManager.getInstance(phone.app, MAC1).getDevicePassword());
    }

    @Test
    public void renameTheDrive() throws Exception {
        signedIn();
        connected();
        unlock(D1, "Drive#0101");
        settings(D1);
        phone.click("ll_ChangeName");
        await("name screen", () -> phone.top() instanceof ChangeNameActivity);
        // A name of spaces only is refused, so blank text counts as empty.
        phone.type("et_ChangeName", "  ");
        phone.click("btn_changeName");
        assertEquals("The name must have at least one character.", error("et_ChangeName"));
        phone.type("et_ChangeName", "Office Drive");
        phone.click("btn_changeName");
        await("renamed", () -> phone.top() instanceof SettingsActivity);
        assertEquals("Office Drive", phone.drive(1).name);
        // Back on the list, both the row and the stored "DeviceList" carry the new name.
        phone.back();
        await("row", () -> row("Office Drive") != null);
        assertTrue(SharedPrefsUtils.getArraylistDevicePreference(phone.app, "DeviceList", 0).stream()
                .anyMatch(d -> d.getDeviceName().equals("Office Drive")));
    }

    @Test
    public void inactivityAutoLockTiming() throws Exception {
        signedIn();
        // Set on the drive before connecting, so the settings screen shows the value read from the
        // drive.
        phone.drive(1).inactivityMinutes = 10;
        connected();
        unlock(D1, "Drive#0101");
        settings(D1);
        assertTrue(phone.screen(), phone.screen().contains("10 minutes"));
        phone.click("ll_InactivityAutoLock");
        await("timings", () -> phone.top() instanceof InactivityAutoLockActivity);
        ListView list = (ListView) phone.find("lvc_timing");
        assertEquals("10 minutes", marked(list));
        // Position 2 is the third timing row, which the later checks show is 5 minutes;
        // performItemClick takes the row's view, its position and its id.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // Lets the click's work run before waiting on the drive and the screen.
        phone.run(300);
        await("set", () -> phone.drive(1).inactivityMinutes == 5 && phone.top() instanceof SettingsActivity);
        // The list's views outlive its closed screen, so this shows the new choice was marked
        // there as well.
        assertEquals("5 minutes", marked(list));
        assertTrue(phone.screen(), phone.screen().contains("5 minutes"));
    }

    /**
     * Returns the label of the one row whose selection mark is visible, or null when none is; a
     * second marked row fails the test. Only rows the ListView has laid out are seen.
     */
    private static String marked(ListView list) {
        String marked = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.iv_selected).getVisibility() == android.view.View.VISIBLE) {
                assertNull(marked);
                marked = ((TextView) list.getChildAt(i).findViewById(R.id.tv_timing)).getText().toString();
            }
        }
        return marked;
    }

    /**
     * Reads a switch's state by view id; the view must be a CompoundButton or the cast throws.
     */
    private boolean checked(String id) {
        return ((CompoundButton) phone.find(id)).isChecked();
    }

    @Test
    public void settingsSwitchesChangeTheDriveOrTheStoredSetting() throws Exception {
        signedIn();
        biometricsEnrolled();
        connected();
        unlock(D1, "Drive#0101");
        settings(D1);
        String mac = AppConstants.removeCollons(MAC1);

        // Turning read-only on asks for confirmation, and Lock goes ahead.
        phone.click("ll_ReadOnly");
        phone.click("Lock");
        await("read-only", () -> phone.drive(1).readOnly);
        // a read-only change locks the drive: unlock again for the rest
        await("locked", () -> "Locked".equals(status(D1)));
        unlock(D1, "Drive#0101");
        settings(D1);
        assertTrue(checked("sc_ReadOnly"));
        phone.click("ll_ReadOnly");
        // Cancel closes the dialog and leaves the switch on.
        phone.click("Cancel");
        assertTrue(phone.dialog() == null && checked("sc_ReadOnly"));
        phone.click("ll_ReadOnly");
        phone.click("Lock");
        await("read-write", () -> !phone.drive(1).readOnly);
        await("locked", () -> "Locked".equals(status(D1)));
        unlock(D1, "Drive#0101");
        settings(D1);

        // Turning step-away on needs a Yes; turning it off needs no confirmation.
        phone.click("ll_ProximityAutoLock");
        phone.click("Yes");
        await("step-away", () -> phone.drive(1).stepAway);
        phone.click("ll_ProximityAutoLock");
        await("step-away off", () -> !phone.drive(1).stepAway);

        // Turning remember password on stores the current password under the address key with
        // colons removed; turning it off stores an empty string.
        phone.click("ll_RememberPassword");
        phone.click("Yes");
        assertEquals("Drive#0101", Preferences.getString(phone.app, "STR_REMEMBER_" + mac));
        phone.click("ll_RememberPassword");
        assertEquals("", Preferences.getString(phone.app, "STR_REMEMBER_" + mac));

        // The touch ID switch is clicked directly, and the short run lets its confirmation appear
        // before Yes. While touch ID is on, the remember-password switch is disabled.
        phone.find("sc_touch_id").performClick();
        phone.run(100);
        phone.click("Yes");
        assertTrue(Preferences.getBoolean(phone.app, "STR_TOUCH_ID_" + mac));
        assertFalse(phone.find("sc_RememberPassword").isEnabled());
        phone.find("sc_touch_id").performClick();
        phone.run(100);
        assertFalse(Preferences.getBoolean(phone.app, "STR_TOUCH_ID_" + mac));
        assertTrue(phone.find("sc_RememberPassword").isEnabled());
    }

    @Test
    public void prohibitedSettingsShowGreyAndDisabled() throws Exception {
        signedIn();
        // The server's policy map for the drive is changed before connecting, so the first
        // connection applies it.
        java.util.Map<String, String> policy = phone.server.drive("d1");
        policy.put("ProhibitRememberPassword", "1");
        policy.put("ProhibitTouchFaceID", "1");
        policy.put("StepAwayAutolock", "1");
        policy.put("InactivityAutolock", "5");
        biometricsEnrolled();
        connected();
        // Step-away and the 5-minute timeout from the policy are already on the drive after
        // connecting.
        assertTrue(phone.drive(1).stepAway);
        assertEquals(5, phone.drive(1).inactivityMinutes);
        unlock(D1, "Drive#0101");
        settings(D1);
        // Colours are read from the app's resources, so the checks hold whatever those values are.
        int grey = phone.app.getColor(R.color.grey), black = phone.app.getColor(R.color.black);
        // Each pair is a prohibited row and its label: the row must be disabled and the label
        // grey.
        for (String[] s : new String[][] {{"ll_RememberPassword", "remember_password_text_view_settings_activity"},
                {"ll_touch_id", "touch_id_text_view_settings_activity"}, {"ll_ProximityAutoLock", "txt_proximity_autolock"},
                {"ll_InactivityAutoLock", "inactivity_autolock_text_view_settings_activity"}}) {
            assertFalse(s[0], phone.find(s[0]).isEnabled());
            assertEquals(s[1], grey, ((TextView) phone.find(s[1])).getCurrentTextColor());
        }
        // Read-only was not prohibited, so its row stays enabled with black text.
        assertTrue(phone.find("ll_ReadOnly").isEnabled());
        assertEquals(black, ((TextView) phone.find("read_only_text_view_settings_activity")).getCurrentTextColor());
        assertTrue(checked("sc_ProximityAutoLock"));
    }

    @Test
    public void resetTheDriveFromSettings() throws Exception {
        signedIn();
        connected();
        unlock(D1, "Drive#0101");
        settings(D1);
        phone.click("ll_ResetDrive");
        // Reset clears both the user and the admin password on the drive and shows the
        // provisioning message.
        await("wiped", () -> phone.drive(1).password.isEmpty() && phone.screen().contains("This drive must be provisioned by your administrator."));
        assertTrue(phone.drive(1).adminPassword.isEmpty());
        await("report", () -> reported(D1, "The drive has been reset and all its data erased."));
        phone.click("OK");
        await("blank row", () -> "Blank".equals(status(D1)));
        tap(D1); // its settings let a password be created
        await("create screen", () -> phone.top() instanceof CreatePasswordActivity);
    }
}
