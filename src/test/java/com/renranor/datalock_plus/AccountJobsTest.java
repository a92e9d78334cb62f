/*
 * Runs the account flows on a Robolectric phone that the DriveJobs base builds: first login, SSO
 * tokens, temporary and forgotten passwords, token refresh, custom server address, logout, help
 * links and location reporting. Most tests call start(), which builds a fresh phone with no
 * session and waits for the login screen, and then act only through taps and typing. Results are
 * checked in three places: the screens, the stored preferences (tokens decrypted with
 * AppConstants), and the server's event log. The count helper matches that log by prefix.
 */
package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import com.renranor.datalock_resources.webservices.WebServices;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, each through the screens against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends DriveJobs {
    /**
     * Waits up to 10 seconds, because the app may pass through other screens before login.
     */
    private void start() throws Exception {
        fresh();
        phone.launch();
        assertTrue(phone.until(() -> phone.top() instanceof LoginActivity, 10000));
    }

    /**
     * Does not wait; each caller awaits the screen or the events it expects next.
     */
    private void logIn(String email) {
        phone.type("et_Username", email);
        phone.click("btn_Login");
    }

    /** The drive list shows the account's drives. */
    private boolean listed() {
        // row() returns null unless the drive list is the top screen, so this is false on every
        // other screen.
        return row(D1) != null && row(D2) != null;
    }

    /**
     * The extra check proves that only the account's two drives are listed, not every drive the
     * phone can see.
     */
    private void assertListed() {
        await("drive list", this::listed);
        assertFalse(phone.screen().contains("DataLock Plus 03"));
    }

    /** The app is closed (every screen ends, the drive list kills the process) and opened again from its icon. */
    private void restart() {
        // The 100 ms run lets work queued by the ended screens finish before the new launch.
        phone.endScreens();
        phone.run(100);
        phone.launch();
    }

    /** Both rows connect, and each drive is listed and stored once. */
    private void assertConnectedOnce() {
        // Waiting for ready rows, not just listed ones, makes sure the connections have settled
        // before anything is counted.
        await("both rows ready", () -> ready(D1) && ready(D2));
        // Two adapter items and two stored names mean a reconnect added no duplicate. Sorting
        // makes the stored order irrelevant, and mode 0 is MODE_PRIVATE.
        assertEquals(2, ((RecyclerView) phone.top().findViewById(R.id.rv_deviceList)).getAdapter().getItemCount());
        assertEquals(List.of(D1, D2), SharedPrefsUtils.getArraylistDevicePreference(phone.app, "DeviceList", 0)
                .stream().map(DeviceData::getDeviceName).sorted().toList());
    }

    private String pref(String key) {
        return Preferences.getString(phone.app, key);
    }

    /**
     * Prefix match: count("login") counts the login of every account, while count("login " + USER)
     * counts only that user.
     */
    private long count(String event) {
        return phone.server.events().stream().filter(e -> e.startsWith(event)).count();
    }

    @Test
    public void logInChecksEmailThenListsTheAccountsDrivesWithTheSsoToken() throws Exception {
        // An empty and then a malformed address are rejected on the screen itself, before any
        // browser opens.
        start();
        phone.click("btn_Login");
        assertEquals("Please enter your email address.", error("et_Username"));
        logIn("user@example");
        assertEquals("Please enter a valid email address.", error("et_Username"));
        assertTrue(phone.browsed.isEmpty());

        logIn(USER);
        assertListed();
        // Exactly one domain lookup and then one login reach the server, in that order.
        assertEquals(List.of("domain " + USER, "login " + USER), phone.server.events().stream()
                .filter(e -> e.startsWith("domain") || e.startsWith("login")).toList());
        // The SSO page opens at the default server with device=native.
        assertTrue(phone.browsed.get(0).startsWith("http://localhost:8080/Account/Login?device=native&"));
        // The access token is stored encrypted; once decrypted it must equal the static token that
        // LoginActivity uses for requests.
        String token = AppConstants.decryptString(pref("ACCESS_TOKEN"));
        assertFalse(token.isEmpty());
        assertEquals(token, LoginActivity.token);
        assertFalse(AppConstants.decryptString(pref("REFRESH_TOKEN")).isEmpty());
        // After login some screen holds a bound service connection; the logout test checks that
        // ending it releases the drives.
        assertFalse(shadowOf(phone.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void emailWithAPlusSignLogsInAsItself() throws Exception {
        start();
        logIn("first+last@example.com");
        assertListed();
        // The plus sign reaches the server as typed, exactly once, and is not turned into a space.
        assertEquals(1, count("login first+last@example.com"));
    }

    @Test
    public void tokensInALinkTheAppDidNotAskForOpenNoSession() throws Exception {
        start();
        // The link carries tokens although the app started no SSO login; after 4 seconds the login
        // screen is still on top and no access token is stored.
        phone.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("datalockplus://login/?dl.access.token=other&dl.refresh.token=other"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run(4000);
        assertTrue(phone.top() instanceof LoginActivity);
        assertEquals("", pref("ACCESS_TOKEN"));
    }

    @Test
    public void temporaryPasswordIsChangedAtLogIn() throws Exception {
        start();
        // The server marks this account's password as temporary, so login leads to the password
        // change screen instead of the drive list.
        logIn("new.user@example.com");
        assertTrue(phone.until(() -> phone.top() instanceof ChangeUserPasswordActivity, 20000));
        phone.click("btn_ChangePassword");
        assertEquals("Please enter a new password.", error("et_NewPassword"));
        // The checks run in order: an empty field, then a length under 8 ("Short#1" has 7
        // characters, and its error shows on the layout), then the confirmation mismatch.
        phone.type("et_NewPassword", "Short#1");
        phone.click("btn_ChangePassword");
        assertEquals("The password must be at least 8 characters long.", error("til_NewPassword"));
        phone.type("et_NewPassword", "Changed#2025");
        phone.type("et_confirmNewPassword", "Changed#2026");
        phone.click("btn_ChangePassword");
        assertEquals("The passwords do not match.", error("et_confirmNewPassword"));
        // No password request reaches the server while any check fails.
        assertEquals(0, count("password"));

        phone.type("et_confirmNewPassword", "Changed#2025");
        phone.click("btn_ChangePassword");
        assertTrue(phone.until(() -> phone.top() instanceof DeviceScanActivity, 10000));
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        // The server now holds the new password and no longer marks it temporary.
        assertEquals("Changed#2025", phone.server.account("new.user@example.com").get("password"));
        assertEquals("false", phone.server.account("new.user@example.com").get("temporary"));
    }

    @Test
    public void expiredAccessTokenIsRefreshedOrEndsInLogIn() throws Exception {
        start();
        logIn(USER);
        assertListed();
        String first = AppConstants.decryptString(pref("ACCESS_TOKEN"));
        // With false only the access token expires: after the restart one refresh gets a new
        // token, and LoginActivity uses the stored one.
        phone.server.expireTokens(USER, false);
        restart();
        assertListed();
        assertEquals(1, count("refresh " + USER));
        assertEquals(AppConstants.decryptString(pref("ACCESS_TOKEN")), LoginActivity.token);
        assertFalse(first.equals(LoginActivity.token));

        // With true the refresh fails as well, so the app shows the expiry dialog instead of the
        // list.
        phone.server.expireTokens(USER, true);
        restart();
        assertTrue(phone.until(() -> phone.screen().contains("dialog: | Access Token Expired | OK"), 20000));
        phone.click("OK");
        assertTrue(phone.until(() -> phone.top() instanceof LoginActivity, 5000));
        assertEquals("", pref("ACCESS_TOKEN"));
        // The count of 1 is the first login only; the expired session leads back to the login
        // screen without logging in again by itself.
        assertEquals(1, count("login"));
    }

    @Test
    public void storedSessionGoesFromSplashToTheDriveListWithoutSso() throws Exception {
        start();
        logIn(USER);
        assertConnectedOnce();
        phone.back();
        phone.back(); // the app exits
        assertTrue(phone.stack.isEmpty());
        phone.launch();
        // An array, so the lambda can record whether the login screen was ever on top during the
        // whole wait.
        boolean[] sawLogin = {false};
        assertTrue(phone.until(() -> {
            sawLogin[0] |= phone.top() instanceof LoginActivity;
            return listed();
        }, 20000));
        assertFalse(sawLogin[0]);
        // The only SSO browse is the one from the first login; the stored session did not open the
        // page again.
        assertEquals(1, phone.browsed.size());
        assertConnectedOnce();
    }

    @Test
    public void customServerAddressFromTheLoginMenu() throws Exception {
        start();
        // An address without a scheme is refused with a field error; the one with http is saved
        // and the dialog closes.
        phone.menu("menu_help");
        phone.type("et_server_url", "localhost:8080/custom");
        phone.click("SAVE");
        assertEquals("Enter Valid URL", error("et_server_url"));
        phone.type("et_server_url", "http://localhost:8080/custom");
        phone.click("SAVE");
        assertTrue(phone.dialog() == null);
        logIn(USER);
        assertListed();
        // The custom base replaces the domain lookup (no domain events), and the app adds the
        // service path to it to form LOGIN_URL.
        assertTrue(phone.browsed.get(0).startsWith("http://localhost:8080/custom/Account/Login?"));
        assertEquals("http://localhost:8080/custom/UACService.svc/webHttp/v2/CheckUser", WebServices.LOGIN_URL);
        assertEquals(0, count("domain"));

        phone.click("Log Out");
        phone.click("Yes");
        assertTrue(phone.until(() -> phone.top() instanceof LoginActivity, 5000));
        phone.menu("menu_help");
        // The saved address is shown again; saving an empty one restores the default addresses for
        // the next login.
        assertEquals("http://localhost:8080/custom", ((TextView) phone.find("et_server_url")).getText().toString());
        phone.type("et_server_url", "");
        phone.click("SAVE");
        logIn(USER);
        assertListed();
        assertTrue(phone.browsed.get(1).startsWith("http://localhost:8080/Account/Login?"));
        assertEquals("http://localhost:8080/UACService.svc/webHttp/v2/CheckUser", WebServices.LOGIN_URL);
    }

    @Test
    public void forgotPasswordRequestsAResetAndShowsTheServersMessage() throws Exception {
        start();
        // Login keeps its link to this screen hidden; its own click handler opens it.
        phone.find("forgot_password_text_view_login_activity").performClick();
        assertTrue(phone.until(() -> phone.top() instanceof ForgotPasswordActivity, 2000));
        phone.click("submit_button_forgot_password_activity");
        assertEquals("Please enter your email address.", error("email_address_edit_text_forgot_password_activity"));
        phone.type("email_address_edit_text_forgot_password_activity", "user@");
        phone.click("submit_button_forgot_password_activity");
        assertEquals("Please enter a valid email address.", error("email_address_edit_text_forgot_password_activity"));
        phone.type("email_address_edit_text_forgot_password_activity", "nobody@example.com");
        phone.click("submit_button_forgot_password_activity");
        // An unknown address gets the server's message in a dialog; OK keeps the screen open, and
        // no reset is counted.
        assertTrue(phone.until(() -> phone.screen().contains("No account is registered for nobody@example.com | OK"), 10000));
        phone.click("OK");
        assertTrue(phone.top() instanceof ForgotPasswordActivity);
        assertEquals(0, count("reset"));

        phone.type("email_address_edit_text_forgot_password_activity", USER);
        phone.click("submit_button_forgot_password_activity");
        assertTrue(phone.until(() -> phone.top() instanceof LoginActivity, 5000));
        // For a known account the screen closes back to login, and the server marks the password
        // temporary.
        assertEquals("A temporary password has been sent to " + USER, ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("reset " + USER));
        assertEquals("true", phone.server.account(USER).get("temporary"));
    }

    @Test
    public void logOutClearsTheSessionAndOpensLogIn() throws Exception {
        start();
        logIn(USER);
        assertConnectedOnce();
        // Unlocking and then opening a second screen that binds the service means logout runs
        // while more than one binding was made.
        unlock(D1, "Drive#0101");
        settings(D1);
        phone.click("ll_ChangeName"); // a screen that binds the service too
        await("name screen", () -> phone.top() instanceof ChangeNameActivity);
        phone.back();
        phone.back();
        await("drive list", () -> phone.top() instanceof DeviceScanActivity);
        phone.click("Log Out");
        assertTrue(phone.screen(), phone.screen().contains("dialog: | Alert | Do you want to log out?"));
        phone.click("Yes");
        assertTrue(phone.until(() -> phone.top() instanceof LoginActivity, 5000));
        // Logout clears both tokens and the username and removes the drive list from the back
        // stack.
        assertEquals("", pref("ACCESS_TOKEN"));
        assertEquals("", pref("REFRESH_TOKEN"));
        assertEquals("", pref("STR_USERNAME"));
        assertFalse(phone.stack.stream().anyMatch(c -> c.get() instanceof DeviceScanActivity));
        phone.run(100);
        assertFalse(phone.drive(1).isConnected()); // the ended service let the drives go
        // Logging in again reconnects both drives without duplicating them in the list or in
        // storage.
        logIn(USER);
        assertConnectedOnce();
    }

    @Test
    public void helpShowsVersionOpensLinksAndChangePassword() throws Exception {
        start();
        logIn(USER);
        assertListed();
        phone.menu("menu_help");
        // The help screen must show version 21.15 within 2 seconds.
        assertTrue(phone.screen(), phone.until(() -> phone.top() instanceof HelpActivity && phone.screen().contains("| 21.15"), 2000));
        phone.click("ll_Website");
        // With no activity that handles http links, the app shows a toast instead of failing.
        assertEquals("No browser found to open the link.", ShadowToast.getTextOfLatestToast());

        // Registering an activity for VIEW on http lets the next clicks resolve; browsed then
        // holds the SSO page and both links, compared without their query strings.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        phone.click("ll_Website");
        phone.click("ll_privacy_policies");
        assertEquals(List.of("http://localhost:8080/Account/Login", "http://localhost:8080/support",
                "http://localhost:8080/privacy"), phone.browsed.stream().map(u -> u.split("\\?")[0]).toList());

        phone.click("ll_changePassword");
        assertTrue(phone.until(() -> phone.top() instanceof ChangeUserPasswordActivity, 2000));
        // Opening change password also finishes the help screen.
        assertFalse(phone.stack.stream().anyMatch(c -> c.get() instanceof HelpActivity));
    }

    @Test
    public void locationFixAfterPermissionGoesWithStatusAndReports() throws Exception {
        fresh();
        // With location denied, launch asks for fine location, and a fix that arrives then is not
        // stored (latitude stays 0.0).
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        phone.launch();
        assertTrue(phone.until(() -> phone.top() instanceof LoginActivity, 10000));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(phone.top()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(manager).simulateLocation(fix);
        assertEquals(0.0, Preferences.getPhoneLocation(phone.app).latitude, 0);

        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Grants the permission and feeds the result to the screen. The next fix, stamped with the
        // current time, is stored after a 100 ms run.
        phone.top().onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        phone.run(100);
        assertEquals(48.137, Preferences.getPhoneLocation(phone.app).latitude, 1e-9);

        logIn(USER);
        // Waits up to 30 seconds for drive 02's report. The drive 01 status call must carry the
        // location, country and IP, and a report must end with the location.
        assertTrue(phone.until(() -> count("report " + USER + " | DataLock Plus 02") > 0, 30000));
        List<String> events = phone.server.events();
        assertTrue(events.toString(), events.contains("status " + USER + " | DataLock Plus 01 | 48.137,11.575 | US | 127.0.0.1"));
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("report " + USER) && e.endsWith("| 48.137,11.575")));
    }

    @Test
    public void openAppReachesTheTrackEndpoint() throws Exception {
        start();
        // Launching sends the Open App tracking event exactly once within 5 seconds.
        assertTrue(phone.until(() -> count("mixpanel Open App") == 1, 5000));
    }
}
