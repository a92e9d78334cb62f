package com.renranor.datalock_plus;

import android.content.Context;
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
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class handles device replies. In every reply values[1] is the status, where 0x00 means
 * success and 0x04 marks authentication failure, so each reply needs at least two bytes. Entries
 * in deviceList are addressed by getGattObjectPosition, which returns -1 for an unknown address.
 */
public class DeviceScanActivity extends DataLockApplication implements ActivityCompat.OnRequestPermissionsResultCallback {
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private BluetoothScanQueueService mBluetoothLeService;
    public Context mContext = this;
    /**
     * This maps a device address to its pending settings commands, which are keyed "Name/" +
     * address, for example "IsReadOnly/" + address.
     */
    ObservableArrayMap<String, ObservableArrayMap<String, String>> apiCommandMap = new ObservableArrayMap<>();
    private boolean isReadOnlyRunning = false;

    @Override
    public boolean commandAuthenticate(String deviceAddress, byte[] values) {
        // The branch depends on whether isContainKey reports a pending settings command for this
        // device. With a pending command, a successful reply runs that command instead of the
        // normal unlock flow.
        if (!isContainKey(apiCommandMap.get(deviceAddress), deviceAddress)) {
            if (values[1] == 0x04) {
                //FAILURE
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setEncryptionProcessComplete(true);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setShowEncryptionLabel(false);
                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(deviceAddress, null));
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setLockStatusBytes(values);
                notifyDataSetChanged();
                // Both progress broadcasts are sent with false on failure as well, so neither the
                // unlock nor the authenticate screen stays waiting.
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, DeviceScanActivity.this.getString(com.renranor.datalock_resources.R.string.unlocking_device));
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTHENTICATE_SCREEN", false, DeviceScanActivity.this.getString(com.renranor.datalock_resources.R.string.authenticating_device));
                AppConstants.ShowAlertWithOneButton(DeviceScanActivity.this.getResources().getString(com.renranor.datalock_resources.R.string.Title_Authenticate),
                        getString(com.renranor.datalock_resources.R.string.Message_Failed_Authenticate_Drive), null, false, mContext);
                updateAdminUnlockStatusAPI callDriveAPI = new updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"),
                        mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getSerialNumber(), deviceAddress, getString(com.renranor.datalock_resources.R.string.Message_Failed_Authenticate_Drive),
                        WebServices.OPERATION_AUTHENTICATE);
                // init() runs on a new thread, so the API call does not run on the thread that
                // delivered this reply.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        callDriveAPI.init();
                    }
                });
                t.start();
            } else if ((mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1) && values[1] == 0x00) {
                AppLog.i("Response", "SUCCESS");
                // The password change is sent only when no create or change password screen is
                // active, a non-empty admin password is stored for this address, and the device is
                // flagged as having a user password.
                if ((CreatePasswordActivity.getInstance() == null && ChangePasswordActivity.getInstance() == null &&
                        (Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + deviceAddress) != null) &&
                        (Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + deviceAddress).length() > 0)
                        && deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).isUserPassword())) {
                    // Each secure command first increments the device's encryption counter and
                    // sends the new value as a decimal string with the session key, so a counter
                    // of 7 goes out as "7".
                    int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    mBluetoothLeService.secureChangePassword(deviceAddress, Preferences.getString(mContext, "STR_DRIVE_USER_PASSWORD_" + deviceAddress), deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getComputeSessionKeyC(), "" + encryptionCounter, false, false);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setUserPassword(true);
                }
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setLockStatusBytes(values);
                notifyDataSetChanged();
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTHENTICATE_SCREEN", false, DeviceScanActivity.this.getString(com.renranor.datalock_resources.R.string.authenticating_device));
                mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, DeviceScanActivity.this.getString(com.renranor.datalock_resources.R.string.unlocking_device));
            } else {
                AppLog.e("Response", "ERROR : Unknown, Code : " + values[0]);
            }
        } else if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x00) {
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setAdminAuthenticationRequire(false);
            // Only keyAt(0) is acted on. ObservableArrayMap is an ArrayMap, which orders keys by
            // hash code, so this is not necessarily the entry added first.
            if (apiCommandMap.size() > 0 && apiCommandMap.get(deviceAddress) != null && apiCommandMap.get(deviceAddress).size() > 0) {
                AppLog.e("Response", "commandAuthenticate: " + apiCommandMap.get(deviceAddress).keyAt(0));
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setLockStatusBytes(values);
                notifyDataSetChanged();
                performSettingsControl(apiCommandMap.get(deviceAddress).keyAt(0));
            }
        } else if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x04) {
            mBluetoothLeService.closeTimer(deviceAddress);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setCompleteEncryptionProcess(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setOperationCompleted(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setEncrypiton(true);
            AppConstants.ShowAlertWithOneButton("Drive Provisioning Failed", "Authentication failed.", "OK", false, DeviceScanActivity.this);
        }
        return false;
    }

    @Override
    public boolean commandGetRole(String deviceAddress, byte[] values) {

        if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x00) {
            AppLog.i("Response", "SUCCESS");
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setShowEncryptionLabel(true);
            notifyItemChanged(mBluetoothLeService.getGattObjectPosition(deviceAddress, null));
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setLockStatusBytes(values);
            int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
            // The serial is cleared here because commandSerialNo and commandSerialNoLong append
            // the reply to the stored value, so without this a repeated run would carry the old
            // serial forward.
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setSerialNumber("");
            notifyDataSetChanged();
            mBluetoothLeService.secureNewSerialNo(deviceAddress, deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getComputeSessionKeyC(), "" + encryptionCounter);
        } else {
            AppLog.e("Response", "ERROR : Unknown, Code : " + values[0]);
        }
        return false;

    }

    @Override
    public boolean commandSerialNo(String deviceAddress, byte[] values) {
        if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x00) {
            AppLog.i("Response", "SUCCESS");
            String bits = AppConstants.byteToBinary(values[2]);
            // A '1' in the eighth character of the binary form of values[2] leads to the
            // long-response request, whose reply is appended in commandSerialNoLong. Otherwise the
            // serial is complete and app data is requested next.
            if(bits.charAt(7) == '1'){
                // This decodes the whole reply with the platform default charset, and substring(4)
                // drops the first four characters. For example, a 12-byte ASCII reply adds 8
                // characters to the serial. A reply shorter than four characters throws
                // StringIndexOutOfBoundsException.
                String serialLock = new String(values);
                String palSerialNumber = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getSerialNumber() + serialLock.substring(4);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setSerialNumber(palSerialNumber);
                int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                mBluetoothLeService.secureNewSerialNoLongResponse(deviceAddress, deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getComputeSessionKeyC(), "" + encryptionCounter);
            }else if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1) {
                String serialLock = new String(values);
                String palSerialNumber = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getSerialNumber() + serialLock.substring(4);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setSerialNumber(palSerialNumber);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setShowSerialNumber(true);
                mBluetoothLeService.getGattObjectPosition(deviceAddress, null);
                int position = mBluetoothLeService.getGattObjectPosition(deviceAddress, null);
                int encryptionCounter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                // The device ID and the assembled serial are stored per address in
                // SettingsDataManager before app data is requested.
                SettingsDataManager data = SettingsDataManager.getInstance(DeviceScanActivity.this.getApplicationContext(), deviceList.get(position).getDeviceAddress());
                data.setDeviceId(deviceList.get(position).getDeviceID());
                data.setDeviceSerialNumber(deviceList.get(position).getSerialNumber());
                mBluetoothLeService.secureGetAppDataCommand(deviceAddress, deviceList.get(position).getComputeSessionKeyC(), "" + encryptionCounter, true);
            }
        }

        // Unlike the other handlers, this one returns the superclass result instead of false.
        return super.commandSerialNo(deviceAddress, values);
    }

    @Override
    public boolean commandReadOnlySet(String deviceAddress, byte[] values) {
        if (!isContainKey(apiCommandMap.get(deviceAddress), deviceAddress)) {
            if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x00) {
                AppLog.i("Response", "SUCCESS");
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setLockStatusBytes(values);
                int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).incrementEncryptionCounter(this, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                mBluetoothLeService.secureLockDev(deviceAddress, deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getComputeSessionKeyC(), "" + encryptionCounter);
            } else {
                AppLog.e("Response", "ERROR : Unknown, Code : " + values[0]);
            }
        } else if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x00) {
            // A successful read-only set while the command is pending clears the running flag and
            // drops its entry, so it is not performed again.
            isReadOnlyRunning = false;
            if(apiCommandMap.get(deviceAddress).containsKey("IsReadOnly/" + deviceAddress)) {
                apiCommandMap.get(deviceAddress).remove("IsReadOnly/" + deviceAddress);
            }
        }

        return false;
    }

    @Override
    public boolean commandSerialNoLong(String deviceAddress, byte[] values) {

        if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x00) {
            AppLog.i("Response", "SUCCESS");
            String serialLock = new String(values);
            String palSerialNumber = deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).getSerialNumber() + serialLock.substring(4);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setSerialNumber(palSerialNumber);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setShowSerialNumber(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setDeviceIdFetched(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setShouldUpdateUnlockSuccess(true);
            // The serial is now complete, so it is marked shown and fetched before the row is
            // redrawn.
            notifyItemChanged(mBluetoothLeService.getGattObjectPosition(deviceAddress, null));
            int position = mBluetoothLeService.getGattObjectPosition(deviceAddress, null);
            int encryptionCounter = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
            SettingsDataManager data = SettingsDataManager.getInstance(DeviceScanActivity.this.getApplicationContext(), deviceList.get(position).getDeviceAddress());
            data.setDeviceId(deviceList.get(position).getDeviceID());
            data.setDeviceSerialNumber(deviceList.get(position).getSerialNumber());
            mBluetoothLeService.secureGetAppDataCommand(deviceAddress, deviceList.get(position).getComputeSessionKeyC(), "" + encryptionCounter, true);
        } else {
            AppLog.e("Response", "ERROR : Unknown, Code : " + values[0]);
        }
        return false;
    }

    @Override
    public boolean commandInactivityTimeOutGet(String deviceAddress, String command, String reply, byte[] values) {

        if (mBluetoothLeService.getGattObjectPosition(deviceAddress, null) != -1 && values[1] == 0x00) {
            AppLog.i("Response", "SUCCESS :: "+reply.substring(reply.length()-2).trim());
            // Only commands longer than 14 characters carry the timeout value. Shorter ones are
            // logged with the first reply byte.
            if (command.length() > 14) {
                String autoLock = reply.substring(reply.length()-2).trim();
                // The last two characters of the reply are read as hex and stored as a decimal
                // string, so "...1E" stores "30". Non-hex characters throw NumberFormatException.
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setAutoLockTiming("" + Integer.parseInt(autoLock, 16));
                deviceList.get(mBluetoothLeService.getGattObjectPosition(deviceAddress, null)).setDeviceIdFetched(true);
                if (SettingsActivity.getInstance() != null) {
                    // onResume() is called directly so an open settings screen reloads the new
                    // timing.
                    SettingsActivity.getInstance().onResume();
                }
            } else {
                AppLog.e("Response", "ERROR : Unknown, Code : " + values[0]);
            }
        }
        return false;
    }

    @Override
    public boolean commandInactivityTimeOutSet(String deviceAddress, byte[] values) {
        // The status byte is the only check here. Success clears the stored need-to-set flag and
        // removes the pending InactivityAutolock entry.
        if (values[1] == 0x00) {
            SettingsDataManager.getInstance(mContext, deviceAddress).setNeedToSetInactivityTimeout(false);
            if (SettingsActivity.getInstance() != null) {
                SettingsActivity.getInstance().onResume();
            }
            mBluetoothLeService.broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", false, DeviceScanActivity.this.getString(com.renranor.datalock_resources.R.string.writing));
            broadcastStatusUpdate(deviceAddress);
            if(apiCommandMap.get(deviceAddress).containsKey("InactivityAutolock/" + deviceAddress)) {
                apiCommandMap.get(deviceAddress).remove("InactivityAutolock/" + deviceAddress);
            }

        }
        return false;
    }
}
