/*
 * Feeds the web service's XML answers to the code that handles them and checks what ends up in
 * preferences and on screen. The login tests call LoginActivity's private processiStorageResponse
 * through reflection with a user, a token and an answer. An accepted answer should fill the drive
 * list and the username and start DeviceScanActivity; a refused one should store nothing and show
 * the server's message. The drive-status test parses an answer with XMLParser, stores it with
 * Preferences.setServerValues, reads it back under per-address keys and clears it. The last test
 * counts how many failures AppConstants.handleError retries before it shows an alert.
 */
package com.renranor.datalock_resources.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.renranor.datalock_plus.DeviceScanActivity;
import com.renranor.datalock_plus.LoginActivity;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;

import java.lang.reflect.Method;
import java.util.List;

/** The web service's answers as the screens take them, and what a failing request does. */
@RunWith(RobolectricTestRunner.class)
public class WebAnswersTest {

    /**
     * Two drive entries whose order is kept in the stored list: index 0 is the first entry, index
     * 1 the second.
     */
    private static final String LOGIN_OK = "<CheckUserAnswer><Ok>true</Ok><Message>Login successful</Message>"
            + "<IsTemporaryPassword>false</IsTemporaryPassword><EnabledDrives>"
            + "<CheckUserDriveInfo><DeviceID>A1B2C3D4</DeviceID><DeviceName>Office Drive</DeviceName>"
            + "<DeviceUUID>uuid-1</DeviceUUID><DriveSerialNumber>SN-0001</DriveSerialNumber></CheckUserDriveInfo>"
            + "<CheckUserDriveInfo><DeviceID>E5F6A7B8</DeviceID><DeviceName>Travel Drive</DeviceName>"
            + "<DeviceUUID>uuid-2</DeviceUUID><DriveSerialNumber>SN-0002</DriveSerialNumber></CheckUserDriveInfo>"
            + "</EnabledDrives></CheckUserAnswer>";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reflection because the method is private; arguments are user, token, answer. Method.invoke
     * wraps anything it throws in InvocationTargetException.
     */
    private void login(LoginActivity activity, String answer) throws Exception {
        Method parse = LoginActivity.class.getDeclaredMethod("processiStorageResponse", String.class, String.class, String.class);
        parse.setAccessible(true);
        parse.invoke(activity, "user@example.com", "token-1", answer);
    }

