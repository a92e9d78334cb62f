package com.renranor.datalock_plus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.ActivityCompat;
import androidx.databinding.ObservableArrayMap;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.webservices.WebServices;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceScanActivity extends DataLockApplication implements ActivityCompat.OnRequestPermissionsResultCallback
{

    public Context mContext = this;

    /**
     * This map is keyed by drive address. Each inner map holds pending commands keyed
     * "<Command>/<address>", for example "DriveAdminUnlock/" + address, and a command's entry is
     * removed once the drive reports success for it. An inner map is expected to exist for the
     * address whenever one of these lookups runs.
     */
    ObservableArrayMap<String, ObservableArrayMap<String, String>> apiCommandMap = new ObservableArrayMap<>();
    private BluetoothScanQueueService mBluetoothLeService;
    private ProgressDialog progressDialog;

    /**
     * Rows are indexed by the position getGattObjectPosition returns for an address, and -1 means
     * the address has no row. That is why the handlers test for -1 before calling get().
     * Background threads in this class also read the list.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;

    /**
     * Handles the drive's reply to an unlock. value needs at least two bytes, and value[1] is the
     * status: 4 is invalid credentials, 0 is success, and anything else is only logged. Every path
     * returns false.
     */
    @Override
    public boolean commandUnlock(String address, byte [] value)
    {
        // The position test comes first, so for an unknown address the && stops before value[1] is
        // compared, and control falls through to the log in the last branch.
        if(mBluetoothLeService.getGattObjectPosition(address, null) != -1 && value[1] == 4) //Invalid password
        {
            AppLog.e("Response", "ERROR : Invalid Credentials"+value[1]);

            // Encryption is marked complete and the label hidden even on failure, so the row stops
            // showing progress.
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setEncryptionProcessComplete(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setShowEncryptionLabel(false);
            notifyItemChanged(mBluetoothLeService.getGattObjectPosition(address, null));

            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatusBytes(value);

            // The admin-unlock flag is cleared on every invalid-password reply in both branches,
            // so a later reply for this drive is not taken as an admin unlock. Only admin attempts
            // are reported.
            if(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isAdminUnlock())
            {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setAdminUnlock(false);

                // The stored STR_USERNAME value is what goes into the first constructor argument.
                String wrongPasscode = Preferences.getString(mContext, "STR_USERNAME");

                String serialNumber = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber();

                // The device's wrong-password counter fills the format's placeholder; a counter of
                // 3 puts 3 into the Remaining_Attempts text.
                String message = String.format(getString(com.renranor.datalock_resources.R.string.Remaining_Attempts), deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getWrongPasswordCounter());

                String operation = WebServices.OPERATION_UNLOCK;

                updateAdminUnlockStatusAPI statusApi = new updateAdminUnlockStatusAPI(wrongPasscode, serialNumber, address, message, operation);

                // The report runs on its own thread, so this handler returns without waiting for
                // it.
                Runnable sendUpdatesToServer = () -> statusApi.init();

                // for starting the thread
                Thread send = new Thread(sendUpdatesToServer);
                send.start();
            }
            else
            {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setAdminUnlock(false);
            }


            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            notifyDataSetChanged();

            // Either long-password flag switches the broadcast text from unlocking to
            // authenticating.
            if(!deviceList.get(getGattObjectPosition(address)).isChangePasswordLong() && !deviceList.get(getGattObjectPosition(address)).isLongPassword())
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.unlocking_device));
            else
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.authenticating_device));

            broadcastStatusUpdate(address);

            if (mBluetoothLeService.getGattObjectPosition(address, null) != -1 && value[1] == 0 )//success
            {
                if (apiCommandMap.get(address).containsKey("DriveAdminUnlock/" + address)) {
                    apiCommandMap.get(address).remove("DriveAdminUnlock/" + address);
                }
            }

            return false;
        }
        else if(mBluetoothLeService.getGattObjectPosition(address, null) != -1 && value[1] == 0 )//success
        {

            // Device state is updated before notifyDataSetChanged and the broadcasts, so listeners
            // see the unlocked state.
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatusBytes(value);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setDeviceUnLocked(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setEncryptionProcessComplete(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setShowEncryptionLabel(false);

            notifyDataSetChanged();

            broadcastStatusUpdate(address);

            if(!deviceList.get(getGattObjectPosition(address)).isChangePasswordLong() && !deviceList.get(getGattObjectPosition(address)).isLongPassword())
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.unlocking_device));
            else
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.authenticating_device));


            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), getResources().getString(com.renranor.datalock_resources.R.string.mixpanel_app_id_plus));
            JSONObject props = new JSONObject();
            try {
                props.put("DeviceID", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getDeviceID());
                props.put("Serial Number", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber());
                // The role must be read here, before setAdminUnlock(false) further down, or every
                // unlock would be tracked and reported as "User".
                if(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isAdminUnlock())
                {
                    props.put("Role", "Admin");
                    props.put("Biometric Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isUnlockUsingBiometric());
                    props.put("Remember Password Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isUnlockUsingRememberPassword());

                    String wrongPasscode = Preferences.getString(mContext, "STR_USERNAME");

                    String serialNumber = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber();

                    String message = getString(com.renranor.datalock_resources.R.string.Remote_Unlock_Success);

                    String operation = WebServices.OPERATION_ADMIN;

                    updateAdminUnlockStatusAPI statusApi = new updateAdminUnlockStatusAPI(wrongPasscode, serialNumber, address, message, operation);

                    Runnable sendUpdatesToServer = () -> statusApi.init();

                    // for starting the thread
                    Thread send = new Thread(sendUpdatesToServer);
                    send.start();

                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setAdminUnlock(false);
                }
                else
                {
                    props.put("Role", "User");
                    props.put("Biometric Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isUnlockUsingBiometric());
                    props.put("Remember Password Unlock", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isUnlockUsingRememberPassword());


                    String wrongPasscode = Preferences.getString(mContext, "STR_USERNAME");

                    String serialNumber = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber();

                    String operation = WebServices.OPERATION_UNLOCK;

                    // A user unlock is reported with an empty message under OPERATION_UNLOCK.
                    // Admin unlocks use OPERATION_ADMIN.
                    updateAdminUnlockStatusAPI statusApi = new updateAdminUnlockStatusAPI(wrongPasscode, serialNumber, address, "", operation);

                    Runnable sendUpdatesToServer = () -> statusApi.init();

                    // for starting the thread
                    Thread send = new Thread(sendUpdatesToServer);
                    send.start();

                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setAdminUnlock(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The event is still tracked if a put threw, carrying whatever properties were added
            // before the exception.
            mixpanel.track("Unlock Drive", props);

            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setMixpanelEntryAdded(true);

            if (mBluetoothLeService.getGattObjectPosition(address, null) != -1 && value[1] == 0 )//success
            {
                if (apiCommandMap.get(address).containsKey("DriveAdminUnlock/" + address)) {
                    apiCommandMap.get(address).remove("DriveAdminUnlock/" + address);
                }
            }
        }
        else
        {
            AppLog.e("Response", "ERROR : Unknown, Code : "+value[0]);

        }
        return false;
    }

    /**
     * Handles a lock reply. Only status 0 with a known address updates state. The role is always
     * tracked as "User", and shouldUpdateUnlockSuccess is set after the lock.
     */
    @Override
    public boolean commandLock(Context context, String address, byte [] value)
    {
        if(mBluetoothLeService.getGattObjectPosition(address, null) != -1 && value[1] == 0 )//success
        {
            AppLog.i("Response", "SUCCESS");
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatusBytes(value);

            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setDeviceLocked(true);

            notifyDataSetChanged();

            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN", false, getString(com.renranor.datalock_resources.R.string.Locking_Device));

            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, getResources().getString(com.renranor.datalock_resources.R.string.mixpanel_app_id_plus));
            JSONObject props = new JSONObject();
            try {
                props.put("DeviceID", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getDeviceID());
                props.put("Serial Number", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber());
                props.put("Role", "User");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mixpanel.track("Lock Drive", props);

            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setShouldUpdateUnlockSuccess(true);
        }
        else
        {
            AppLog.e("Response", "ERROR : Unknown, Code : "+value[0]);

        }
        return false;
    }

    /**
     * Handles a factory-reset reply. Unlike the other handlers, it uses the position without
     * testing for -1, so the address must be known to the service.
     */
    @Override
    public boolean commandFactoryReset(String address, byte [] value)
    {

        // On status 4, the delete-all failure alert is shown and the failure is reported with
        // OPERATION_ADMIN.
        if(value[1] == 4)
        {
            AppConstants.ShowAlertWithOneButton(getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), getString(com.renranor.datalock_resources.R.string.Message_DeleteAll_Failed), null, false, mContext);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatusBytes(value);
            broadcastStatusUpdate(address);
            notifyDataSetChanged();

            // The report, including the list and preference reads, runs on a new thread.
            new Thread(() -> {

                String wrongPasscode = Preferences.getString(mContext, "STR_USERNAME");

                String serialNumber = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber();

                String message = getResources().getString(com.renranor.datalock_resources.R.string.Message_Reset_Failed_To_Drive);

                String operation = WebServices.OPERATION_ADMIN;

                new updateAdminUnlockStatusAPI(wrongPasscode, serialNumber, address, message, operation).init();
            }
            ).start();
        }
        else if(value[1] == 0)
        {
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setEncryptionProcessComplete(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setShowEncryptionLabel(false);
            notifyItemChanged(mBluetoothLeService.getGattObjectPosition(address, null));

            AppLog.i("Response", "SUCCESS");
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setEncryptionProcessComplete(true);


            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatusBytes(value);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setShouldUpdateUnlockSuccess(true);

            new Thread(() -> {

                String wrongPasscode = Preferences.getString(mContext, "STR_USERNAME");

                String serialNumber = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber();

                String message = getString(com.renranor.datalock_resources.R.string.Drive_Wiped_Out);

                String operation = WebServices.OPERATION_ADMIN;

                new updateAdminUnlockStatusAPI(wrongPasscode, serialNumber, address, message, operation).init();
            }
            ).start();

            notifyDataSetChanged();


            // The pending remote wipe is removed only on status 0.
            if (apiCommandMap.get(address).containsKey("AdminRemoteWipe/" + address)) {
                apiCommandMap.get(address).remove("AdminRemoteWipe/" + address);
            }

            // The per-drive preference "BOOL_Is_Delete_User_Data_" + address decides between
            // starting admin password creation automatically and only telling the user the drive
            // needs provisioning.
            if (Preferences.getBoolean(mContext, "BOOL_Is_Delete_User_Data_" + address)) {
                new Thread(() -> {

                    // This waits 2000 ms (2 s) on its own thread before re-provisioning, so the
                    // handler itself is not held up.
                    sleep(2000);

                    /*
                    In case of the admin and get the wipe the user and admin data from the server, we are going through the process of creating the new admin password on the drive
                     */

                    DeviceData deviceData = deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null));

                    // This flag is what sends the next successful commandChangeSetPassword
                    // response into its remote-enforcement branch instead of the
                    // create/change-password screen updates.
                    deviceData.setProvisionWithreset(true);

                    // The receiver gets the drive address under EXTRA_ADDRESS.
                    Intent in = new Intent("com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN");
                    in.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);

                    mContext.sendBroadcast(in);

                }).start();
            }
            else
            {
                AppConstants.ShowAlertWithOneButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), getString(com.renranor.datalock_resources.R.string.Drive_Need_Provision), null, false, mContext);
            }
        }
        else
        {
            AppLog.e("Response", "ERROR : Unknown, Code : "+value[0]);
        }
        return false;
    }

    /**
     * The dialog is shown only if it is not already up, so a dialog opened by an earlier step
     * keeps its message. The position is used without a -1 check.
     */
    @Override
    public boolean actionStartCreatingAdminPassword(String address, boolean value)
    {
        if(!progressDialog.isShowing())
        {
            progressDialog.setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Please_Wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        int pos = mBluetoothLeService.getGattObjectPosition(address, null);

        deviceList.get(pos).setPassword(SettingsDataManager.getInstance(mContext,address).getAdminPassword());

        // The counter is incremented before the command and sent as a decimal string, so a count
        // of 7 is sent as "7". Each secure command gets a fresh count.
        int count = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_admin));

        AppLog.e("Response", "CREATE PASSWORD ADMIN");

        mBluetoothLeService.secureCreatePassword(
                address,
                deviceList.get(pos).getDeviceID(),
                Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + address),
                deviceList.get(pos).getComputeSessionKeyC(),
                count+"", false, value,false);

        return super.actionStartCreatingAdminPassword(address,value);
    }

    /**
     * Handles a create/change password reply. Status 0 either updates the password screens or,
     * after a reset, sets remote enforcement. Status 2 is a failure, and anything else is only
     * logged.
     */
    @Override
    public boolean commandChangeSetPassword(String address, byte [] value)
    {
        if(mBluetoothLeService.getGattObjectPosition(address, null) != -1 && value[1] == 0 )//success
        {
            AppLog.i("Response", "SUCCESS");
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatusBytes(value);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setIsValid(true);
            notifyDataSetChanged();

            if(!deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isProvisionWithreset()) {

                // A live CreatePasswordActivity selects the create screen. It also decides below
                // whether the set-app-data command follows.
                if (CreatePasswordActivity.getInstance() != null) {
                    mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.creating_password));
                } else {
                    mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.changing_password));
                }

                broadcastStatusUpdate(address);

                // The key is "BOOL_GENERATE_ADMIN_PASSWORD" with the address appended directly,
                // with no separator. requireNonNull fails fast if the address has no inner map.
                if (Preferences.getBoolean(mContext, "BOOL_GENERATE_ADMIN_PASSWORD" + address)) {

                    if (Objects.requireNonNull(apiCommandMap.get(address)).containsKey("DriveAdminPassword/" + address))
                        Objects.requireNonNull(apiCommandMap.get(address)).remove("DriveAdminPassword/" + address);
                }

                if (CreatePasswordActivity.getInstance() != null) {
                    progressDialog.setMessage(getString(com.renranor.datalock_resources.R.string.unlocking_device));
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // A new count is taken for the set-app-data command, just as for every other
                    // secure command.
                    int count = deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));

                    mBluetoothLeService.secureSetAppDataCommand(address, generateSetAppDataCommandValue(address, true), deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), count+"");
                }

                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(address, null));


                if (apiCommandMap.get(address).containsKey("ChangeDrivePassword/" + address)) {
                    apiCommandMap.get(address).remove("ChangeDrivePassword/" + address);
                }
            }
            else
            {
                // provisioning after a reset: set the remote enforcement on the drive
                int count = deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));


                // The last argument "01" is passed as a string to setRemoteEnforced, alongside the
                // fresh count.
                mBluetoothLeService.setRemoteEnforced(address, deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), count+"","01");
            }

        }
        else if(mBluetoothLeService.getGattObjectPosition(address, null) != -1 && value[1] == 2)
        {
            AppLog.e("Response", "ERROR : Failed, Code : "+value[1]);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setLockStatusBytes(value);

            broadcastStatusUpdate(address);

            // Only an admin password failure is reported to the server. Both password flags are
            // then cleared.
            if(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isAdminPassword())
            {
                String wrongPasscode = Preferences.getString(mContext, "STR_USERNAME");

                String serialNumber = mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(address, null)).getSerialNumber();

                String message = getResources().getString(com.renranor.datalock_resources.R.string.change_password_failed);

                String operation = WebServices.OPERATION_ADMIN;

                updateAdminUnlockStatusAPI statusApi = new updateAdminUnlockStatusAPI(wrongPasscode, serialNumber, address, message, operation);

                Runnable sendUpdatesToServer = () -> statusApi.init();

                // for starting the thread
                Thread send = new Thread(sendUpdatesToServer);
                send.start();

                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setAdminPassword(false);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setUserPassword(false);
            }

            // Both screens are updated because this branch does not check which one is open.
            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.creating_password));

            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(com.renranor.datalock_resources.R.string.changing_password));
            notifyDataSetChanged();
        }
        else
        {
            AppLog.e("Response", "ERROR : Unknown, Code : "+value[0]);
            notifyDataSetChanged();
        }
        return false;
    }

}
