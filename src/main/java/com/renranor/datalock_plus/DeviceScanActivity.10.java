package com.renranor.datalock_plus;
import android.content.Context;
import androidx.core.app.ActivityCompat;
import androidx.databinding.ObservableArrayMap;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
import com.renranor.datalock_resources.VolleyRequest;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceScanActivity extends DataLockApplication implements ActivityCompat.OnRequestPermissionsResultCallback {

    ObservableArrayMap<String, ObservableArrayMap<String, String>> apiCommandMap = new ObservableArrayMap<>();
    HashMap<String, String> firstKeyToPerformCommand = new HashMap<>();

    public Context mContext = this;
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private BluetoothScanQueueService mBluetoothLeService;

    private class callDriveStatusAPI {
        String Mac, driveSerialNo, username, lat, lng, countryCode, ipAddress;

        public void init() {

            String check_drive_status_tag_req = WebServices.check_drive_status_tag_req;
            String url = "";
            try {
                url = WebServices.CHECK_DRIVE_STATUS_URL
                        + "login=" + username
                        + "&driveHash=" + AppConstants.SHA1("UAC_DI_1_0|" + driveSerialNo)
                        + "&lat=" + lat
                        + "&long=" + lng
                        + "&countryCode=" + countryCode
                        + "&ipaddress=" + ipAddress
                        + "&clientAppCode=" + WebServices.CLIENTCODE_MANAGED
                        + "&security=" + WebServices.SECURITY_VERSION;

                AppLog.e("Response", url);
                VolleyRequest volleyRequest = new VolleyRequest(Request.Method.GET, url, new OnSuccessListener() {
                    @Override
                    public void onResponse(String response) {
                        AppConstants.errorCounter = 0;
                        processResponse(response, Mac, driveSerialNo);

                    }
                }, (VolleyError error) -> {

                    deviceList.get(getGattObjectPosition(Mac)).setEncryptionProcessComplete(true);

                    // retry the status request when the error handler asks for it
                    AppConstants.handleError(DeviceScanActivity.this, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                            callDriveStatusAPI.this.init();
                        }
                    });

                    deviceList.get(getGattObjectPosition(Mac)).setEncryptionProcessComplete(true);
                    int gattObjectPosition = mBluetoothLeService.getGattObjectPosition(Mac, null);
                    deviceList.get(gattObjectPosition).setShowEncryptionLabel(false);
                    notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Mac, null));
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("Authorization", "Bearer " + LoginActivity.token);
                        return params;
                    }
                };
                AppController.getInstance().addToRequestQueue(volleyRequest, check_drive_status_tag_req);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        private void processResponse(String response, String Mac, String driveSerialNo) {
            AppLog.d("RELATED TO API", response);
            Preferences.setValue(mContext, "BOOL_IS_SERVER_CALLED_ON_DISCOVERED_" + Mac, true);
            boolean AdminUnlockRequired = false, GenerateRecoveryPin = false, GenerateSelfDestructPin = false,
                    AllowUnlock = false, DriveResetRequired = false, IsDeleteUserData = false, OfflineMode = false;
            String DriveAdminPassword = "", DriveUserPassword = "";
            int offlineUnlocks = 0;
            XMLParser parser = new XMLParser();
            NodeList rootNodes = parser.getDomElement(response).getChildNodes();
            for (int i = 0; i < rootNodes.getLength(); i++) {
                AdminUnlockRequired = parser.getValue((Element) rootNodes.item(i), "AdminUnlockRequired").equalsIgnoreCase("true");
                AllowUnlock = parser.getValue((Element) rootNodes.item(i), "AllowUnlock").equalsIgnoreCase("true");
                DriveResetRequired = parser.getValue((Element) rootNodes.item(i), "DriveResetRequired").equalsIgnoreCase("true");
                IsDeleteUserData = parser.getValue((Element) rootNodes.item(i), "IsDeleteUserData").equalsIgnoreCase("true");
                OfflineMode = parser.getValue((Element) rootNodes.item(i), "OfflineMode").equalsIgnoreCase("true");
                if (parser.getValue((Element) rootNodes.item(i), "DriveAdminPassword") != null
                        && !parser.getValue((Element) rootNodes.item(i), "DriveAdminPassword").isEmpty()){
                    DriveAdminPassword = parser.getValue((Element) rootNodes.item(i), "DriveAdminPassword");
                }
                else {
                    // no admin password from the server: use the default one and flag it for generation
                    DriveAdminPassword = "11223344";
                    Preferences.setValue(mContext,"BOOL_GENERATE_ADMIN_PASSWORD"+Mac,true);
                }
                DriveUserPassword = parser.getValue((Element) rootNodes.item(i), "DriveUserPassword");
                GenerateRecoveryPin = parser.getValue((Element) rootNodes.item(i), "RegenerateDriveRecoveryPIN").equalsIgnoreCase("true");
                GenerateSelfDestructPin = parser.getValue((Element) rootNodes.item(i), "RegenerateDriveSelfDestructPIN").equalsIgnoreCase("true");

                Preferences.setServerValues(mContext, Mac, AdminUnlockRequired,
                        GenerateRecoveryPin, GenerateSelfDestructPin, AllowUnlock, DriveResetRequired, IsDeleteUserData,
                        OfflineMode, DriveAdminPassword, DriveUserPassword);
                if (apiCommandMap.get(Mac) == null) {
                    apiCommandMap.put(Mac, new ObservableArrayMap<>());
                } else {
                    apiCommandMap.get(Mac).clear();
                }

                if (parser.getValue((Element) rootNodes.item(i), "AllowedOfflineUnlocksNumber") != null &&
                        isContainData(parser, rootNodes, i, "AllowedOfflineUnlocksNumber") &&
                        !isCommandContain(Mac, "AllowedOfflineUnlocksNumber/" + Mac)) {
                    int gattObjectPosition = mBluetoothLeService.getGattObjectPosition(Mac, null);
                    if ((OfflineMode && deviceList.get(gattObjectPosition).getPackageDescription().equals("8")) ||
                            (deviceList.get(gattObjectPosition).getPackageDescription().equals("9"))) {
                        offlineUnlocks = Integer.parseInt(parser.getValue((Element) rootNodes.item(i), "AllowedOfflineUnlocksNumber"));
                        apiCommandMap.get(Mac).put("AllowedOfflineUnlocksNumber/" + Mac, parser.getValue((Element) rootNodes.item(i), "AllowedOfflineUnlocksNumber"));
                        if (firstKeyToPerformCommand.get(Mac) == null) {
                            firstKeyToPerformCommand.put(Mac, "AllowedOfflineUnlocksNumber/" + Mac);
                        }
                    }
                }
                if (parser.getValue((Element) rootNodes.item(i), "InactivityAutolock") != null &&
                        isContainData(parser, rootNodes, i, "InactivityAutolock") &&
                        !isCommandContain(Mac, "InactivityAutolock/" + Mac)) {
                    apiCommandMap.get(Mac).put("InactivityAutolock/" + Mac, parser.getValue((Element) rootNodes.item(i), "InactivityAutolock"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "InactivityAutolock/" + Mac);
                    }
                }
                if (parser.getValue((Element) rootNodes.item(i), "IsReadOnly") != null &&
                        isContainData(parser, rootNodes, i, "IsReadOnly") &&
                        !isCommandContain(Mac, "IsReadOnly/" + Mac)) {
                    apiCommandMap.get(Mac).put("IsReadOnly/" + Mac, parser.getValue((Element) rootNodes.item(i), "IsReadOnly"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "IsReadOnly/" + Mac);
                    }
                }
                if (parser.getValue((Element) rootNodes.item(i), "LockOverrideMode") != null &&
                        isContainData(parser, rootNodes, i, "LockOverrideMode") &&
                        !isCommandContain(Mac, "LockOverrideMode/" + Mac)) {
                    int gattObjectPosition = mBluetoothLeService.getGattObjectPosition(Mac, null);
                    if ((deviceList.get(gattObjectPosition).getPackageDescription().equals("8")) ||
                            (deviceList.get(gattObjectPosition).getPackageDescription().equals("9"))) {
                        apiCommandMap.get(Mac).put("LockOverrideMode/" + Mac, parser.getValue((Element) rootNodes.item(i), "LockOverrideMode"));
                        if (firstKeyToPerformCommand.get(Mac) == null) {
                            firstKeyToPerformCommand.put(Mac, "LockOverrideMode/" + Mac);
                        }
                    }
                }
                if (parser.getValue((Element) rootNodes.item(i), "ProhibitRememberPassword") != null &&
                        isContainData(parser, rootNodes, i, "ProhibitRememberPassword") &&
                        !isCommandContain(Mac, "ProhibitRememberPassword/" + Mac)) {
                    apiCommandMap.get(Mac).put("ProhibitRememberPassword/" + Mac, parser.getValue((Element) rootNodes.item(i), "ProhibitRememberPassword"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "ProhibitRememberPassword/" + Mac);
                    }
                }
                if (parser.getValue((Element) rootNodes.item(i), "ProhibitTouchFaceID") != null &&
                        isContainData(parser, rootNodes, i, "ProhibitTouchFaceID") &&
                        !isCommandContain(Mac, "ProhibitTouchFaceID/" + Mac)) {
                    apiCommandMap.get(Mac).put("ProhibitTouchFaceID/" + Mac, parser.getValue((Element) rootNodes.item(i), "ProhibitTouchFaceID"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "ProhibitTouchFaceID/" + Mac);
                    }
                }
                if (parser.getValue((Element) rootNodes.item(i), "RmEnforced") != null &&
                        isContainData(parser, rootNodes, i, "RmEnforced") &&
                        !isCommandContain(Mac, "RmEnforced/" + Mac)) {
                    apiCommandMap.get(Mac).put("RmEnforced/" + Mac, parser.getValue((Element) rootNodes.item(i), "RmEnforced"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "RmEnforced/" + Mac);
                    }
                }
                if (parser.getValue((Element) rootNodes.item(i), "StepAwayAutolock") != null &&
                        isContainData(parser, rootNodes, i, "StepAwayAutolock") &&
                        !isCommandContain(Mac, "StepAwayAutolock/" + Mac)) {
                    apiCommandMap.get(Mac).put("StepAwayAutolock/" + Mac, parser.getValue((Element) rootNodes.item(i), "StepAwayAutolock"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "StepAwayAutolock/" + Mac);
                    }
                }

                if (GenerateRecoveryPin) {
                    apiCommandMap.get(Mac).put("GenerateRecoveryPin/" + Mac, parser.getValue((Element) rootNodes.item(i), "GenerateRecoveryPin"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "GenerateRecoveryPin/" + Mac);
                    }
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setRecoveryPinSet(true);
                }
                if (GenerateSelfDestructPin) {
                    apiCommandMap.get(Mac).put("GenerateSelfDestructPin/" + Mac, parser.getValue((Element) rootNodes.item(i), "GenerateSelfDestructPin"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "GenerateSelfDestructPin/" + Mac);
                    }
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).setSelfDestructPinSet(true);
                }

                if (Preferences.getBoolean(mContext, "BOOL_GENERATE_ADMIN_PASSWORD" + Mac)) {
                    apiCommandMap.get(Mac).put("DriveAdminPassword/" + Mac, parser.getValue((Element) rootNodes.item(i), "DriveAdminPassword"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "DriveAdminPassword/" + Mac);
                    }
                }
                if (Preferences.getBoolean(mContext, "BOOL_ADMIN_UNLOCK_REQUIRED_" + Mac)
                        && Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + Mac).length() > 0) {
                    apiCommandMap.get(Mac).put("DriveAdminUnlock/" + Mac, parser.getValue((Element) rootNodes.item(i), "DriveAdminPassword"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "DriveAdminUnlock/" + Mac);
                    }
                }
                if (Preferences.getString(mContext, "STR_DRIVE_USER_PASSWORD_" + Mac).length() > 0 &&
                        Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + Mac).length() > 0) {
                    apiCommandMap.get(Mac).put("ChangeDrivePassword/" + Mac, parser.getValue((Element) rootNodes.item(i), "DriveAdminPassword"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "ChangeDrivePassword/" + Mac);
                    }
                }
                if ((Preferences.getBoolean(mContext, "BOOL_DRIVE_RESET_REQUIRED_" + Mac)
                        || Preferences.getBoolean(mContext, "BOOL_Is_Delete_User_Data_" + Mac))
                        && Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + Mac).length() > 0) {
                    apiCommandMap.get(Mac).put("AdminRemoteWipe/" + Mac, parser.getValue((Element) rootNodes.item(i), "DriveAdminPassword"));
                    if (firstKeyToPerformCommand.get(Mac) == null) {
                        firstKeyToPerformCommand.put(Mac, "AdminRemoteWipe/" + Mac);
                    }
                }
            }

            AppLog.e("From API", "AdminUnlockRequired : " + AdminUnlockRequired);
            AppLog.e("From API", "GenerateRecoveryPin : " + GenerateRecoveryPin);
            AppLog.e("From API", "GenerateSelfDestructPin : " + GenerateSelfDestructPin);
            AppLog.e("From API", "AllowUnlock : " + AllowUnlock);
            AppLog.e("From API", "DriveResetRequired : " + DriveResetRequired);
            AppLog.e("From API", "IsDeleteUserData : " + IsDeleteUserData);
            AppLog.e("From API", "OfflineMode : " + OfflineMode);

            if (Preferences.getBoolean(mContext, "BOOL_OFFLINE_MODE_")) {
                Preferences.setValue(mContext, "OFFLINE_UNLOCK_COUNTER" + Mac, offlineUnlocks);
            }
            if (apiCommandMap.get(Mac) != null && !apiCommandMap.get(Mac).isEmpty()) {
                listenCommandCallback(Mac);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).
                        setEncryptionLabelText(getResources().getString(com.renranor.datalock_resources.R.string.Admin_ScanDevice_Title)
                                .replace("Drives", "Drive") + "...");
                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Mac, null));
                int EncryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null))
                        .incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                mBluetoothLeService.secureAuthenticate(Mac, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(),
                        "" + EncryptionCounter, Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + Mac), true, false);
            } else {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).
                        setEncryptionLabelText(getResources().getString(com.renranor.datalock_resources.R.string.Admin_ScanDevice_Title)
                                .replace("Drives", "Drive") + "...");
                notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Mac, null));
                performAccessControl(Mac);
            }
        }
    }
}