    @Test
    public void loginAnswerBecomesTheAccountsDriveList() throws Exception {
        // setup() takes the activity through create, start and resume, so it can start activities
        // and show dialogs.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(activity, LOGIN_OK);

        List<DeviceData> drives = SharedPrefsUtils.getArraylistDevicePreference(context, "DeviceList", 0);
        assertEquals(2, drives.size());
        assertEquals("Office Drive", drives.get(0).getDeviceName());
        assertEquals("SN-0001", drives.get(0).getSerialNumber());
        assertEquals("A1B2C3D4", drives.get(0).getDeviceID());
        assertEquals("uuid-2", drives.get(1).getUUID());
        assertEquals("user@example.com", SettingsDataManager.getInstance(context, null).getUsername());
        // The shadow records started intents instead of launching them; this reads the first one
        // still unread.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusedLoginStoresNothingAndShowsTheServersMessage() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(activity, "<CheckUserAnswer><Ok>false</Ok><Message>Unknown account</Message></CheckUserAnswer>");

        // The list stays empty, which relies on Robolectric's fresh preferences for each test.
        assertTrue(SharedPrefsUtils.getArraylistDevicePreference(context, "DeviceList", 0).isEmpty());
        // Robolectric's most recently created alert, which should hold the answer's Message text.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unknown account", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void driveStatusAnswerIsStoredUnderTheKeysTheScreensRead() {
        String mac = "AA:BB:CC:DD:EE:01";
        String answer = "<CheckDriveStatusAnswer><Ok>true</Ok><AdminUnlockRequired>true</AdminUnlockRequired>"
                + "<AllowUnlock>true</AllowUnlock><DriveResetRequired>true</DriveResetRequired>"
                + "<IsDeleteUserData>true</IsDeleteUserData><OfflineMode>true</OfflineMode>"
                + "<DriveAdminPassword>98765432</DriveAdminPassword><RegenerateDriveRecoveryPIN>true</RegenerateDriveRecoveryPIN>"
                + "<RegenerateDriveSelfDestructPIN>true</RegenerateDriveSelfDestructPIN></CheckDriveStatusAnswer>";
        // read as the screens read it: each child of the document is the answer element
        XMLParser parser = new XMLParser();
        Element e = (Element) parser.getDomElement(answer).getChildNodes().item(0);
        // Each flag is true only if its element's text is "true", in any case. The answer has no
        // DriveUserPassword element, and the test expects the user-password key to read as empty
        // afterwards.
        Preferences.setServerValues(context, mac, parser.getValue(e, "AdminUnlockRequired").equalsIgnoreCase("true"),
                parser.getValue(e, "RegenerateDriveRecoveryPIN").equalsIgnoreCase("true"),
                parser.getValue(e, "RegenerateDriveSelfDestructPIN").equalsIgnoreCase("true"),
                parser.getValue(e, "AllowUnlock").equalsIgnoreCase("true"),
                parser.getValue(e, "DriveResetRequired").equalsIgnoreCase("true"),
                parser.getValue(e, "IsDeleteUserData").equalsIgnoreCase("true"),
                parser.getValue(e, "OfflineMode").equalsIgnoreCase("true"),
                parser.getValue(e, "DriveAdminPassword"), parser.getValue(e, "DriveUserPassword"));

        // Keys are a prefix plus the address, except that the self-destruct key has no underscore
        // before the address and the offline-mode key has no address at all.
        assertTrue(Preferences.getBoolean(context, "BOOL_ADMIN_UNLOCK_REQUIRED_" + mac));
        assertTrue(Preferences.getBoolean(context, "BOOL_GENERATE_RECOVERY_PIN_" + mac));
        assertTrue(Preferences.getBoolean(context, "BOOL_GENERATE_SELF_DESTRUCT_PIN" + mac));
        assertTrue(Preferences.getBoolean(context, "BOOL_DRIVE_RESET_REQUIRED_" + mac));
        assertTrue(Preferences.getBoolean(context, "BOOL_Is_Delete_User_Data_" + mac));
        assertTrue(Preferences.getBoolean(context, "BOOL_OFFLINE_MODE_"));
        assertEquals("98765432", Preferences.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + mac));
        // SettingsDataManager for that address is expected to return the same stored admin
        // password.
        assertEquals("98765432", SettingsDataManager.getInstance(context, mac).getAdminPassword());
        assertEquals("", Preferences.getString(context, "STR_DRIVE_USER_PASSWORD_" + mac));

        // Clearing is expected to reset the flags to false and the admin password to "".
        Preferences.DeleteAllServerValues(context);
        assertFalse(Preferences.getBoolean(context, "BOOL_ADMIN_UNLOCK_REQUIRED_" + mac));
        assertFalse(Preferences.getBoolean(context, "BOOL_GENERATE_SELF_DESTRUCT_PIN" + mac));
        assertFalse(Preferences.getBoolean(context, "BOOL_OFFLINE_MODE_"));
        assertEquals("", Preferences.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + mac));
    }

    @Test
    public void failedRequestIsRetriedThenAnAlertSaysWhatFailed() {
        // A plain Activity, enough for handleError to show its alert.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] retries = {0};
        // errorCounter is static, so it is reset first to make the count start from zero.
        AppConstants.errorCounter = 0;
        for (int i = 0; i < 4; i++) {
            AppConstants.handleError(activity, new TimeoutError(), () -> retries[0]++);
        }
        // Of four timeouts, the first three call the retry runnable and the fourth shows the alert
        // instead.
        assertEquals(3, retries[0]);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals("Connection Error", shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().contains("did not answer in time"));

        // after the alert a new failure is retried again
        AppConstants.handleError(activity, new NoConnectionError(), () -> retries[0]++);
        // After the alert, a new failure runs the retry again, even one of a different error type.
        assertEquals(4, retries[0]);
    }
}
