/*
 * Walks a screen through the Bluetooth prerequisites in a fixed order: runtime permissions for
 * this Android version, then a prompt to turn the adapter on, and only then the onBleSatisfy hook.
 * Each step that waits for the user returns at once and resumes from onRequestPermissionsResult or
 * onActivityResult, so the chain can be entered several times. commandSetNickname is the one hook
 * with a body here, and it still returns false like the others.
 */
package com.renranor.datalock_resources.application;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renranor.datalock_resources.services.BluetoothScanQueueService;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the drive list screen. ActionBroadcastReceiver calls one method per broadcast and per drive reply; each
 * returns false unless the screen overrides it. checkBleRequirement() gets the permissions and Bluetooth on, then
 * calls onBleSatisfy().
 */
public abstract class DataLockApplication extends AppCompatActivity {

    /**
     * These request codes mark which prompt an answer belongs to. The result callbacks below
     * ignore any other code.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_PERMISSIONS = 2;

    public void checkBleRequirement() {
        // Collects only the permissions not yet granted, so the system dialog asks just for those.
        // When none are missing, it goes straight to the Bluetooth step.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Stops here. The answer arrives in onRequestPermissionsResult, which continues with
            // bluetoothOnThenSatisfy.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
            return;
        }
        bluetoothOnThenSatisfy();
    }

    /**
     * This is the second step. With no Bluetooth manager or adapter, the chain ends quietly and
     * onBleSatisfy is never called.
     */
    private void bluetoothOnThenSatisfy() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return;
        }
        if (!adapter.isEnabled()) {
            // The user's answer comes back in onActivityResult. Only RESULT_OK restarts the check,
            // so a refusal leaves the chain stopped with no callback.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }
        onBleSatisfy();
    }

    /**
     * Android 12 and later need the scan and connect permissions besides fine location. Older
     * versions ask for fine location alone.
     */
    private static String[] permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers to permission requests with other codes are left to the superclass.
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            // Scanning needs the Bluetooth permissions (location below Android 12); without them the list closes.
            boolean needed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || !Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]);
            // Example on Android 12: scan and connect granted with fine location denied passes the
            // loop, but a denied BLUETOOTH_SCAN finishes the activity. Below Android 12, any
            // denial finishes it.
            if (needed && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
        }
        // Permissions are not checked again on this path; it goes straight to the adapter step.
        bluetoothOnThenSatisfy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            // Runs the whole check again rather than calling onBleSatisfy directly, so permissions
            // are confirmed once more after Bluetooth is switched on.
            checkBleRequirement();
        }
    }

    /** Permissions granted and Bluetooth on. */
    public void onBleSatisfy() {
    }

    /**
     * Each hook returns false unless a subclass overrides it. ActionBroadcastReceiver discards the
     * returned value, so the result does not change routing.
     */
    public boolean actionStatusChange(Context context, Intent intent, int state) { return false; }
    public boolean deviceScanResult(Context context, Intent intent) { return false; }
    public boolean extraCurrentCommand(Context context, Intent intent) { return false; }
    public boolean actionGattConnected(Context context, Intent intent) { return false; }
    public boolean actionGattDisconnected(Context context, Intent intent) { return false; }
    public boolean actionGattServiceDiscovered(Context context, Intent intent) { return false; }
    public boolean actionUpdateUiDesignScreen(Context context, Intent intent) { return false; }
    /**
     * The receiver always passes true for value. The address comes from the intent extra and may
     * be null.
     */
    public boolean actionStartCreatingAdminPassword(String address, boolean value) { return false; }
    public boolean statusCharacteristics(Context context, Intent intent, byte[] rawResponse) { return false; }
    /**
     * isGetFlag is worked out by the receiver: it is true only when the drive is in the list and
     * its secure query has been performed.
     */
    public boolean commandDeviceID(String deviceAddress, byte[] rawResponse, String byteArrayToString, boolean isGetFlag) { return false; }
    public boolean commandSecureStart(String deviceAddress, byte[] rawResponse, String byteArrayToString) { return false; }
    public boolean commandReadResponse(String deviceAddress, byte[] rawResponse, String byteArrayToString) { return false; }
    public boolean commandSecureFinish(String address, byte[] response, String hexResponse) { return false; }
    public boolean commandSecureQuery(String address, byte[] response, String hexResponse) { return false; }
    public boolean commandInactivityTimeOutGet(String deviceAddress, String command, String reply, byte[] values) { return false; }
    public boolean commandLock(Context context, String address, byte[] value) { return false; }
    public boolean commandStatusNooperation(String address, byte[] statusNoOperation) { return false; }
    public boolean commandAppendArgument(String address, byte[] response) { return false; }
    public boolean commandGetFirmwareVersionPartOne(String gattObjectAddress, byte[] deviceFW) { return false; }
    public boolean commandGetPackageDescription(String address, byte[] gpDescription) { return false; }
    public boolean commandDeleteAll(String address, byte[] response) { return false; }
    public boolean commandAuthenticate(String deviceAddress, byte[] values) { return false; }
    public boolean commandGetRole(String deviceAddress, byte[] values) { return false; }
    public boolean commandSerialNo(String deviceAddress, byte[] values) { return false; }
    public boolean commandReadOnlySet(String deviceAddress, byte[] values) { return false; }
    public boolean commandSerialNoLong(String deviceAddress, byte[] values) { return false; }
    public boolean commandInactivityTimeOutSet(String deviceAddress, byte[] values) { return false; }
    public boolean commandUnlock(String address, byte[] value) { return false; }
    public boolean commandFactoryReset(String address, byte[] value) { return false; }
    public boolean commandChangeSetPassword(String address, byte[] value) { return false; }
    public boolean commandGetAppData(String address, byte[] data) { return false; }
    public boolean commandSetAppData(String address, byte[] data) { return false; }
    public boolean commandSetRemoteEnforce(String address, byte[] data) { return false; }
    public boolean commandStepAway(String address, byte[] data) { return false; }
    public boolean commandDEKPurgeDelay(String address, byte[] data) { return false; }
    public boolean commandSetUnlockKeypadCounter(String address, byte[] data) { return false; }
    public boolean commandSetRecoveryPin(String address, byte[] data) { return false; }
    public boolean commandSetSelfDestructPin(String address, byte[] data) { return false; }

    /** The name is on the drive: the change-name screen stores it and closes. */
    public boolean commandSetNickname(String address, byte[] data) {
        // Byte 0 is the command code the receiver switched on. Only a zero in byte 1 sends the
        // broadcast. Example: {code, 0} broadcasts, while {code, 1}, a one-byte array or null
        // sends nothing.
        if (data != null && data.length > 1 && data[1] == 0) {
            Intent intent = new Intent(BluetoothScanQueueService.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN);
            intent.putExtra(BluetoothScanQueueService.EXTRA_UI_COMPONENT_PROGRESS_DIALOG, false);
            // setPackage limits delivery to receivers inside this app. The progress-dialog extra
            // carries false.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        return false;
    }
}
