package com.renranor.datalock_plus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.ActivityCompat;
import androidx.databinding.ObservableArrayMap;
import com.renranor.datalock_plus.adapters.DeviceRecyclerViewAdapter;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.webservices.WebServices;
import com.google.android.gms.maps.model.LatLng;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each drive response is matched to its drive by address. Byte 1 of the response is the status,
 * and 0x00 means success.
 */
public class DeviceScanActivity extends DataLockApplication implements ActivityCompat.OnRequestPermissionsResultCallback {

    public Context mContext = DeviceScanActivity.this;
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private BluetoothScanQueueService mBluetoothLeService;
    private DeviceRecyclerViewAdapter deviceAdapter;
    private ProgressDialog progressDialog;

    /**
     * Pending remote commands per drive. The outer key is the drive address and the inner key is
     * "<command>/<address>". Each handler removes its inner key once the drive reports success;
     * AllowedOfflineUnlocksNumber also reads its value.
     */
    ObservableArrayMap<String, ObservableArrayMap<String, String>> apiCommandMap = new ObservableArrayMap<>();

    @Override
    public boolean commandSetNickname(String Address, byte[] data) {
        // The follow-up is sent only when the position is not -1; super is called either way.
        int Pos = mBluetoothLeService.getGattObjectPosition(Address, null);

        if (Pos != -1) {
            if (data[1] == (byte) 0x00) {

                // Each secure command takes a freshly incremented encryption counter, passed as a
                // decimal string.
                int counter_Bt = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(DeviceScanActivity.this, getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                mBluetoothLeService.secureSetAppDataCommand(Address, generateSetAppDataCommandValue(Address, false), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + counter_Bt);

            }
        }
        return super.commandSetNickname(Address, data);

    }

    @Override
    public boolean commandGetAppData(String Address, byte[] data) {

        if (data[1] == (byte) 0x00) {
            AppLog.i("Response", "SUCCESS");
            // Bytes 5 and 6 hold the app version, so the response 00 00 00 00 00 01 02 yields
            // {0x01, 0x02}. copyOfRange throws if the response is shorter than 5 bytes, and pads
            // with zero bytes if it has 5 or 6.
            final byte[] appVersion = Arrays.copyOfRange(data, 5, 7);
            mBluetoothLeService.generateAppData(appVersion, Address);


            // Blocks the calling thread for 500 ms after app data is generated, before the flags,
            // dialog and proximity command below.
            sleep(500);

            SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), Address);
            // Clearing this flag makes the next successful commandSetAppData run
            // performAccessControl instead of re-reading app data.
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setProvisionWithreset(false);
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            notifyDataSetChanged();

            int counter_Bt = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));

            boolean isSuccess = false;

            // The drive is sent "false" only when step-away auto-lock is not prohibited and the
            // per-drive proximity preference is off. That preference is keyed by the address
            // without colons. In every other case the drive is sent "true".
            if (!settingsDataManager.getStepAwayAutoLockProhibited() && !Preferences.getBoolean(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeCollons(Address))) {
                isSuccess = false;
                mBluetoothLeService.secureSetProximity(Address, "" + isSuccess, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + counter_Bt);
            } else {
                isSuccess = true;
                mBluetoothLeService.secureSetProximity(Address, "" + isSuccess, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + counter_Bt);
            }
        } else {
            // On any non-success status the drive is marked finished. Drive status is reported
            // first, but only if the operation had already completed and the status is not 0x01.
            if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isOperationCompleted()) {


                if (data[1] != (byte) 0x01) {
                    LatLng lat = Preferences.getPhoneLocation(mContext);
                    String ConnectionID = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber();
                    // Credentials, country code and static IP come from stored preferences, and
                    // the location is the last saved phone location. The final argument is the
                    // string "false".
                    final DeviceScanActivity.callDriveStatusAPI callDriveAPI = new DeviceScanActivity.callDriveStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), Preferences.getString(mContext, "STR_PASSWORD"), ConnectionID, Address, "" + lat.latitude, "" + lat.longitude, Preferences.getString(mContext, "STR_COUNTRYCOCDE"), Preferences.getString(mContext, "STR_STATIC_IP"), "false");

                    // init() runs on a new thread so it does not block the caller.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            callDriveAPI.init();
                        }

                    }).start();
                }
            }
            mBluetoothLeService.closeTimer(Address);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setCompleteEncryptionProcess(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setOperationCompleted(true);

            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncrypiton(true);
            AppLog.e("Response", "ERROR : Unknown, Code : " + data[0]);
        }
        return false;
    }

    @Override
    public boolean commandSetAppData(String Address, byte[] data) {
        if (data[1] == (byte) 0x00) {
            // With no password screen open, a successful write ends the encryption process. With
            // it open, the write is followed by an unlock using the password typed there.
            if (CreatePasswordActivity.getInstance() == null) {
                mBluetoothLeService.closeCommandTimer(Address);
                mBluetoothLeService.closeTimer(Address);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setCompleteEncryptionProcess(true);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setOperationCompleted(true);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncrypiton(true);
                // When both password flags are set, the change is reported and an alert is shown.
                // For this drive, both flags, the remembered password, the remember setting and
                // the touch ID setting are also cleared.
                if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isAdminPassword() && deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isUserPassword()) {
                    final DeviceScanActivity.updateAdminUnlockStatusAPI callDriveAPI = new DeviceScanActivity.updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber(), Address, getString(com.renranor.datalock_resources.R.string.Drive_Password_Changed_Admin), WebServices.OPERATION_ADMIN);
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            callDriveAPI.init();
                        }

                    }).start();

                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setAdminPassword(false);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setUserPassword(false);
                    Preferences.setValue(mContext, "STR_REMEMBER_" + AppConstants.removeCollons(Address), "");
                    SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(mContext, Address);
                    settingsDataManager.setRememberPassword(false);
                    Preferences.setValue(mContext, "STR_TOUCH_ID_" + AppConstants.removeCollons(Address), false);
                    AppConstants.ShowAlertWithOneButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), getString(com.renranor.datalock_resources.R.string.Message_Drive_Password_Changed), null, false, mContext);

                }

                // commandGetAppData clears this flag. After the re-read below completes, the next
                // successful write goes to access control.
                if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isProvisionWithreset()) {
                    performAccessControl(Address);

                } else {

                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            // Waits two seconds off the calling thread, then looks up the device
                            // position again, so the index reflects the list at that moment.
                            sleep(2000);

                            int pos = mBluetoothLeService.getGattObjectPosition(Address, null);

                            int counter_Bt = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));

                            mBluetoothLeService.secureGetAppDataCommand(Address, deviceList.get(pos).getComputeSessionKeyC(), "" + counter_Bt, true);
                        }

                    }).start();


                }
            } else {
                // The password must be read before finish() closes the screen that holds the
                // field.
                String getpassword = CreatePasswordActivity.getInstance().et_confirmPassword.getText().toString();
                CreatePasswordActivity.getInstance().finish();
                int counter_Bt = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                mBluetoothLeService.secureUnlock(Address, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + counter_Bt, getpassword, false, false);
            }
        }
        return false;
    }

    @Override
    public boolean commandSetRemoteEnforce(String Address, byte[] data) {
        if (data[1] == (byte) 0x00) {

            int counter_Bt = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));

            mBluetoothLeService.secureChangeName(Address, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), String.valueOf(counter_Bt), true);

            // requireNonNull throws NullPointerException if apiCommandMap has no entry for this
            // address. An entry must therefore exist whenever this response succeeds.
            if (Objects.requireNonNull(apiCommandMap.get(Address)).containsKey("RmEnforced" + "/" + Address))
                Objects.requireNonNull(apiCommandMap.get(Address)).remove("RmEnforced" + "/" + Address);

        }
        return false;
    }

    @Override
    public boolean commandStepAway(String Address, byte[] data) {
        // 0x00 is success and 0x02 only marks the operation finished. Any other status leaves the
        // drive's state unchanged.
        switch (data[1]) {
            case (byte) 0x00:

                // The step-away state is stored in the drive's settings only while the settings
                // screen exists.
                if (SettingsActivity.getInstance() != null) {
                    SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(mContext, Address);
                    settingsDataManager.setStepAwayAutoLock(deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isStepAway());
                }

                // A pending StepAwayAutolock entry means the change came from a remote command.
                // The process is then closed and the entry cleared without reporting drive status.
                if (apiCommandMap.get(Address) != null && apiCommandMap.get(Address).containsKey("StepAwayAutolock" + "/" + Address)) {
                    AppLog.e("Response", "commandStepAway: ");
                    mBluetoothLeService.closeTimer(Address);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setCompleteEncryptionProcess(true);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setOperationCompleted(true);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncrypiton(true);
                    if (apiCommandMap.get(Address).containsKey("StepAwayAutolock" + "/" + Address))
                        apiCommandMap.get(Address).remove("StepAwayAutolock" + "/" + Address);

                } else {
                    // Drive status is reported only when the operation had completed but the
                    // encryption process had not.
                    if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isOperationCompleted()) {
                        if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isEncryptionProcessComplete()) {
                            LatLng lat = Preferences.getPhoneLocation(mContext);
                            String ConnectionID = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber();
                            final DeviceScanActivity.callDriveStatusAPI callDriveAPI = new DeviceScanActivity.callDriveStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), Preferences.getString(mContext, "STR_PASSWORD"), ConnectionID, Address, "" + lat.latitude, "" + lat.longitude, Preferences.getString(mContext, "STR_COUNTRYCOCDE"), Preferences.getString(mContext, "STR_STATIC_IP"), "false");

                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    callDriveAPI.init();
                                }

                            }).start();
                        }
                    }
                    mBluetoothLeService.closeTimer(Address);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setCompleteEncryptionProcess(true);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setOperationCompleted(true);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncrypiton(true);

                }
                break;

            case (byte) 0x02:
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setCompleteEncryptionProcess(true);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setOperationCompleted(true);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncrypiton(true);
                break;
        }

        return false;
    }

    @Override
    public boolean commandDEKPurgeDelay(String Address, byte[] data) {
        if (data[1] == (byte) 0x00) {
            String response = AppConstants.bytesToHex(data);
            // The status comes from the hex form of the whole response. If its last four
            // characters are FFFF, meaning the final two bytes are 0xFF 0xFF, lock override is on;
            // any other ending turns it off. equalsIgnoreCase accepts either letter case from
            // bytesToHex.
            if (response.substring(response.length() - 4).equalsIgnoreCase("FFFF"))
                SettingsDataManager.getInstance(mContext, Address).setLockOverride(true);
            else
                SettingsDataManager.getInstance(mContext, Address).setLockOverride(false);

            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI__LOCK_OVERRIDE", false, getString(com.renranor.datalock_resources.R.string.Alert_Please_Wait));
            AppLog.e("Response", "SUCCESS DEK");

            // The app-data read is sent only when the settings screen is closed and isContainKey
            // returns false for this drive's pending commands.
            if (SettingsActivity.getInstance() == null && !isContainKey(apiCommandMap.get(Address), Address)) {
                int counter_Bt = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                mBluetoothLeService.secureGetAppDataCommand(Address, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), "" + counter_Bt, true);
            }

            if (apiCommandMap.get(Address) != null && apiCommandMap.get(Address).containsKey("LockOverrideMode" + "/" + Address))
                apiCommandMap.get(Address).remove("LockOverrideMode" + "/" + Address);
        }
        return false;
    }

    @Override
    public boolean commandSetUnlockKeypadCounter(String Address, byte[] data) {

        if (data[1] == (byte) 0x00) {

            // A value of "0" reports keypad unlock disabled, "-1" reports it enabled, and any
            // other value is formatted into the counter message. Each case sends the report on its
            // own thread and shows the same text in an alert.
            if (apiCommandMap.get(Address) != null && apiCommandMap.get(Address).containsKey("AllowedOfflineUnlocksNumber" + "/" + Address)) {
                String AdminCounter = apiCommandMap.get(Address).get("AllowedOfflineUnlocksNumber" + "/" + Address);

                if (AdminCounter != null && AdminCounter.equals("0")) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            new updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber(), Address, getString(com.renranor.datalock_resources.R.string.Message_Keypad_Unlock_Disable), WebServices.OPERATION_ADMIN).init();
                        }

                    }).start();
                    AppConstants.ShowAlertWithOneButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), getString(com.renranor.datalock_resources.R.string.Message_Keypad_Unlock_Disable), null, false, mContext);

                } else if (AdminCounter != null && AdminCounter.equals("-1")) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            new updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber(), Address, getString(com.renranor.datalock_resources.R.string.Message_Keypad_Unlock_Enable), WebServices.OPERATION_ADMIN).init();
                        }

                    }).start();
                    AppConstants.ShowAlertWithOneButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), getString(com.renranor.datalock_resources.R.string.Message_Keypad_Unlock_Enable), null, false, mContext);

                } else {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            new updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSerialNumber(), Address, String.format(getString(com.renranor.datalock_resources.R.string.Message_Keypad_Unlock_Counter), AdminCounter), WebServices.OPERATION_ADMIN).init();
                        }

                    }).start();
                    AppConstants.ShowAlertWithOneButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), String.format(getString(com.renranor.datalock_resources.R.string.Message_Keypad_Unlock_Counter), AdminCounter), null, false, mContext);
                }
                // The key is removed after the alert, so a repeated response does not report the
                // value again.
                apiCommandMap.get(Address).remove("AllowedOfflineUnlocksNumber" + "/" + Address);
            }
        }
        return false;
    }

    @Override
    public boolean commandSetRecoveryPin(String Address, byte[] data) {
        if (data[1] == (byte) 0x00) {
            AppLog.e("Response", "GENERATE RECOVERY PIN RESPONSE");

            if (apiCommandMap.get(Address) != null && apiCommandMap.get(Address).containsKey("GenerateRecoveryPin" + "/" + Address))
                apiCommandMap.get(Address).remove("GenerateRecoveryPin" + "/" + Address);
        }
        return false;
    }

    @Override
    public boolean commandSetSelfDestructPin(String Address, byte[] data) {
        if (data[1] == (byte) 0x00) {
            if (apiCommandMap.get(Address) != null && apiCommandMap.get(Address).containsKey("GenerateSelfDestructPin" + "/" + Address))
                apiCommandMap.get(Address).remove("GenerateSelfDestructPin" + "/" + Address);
        }
        return false;
    }

    @Override
    public boolean actionUpdateUiDesignScreen(Context context, Intent intent) {
        // A missing boolean extra counts as false, which dismisses the dialog and closes all open
        // adapter items.
        boolean showProgress = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
        String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");


        if (showProgress) {
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();

        } else {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            deviceAdapter.mItemManger.closeAllItems();
        }

        // Either close-other-apps action finishes this screen after the dialog has been handled.
        if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(intent.getAction()) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(intent.getAction()))
            finish();

        return false;
    }
}
