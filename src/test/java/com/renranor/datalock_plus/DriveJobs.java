package com.renranor.datalock_plus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.webservices.WebServices;
import launcher.Phone;
import org.junit.After;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** The user's moves on the screens, shared by the job tests, on a phone with the stand-ins. */
abstract class DriveJobs {
    static final String USER = "user@example.com", D1 = "DataLock Plus 01", D2 = "DataLock Plus 02";
    static final String MAC1 = "00:11:22:33:44:01", MAC2 = "00:11:22:33:44:02";
    Phone phone;

    @After
    public void close() {
        if (phone != null) phone.close();
    }

    /** A phone whose user@example.com signed in before: the app opens on the drive list. Drive 02 is one the
     *  administrator provisioned (its admin password, no user password yet). */
    Phone signedIn() throws Exception {
        signedInWithABlankDrive();
        phone.server.drive("d2").put("DriveAdminPassword", "Adm1n#Drive02");
        phone.drive(2).adminPassword = "Adm1n#Drive02";
        return phone;
    }

    /** The same with drive 02 blank, as the phone starts. */
    Phone signedInWithABlankDrive() throws Exception {
        fresh();
        String[] tokens = phone.server.issueTokens(USER);
        Preferences.setValue(phone.app, "STR_USERNAME", USER);
        Preferences.setValue(phone.app, "ACCESS_TOKEN", AppConstants.encryptString(tokens[0]));
        Preferences.setValue(phone.app, "REFRESH_TOKEN", AppConstants.encryptString(tokens[1]));
        return phone;
    }

    /** A phone as it comes, no session stored (-Dprint=true prints its screens). */
    Phone fresh() throws Exception {
        return phone = new Phone(Boolean.getBoolean("print"));
    }

    /** The phone has a fingerprint enrolled. */
    void biometricsEnrolled() {
        ((ShadowBiometricManager) Shadow.extract(phone.app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    /** Launches the app and waits until the rows of both drives are ready. */
    void connected() {
        phone.launch();
        await("both rows ready", () -> ready(D1) && ready(D2));
    }

    View row(String name) {
        if (!(phone.top() instanceof DeviceScanActivity)) return null;
        RecyclerView list = phone.top().findViewById(R.id.rv_deviceList);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_DeviceName);
            if (tv.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    String status(String name) {
        View row = row(name);
        return row == null ? null : ((TextView) row.findViewById(R.id.tv_Status)).getText().toString();
    }

    /** Ready: the serial shows, no progress label, and the drive's state. */
    boolean ready(String name) {
        View row = row(name);
        return row != null && row.findViewById(R.id.tv_new_serial_no).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.tv_Encryption).getVisibility() != View.VISIBLE
                && status(name).matches("Locked|Unlocked|Blank");
    }

    /** The error a field or its TextInputLayout shows, or null. */
    String error(String id) {
        View v = phone.find(id);
        CharSequence e = v instanceof TextInputLayout ? ((TextInputLayout) v).getError() : ((TextView) v).getError();
        return e == null ? null : e.toString();
    }

    void tap(String name) {
        row(name).findViewById(R.id.ll_cv).performClick();
        phone.run(300);
    }

    /** Swipes the row open (only where the row lets it) and taps the panel's button. */
    void swipe(String name, int button) {
        SwipeLayout layout = row(name).findViewById(R.id.sl_SwipeLayout);
        assertTrue(layout.isRightSwipeEnabled());
        layout.open(false, SwipeLayout.DragEdge.Right);
        layout.findViewById(button).performClick();
        phone.run(300);
    }

    void await(String what, java.util.function.BooleanSupplier condition) {
        assertTrue(what + " on " + phone.screen() + " / " + phone.server.events(), phone.until(condition, 40000));
    }

    /** The web service's address lookup answers 404 (failing) or is asked at its own address again. */
    void addressLookupFails(boolean fails) {
        if (fails) WebServices.REQUEST_IP_URL = WebServices.REQUEST_IP_URL.replace("RequestIP", "Missing");
        else WebServices.setUrls(WebServices.BASE_URL, WebServices.SSO_URL);
    }

    /** The app gave up on a failing request after its tries and says so. */
    void awaitGivenUp() {
        await("given up", () -> phone.screen().contains("dialog: | Connection Error | The server failed to answer the request (HTTP 404)."));
    }

    /** Taps the row of a locked drive and waits for its Unlock screen. */
    void unlockScreen(String name) {
        tap(name);
        await("unlock screen", () -> phone.top() instanceof UnlockActivity);
    }

    /** Types the password on the Unlock screen the row opens; back on the list the row is Unlocked. */
    void unlock(String name, String password) {
        unlockScreen(name);
        phone.type("et_Password", password);
        phone.click("ib_Unlock");
        await("unlocked", () -> "Unlocked".equals(status(name)) && ready(name));
    }

    /** Settings of an unlocked drive, from its row. */
    void settings(String name) {
        tap(name);
        await("settings", () -> phone.top() instanceof SettingsActivity && phone.screen().contains("Drive Settings"));
    }

    /** Bluetooth switched in the phone's settings; switched off, the phone's Bluetooth stack ends the scans. */
    void bluetooth(boolean on) {
        if (!on) phone.endScans();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        phone.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        phone.run(300);
    }

    boolean event(String e) {
        return phone.server.events().contains(e);
    }

    /** The app reported this administrative operation status of the drive to the server. */
    boolean reported(String drive, String status) {
        return event("report " + USER + " | " + drive + " | Admin | " + status + " | 0.0,0.0");
    }
}
