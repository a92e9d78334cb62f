package com.renranor.datalock_plus;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.databinding.ObservableArrayMap;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import com.renranor.datalock_resources.webservices.XMLParser;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeviceScanActivity extends DataLockApplication implements ActivityCompat.OnRequestPermissionsResultCallback {

    private CopyOnWriteArrayList<DeviceData> deviceList;
    private BluetoothScanQueueService mBluetoothLeService;
    public Context mContext = this;

    /**
     * This parses a CheckUserAnswer response and stores the drives it lists. It then routes on the
     * ok and temporary-password flags.
     */
    private void processiStorageResponse(String username, String token, String response) {
        AppLog.d("RELATED TO API", response);
        XMLParser parser = new XMLParser();
        NodeList nl = parser.getDomElement(response).getElementsByTagName("CheckUserAnswer"); // getting DOM element to get status
        String message = "";
        boolean ok = false;
        boolean isTemporaryPassword = false;
        // looping through all CheckUserAnswer nodes
        CopyOnWriteArrayList<DeviceData> deviceArrayList = new CopyOnWriteArrayList<>();
        // message, ok and isTemporaryPassword are overwritten on each pass, so only the last
        // CheckUserAnswer node decides them. Devices are collected from all nodes.
        for (int i = 0; i < nl.getLength(); i++) {
            message = parser.getValue((Element) nl.item(i), "Message"); // Get string message
            ok = parser.getValue((Element) nl.item(i), "Ok").equalsIgnoreCase("true");

            isTemporaryPassword = parser.getValue((Element) nl.item(i), "IsTemporaryPassword").equalsIgnoreCase("true");

            NodeList nl1 = nl.item(i).getChildNodes();

            for (int j = 0; j < nl1.getLength(); j++) {

                Node node1 = nl1.item(j);
                // Only direct children named EnabledDrives, and inside them only
                // CheckUserDriveInfo nodes, are read. The name check keeps text nodes away from
                // the Element cast.
                if (node1.getNodeName().equals("EnabledDrives")) {
                    NodeList nl2 = node1.getChildNodes();
                    for (int k = 0; k < nl2.getLength(); k++) {
                        if (nl2.item(k).getNodeName().equals("CheckUserDriveInfo")) {
                            DeviceData deviceData = new DeviceData();
                            Element e2 = (Element) nl2.item(k);
                            deviceData.setDeviceID(parser.getValue(e2, "DeviceID"));
                            deviceData.setDeviceName(parser.getValue(e2, "DeviceName"));
                            deviceData.setUUID(parser.getValue(e2, "DeviceUUID"));
                            deviceData.setSerialNumber(parser.getValue(e2, "DriveSerialNumber"));
                            deviceArrayList.add(deviceData);
                        }
                    }
                }
            }
        }

        AppLog.e("RELATED TO API", "MESSAGE: " + message);
        AppLog.e("RELATED TO API", "STATUS: " + ok);

        // Devices, username and token are stored only on success. A failed response stores
        // nothing.
        if (ok) {
            SharedPrefsUtils.setArraylistDevicePreference(mContext, "DeviceList", deviceArrayList);
            SettingsDataManager.getInstance(mContext, null).setUsername(username);
            Preferences.setValue(mContext, "STR_USERNAME", username);
            LoginActivity.token = token;
            bindService(new Intent(DeviceScanActivity.this, BluetoothScanQueueService.class), mServiceConnection, BIND_AUTO_CREATE);
            // With a temporary password, a login-started session goes to the password change
            // screen. Any other session loses both tokens and returns to login.
            if (isTemporaryPassword) {
                if (Preferences.getBoolean(mContext, "FROM_LOGIN")) {
                    Intent intent = new Intent(mContext, ChangeUserPasswordActivity.class);
                    intent.putExtra("is_password_reset_going_on", true);
                    mContext.startActivity(intent);
                } else {
                    Preferences.setValue(mContext, "ACCESS_TOKEN", "");
                    Preferences.setValue(mContext, "REFRESH_TOKEN", "");
                    Intent intent = new Intent(DeviceScanActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                // FROM_LOGIN is cleared only when the password is not temporary. This keeps the
                // flag for the next temporary-password check.
                Preferences.setValue(mContext, "FROM_LOGIN", false);
            }
        } else {
            // An expired token is found by an exact substring match on the raw response. Any other
            // failure shows the dialog with the last parsed message.
            if (response.contains("<Message>AccessTokenExpired</Message>")) {
                callRefreshTokenAPI();
            } else {
                showLoginFailedDialog(message);
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. OK clears the username and both
     * tokens, then returns to login.
     */
    private void showLoginFailedDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, clear the login data
                                // and go back to the login screen
                                dialog.dismiss();
                                Preferences.setValue(mContext, "STR_USERNAME", "");
                                Preferences.setValue(mContext, "ACCESS_TOKEN", "");
                                Preferences.setValue(mContext, "REFRESH_TOKEN", "");
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * The outer key is the device address. The inner key is "<command>/<address>", which
     * performSettingsControl reads back as apiCommandMap.get(address).get(key).
     */
    ObservableArrayMap<String, ObservableArrayMap<String, String>> apiCommandMap = new ObservableArrayMap<>();
    HashMap<String, String> firstKeyToPerformCommand = new HashMap<>();

    /**
     * This is true only when the value is neither null nor empty.
     */
    private boolean isContainData(XMLParser parser, NodeList nl, int k, String key) {
        return parser.getValue((Element) nl.item(k), key) != null && !parser.getValue((Element) nl.item(k), key).equalsIgnoreCase("");
    }

    /**
     * This resets the pending first command for the address. If no generate flag is set, the drive
     * is marked as finished with encryption and its label is hidden.
     */
    private void performAccessControl(String address) {
        firstKeyToPerformCommand.put(address, null);
        // These keys must match where they are written, character for character. Only the
        // recovery-PIN key has an underscore before the address.
        if (Preferences.getBoolean(mContext, "BOOL_GENERATE_ADMIN_PASSWORD" + address) ||
                Preferences.getBoolean(mContext, "BOOL_GENERATE_RECOVERY_PIN_" + address) ||
                Preferences.getBoolean(mContext, "BOOL_GENERATE_SELF_DESTRUCT_PIN" + address)) {
            createDriveApi(address);
        } else {
            deviceList.get(getGattObjectPosition(address)).setEncryptionProcessComplete(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setShowEncryptionLabel(false);
            notifyItemChanged(mBluetoothLeService.getGattObjectPosition(address, null));
        }
    }

    // key has the form "<command>/<device address>"
    private void performSettingsControl(String key) {
        // The key must hold a '/', or reading array[1] throws ArrayIndexOutOfBoundsException.
        // Anything after a second '/' is dropped, so "IsReadOnly/A/B" acts on address "A".
        String[] array = key.split("/");
        String command = array[0];
        String address = array[1];
        // This blocks the calling thread for 300 ms on every call, and some commands add another
        // 1000 ms.
        sleep(300);
        AppLog.e("Response", "CHECK PROHIBITED :: " + command);
        int position;
        int currentCount;
        // An unknown command matches no case, so nothing happens and its key stays in
        // apiCommandMap. Only the ProhibitRememberPassword, ProhibitTouchFaceID and some
        // AllowedOfflineUnlocksNumber paths remove their key here.
        switch (command) {
            case "ProhibitRememberPassword":
                // A value of "1" in any case turns the setting and its prohibition on, and
                // anything else turns both off. If there is no map for the address, this line
                // throws NullPointerException.
                if (apiCommandMap.get(address).get(key).equalsIgnoreCase("1")) {
                    SettingsDataManager.getInstance(mContext, address).setRememberPassword(true);
                    SettingsDataManager.getInstance(mContext, address).setRememberPasswordProhibited(true);
                } else {
                    SettingsDataManager.getInstance(mContext, address).setRememberPassword(false);
                    SettingsDataManager.getInstance(mContext, address).setRememberPasswordProhibited(false);
                }
                apiCommandMap.get(address).remove(key);
                break;
            case "ProhibitTouchFaceID":
                if (apiCommandMap.get(address).get(key).equalsIgnoreCase("1")) {
                    SettingsDataManager.getInstance(mContext, address).setTouchIDProhibited(true);
                } else {
                    SettingsDataManager.getInstance(mContext, address).setTouchIDProhibited(false);
                }
                apiCommandMap.get(address).remove(key);
                break;
            case "InactivityAutolock":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                // Each device command takes a fresh counter value right before its call and passes
                // it on as a string. Some commands use the plus app name, some the admin one and
                // one the bt one, and each must keep the name it has.
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                // The timeout is sent to the drive before it is stored. A non-numeric value throws
                // NumberFormatException before anything is sent. For example "15" sends 15 and
                // stores 15 as prohibited, while "0" or "-5" sends that value but stores 0 as not
                // prohibited.
                mBluetoothLeService.secureSetInActivityTimeOut(address,
                        Integer.parseInt(Objects.requireNonNull(Objects.requireNonNull(apiCommandMap.get(address)).get(key))),
                        deviceList.get(position).getComputeSessionKeyC(), currentCount + "", false);
                if (Integer.parseInt(Objects.requireNonNull(Objects.requireNonNull(apiCommandMap.get(address)).get(key))) > 0) {
                    SettingsDataManager.getInstance(mContext, address).setNeedToSetInactivityTimeout(true);
                    SettingsDataManager.getInstance(mContext, address).setInactivityAutolockProhibited(true);
                    SettingsDataManager.getInstance(mContext, address).setInActivityTimeout(Integer.parseInt(Objects.requireNonNull(Objects.requireNonNull(apiCommandMap.get(address)).get(key))));
                } else {
                    SettingsDataManager.getInstance(mContext, address).setNeedToSetInactivityTimeout(true);
                    SettingsDataManager.getInstance(mContext, address).setInactivityAutolockProhibited(false);
                    SettingsDataManager.getInstance(mContext, address).setInActivityTimeout(0);
                }
                break;
            case "RmEnforced":
                position = getGattObjectPosition(address);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_admin));
                if (apiCommandMap.get(address).get(key).equalsIgnoreCase("1")) {
                    // "1" is sent as "01" and any other value as "00". This case leaves its key in
                    // the map.
                    mBluetoothLeService.setRemoteEnforced(address,
                            deviceList.get(position).getComputeSessionKeyC(), currentCount + "", "01");
                } else {
                    mBluetoothLeService.setRemoteEnforced(address,
                            deviceList.get(position).getComputeSessionKeyC(), currentCount + "", "00");
                }
                break;
            case "IsReadOnly":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                if (apiCommandMap.get(address).get(key).equalsIgnoreCase("1")) {
                    mBluetoothLeService.secureSetReadOnly(address, true,
                            deviceList.get(position).getComputeSessionKeyC(), currentCount + "", false);
                    SettingsDataManager.getInstance(mContext, address).setReadOnlyProhibited(true);
                    SettingsDataManager.getInstance(mContext, address).setReadOnly(true);
                } else {
                    mBluetoothLeService.secureSetReadOnly(address, false,
                            deviceList.get(position).getComputeSessionKeyC(), currentCount + "", false);
                    SettingsDataManager.getInstance(mContext, address).setReadOnlyProhibited(false);
                    SettingsDataManager.getInstance(mContext, address).setReadOnly(false);
                }
                break;
            case "AllowedOfflineUnlocksNumber":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                // With no value, or a package description other than "8" or "9", the key is
                // removed and nothing is sent. The counter is not incremented on those paths.
                if (apiCommandMap.get(address).get(key) != null) {
                    if (deviceList.get(position).getPackageDescription().equals("8") || deviceList.get(position).getPackageDescription().equals("9")) {
                        currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                        mBluetoothLeService.setUnlockKeypadCounter(address,
                                Integer.parseInt(apiCommandMap.get(address).get(key)),
                                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), currentCount + "", true);
                    } else {
                        apiCommandMap.get(address).remove(key);
                    }
                } else {
                    apiCommandMap.get(address).remove(key);
                }
                break;
            case "GenerateSelfDestructPin":
                position = getGattObjectPosition(address);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_admin));
                // The new 8-digit PIN is kept on the DeviceData before it is sent to the drive.
                deviceList.get(position).setSelfDestructPin(AppConstants.getDigitRandomPassword(8));
                mBluetoothLeService.setSelfDestructPin(address, (deviceList.get(position).getSelfDestructPin()),
                        deviceList.get(position).getComputeSessionKeyC(), currentCount + "", true);
                break;
            case "GenerateRecoveryPin":
                position = getGattObjectPosition(address);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_admin));
                deviceList.get(position).setRecoveryPin(AppConstants.getDigitRandomPassword(8));
                mBluetoothLeService.setRecoveryPin(address, (deviceList.get(position).getRecoveryPin()),
                        deviceList.get(position).getComputeSessionKeyC(), currentCount + "", true);
                break;
            case "DriveAdminPassword":
                position = getGattObjectPosition(address);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_admin));
                // The password is written to preferences before it is sent to the drive.
                // DriveAdminUnlock, ChangeDrivePassword and AdminRemoteWipe later read it back
                // under this same key.
                String password = AppConstants.getDigitRandomPassword(8);
                Preferences.setValue(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + address, password);
                mBluetoothLeService.secureChangePassword(address, password, deviceList.get(position).getComputeSessionKeyC(), currentCount + "", true, false);
                break;
            case "ChangeDrivePassword":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                deviceList.get(position).setAdminPassword(true);
                deviceList.get(position).setUserPassword(true);
                sleep(1000);
                // If no authentication is required, the drive is authenticated with the stored
                // admin password. Otherwise the stored user password is sent as the new password.
                if (!deviceList.get(position).isAuthenticationRequired()) {
                    mBluetoothLeService.secureAuthenticate(address, deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), currentCount + "",
                            Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + address), true, false);
                } else {
                    mBluetoothLeService.secureChangePassword(address, Preferences.getString(mContext, "STR_DRIVE_USER_PASSWORD_" + address),
                            deviceList.get(position).getComputeSessionKeyC(), currentCount + "", false, false);
                }
                break;
            case "DriveAdminUnlock":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                deviceList.get(position).setAdminUnlock(true);
                // The encryption-complete flag is cleared before the unlock is sent.
                deviceList.get(position).setEncryptionProcessComplete(false);
                sleep(1000);
                mBluetoothLeService.secureUnlockAdmin(address, deviceList.get(position).getComputeSessionKeyC(), currentCount + "",
                        Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + address), false);
                break;
            case "LockOverrideMode":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                // A value of -1 passes true, and any other number passes false. A non-numeric
                // value throws NumberFormatException.
                mBluetoothLeService.setDEKPurgeDelay(address, Integer.parseInt(apiCommandMap.get(address).get(key)) == -1,
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), currentCount + "", true);
                break;
            case "AdminRemoteWipe":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                sleep(1000);
                AppLog.e("Response", "DriveResetRequired");
                // The wipe runs only when a non-empty admin password is stored. The counter has
                // already been incremented either way. Unlike the other commands, the count goes
                // to this call as an int.
                if (Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + address) != null &&
                        Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + address).length() > 0) {
                    mBluetoothLeService.secureResetDevice(address, deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getDeviceID(),
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), currentCount, deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).isDeviceLocked());
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setAdminPassword(true);
                }
                break;
            case "StepAwayAutolock":
                position = mBluetoothLeService.getGattObjectPosition(address, null);
                currentCount = deviceList.get(position).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                // The proximity flag is sent as the string "true" or "false", not as a boolean.
                if (apiCommandMap.get(address).get(key).equalsIgnoreCase("1")) {
                    SettingsDataManager.getInstance(mContext, address).setStepAwayAutoLock(true);
                    SettingsDataManager.getInstance(mContext, address).setStepAwayAutoLockProhibited(true);
                    mBluetoothLeService.secureSetProximity(address, "true",
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), currentCount + "");
                } else {
                    SettingsDataManager.getInstance(mContext, address).setStepAwayAutoLock(false);
                    SettingsDataManager.getInstance(mContext, address).setStepAwayAutoLockProhibited(false);
                    mBluetoothLeService.secureSetProximity(address, "false",
                            deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getComputeSessionKeyC(), currentCount + "");
                }
                break;
        }
    }
}
