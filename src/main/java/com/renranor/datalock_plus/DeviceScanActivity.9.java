package com.renranor.datalock_plus;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.core.app.ActivityCompat;
import androidx.databinding.ObservableArrayMap;
import androidx.databinding.ObservableMap;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renranor.datalock_plus.utils.NetworkUtil;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
import com.renranor.datalock_resources.VolleyRequest;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceScanActivity extends DataLockApplication implements ActivityCompat.OnRequestPermissionsResultCallback {

    private BluetoothScanQueueService mBluetoothLeService;
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private ProgressDialog progressDialog;
    public Context mContext = this;
    ObservableArrayMap<String, ObservableArrayMap<String, String>> apiCommandMap = new ObservableArrayMap<>();
    Map<String, ObservableMap.OnMapChangedCallback> mapChangedCallback = new HashMap<>();
    private boolean isOfflineModeAllowed = true;

    public byte[] generateSetAppDataCommandValue(String address, boolean isLock) {
        int appFlags = 0;
        int lockFlags = 0;

        SettingsDataManager mSettingsDataManager = SettingsDataManager.getInstance(mContext, address);
        if (mSettingsDataManager.getStepAwayAutoLockProhibited()) {

            appFlags|= (1 << 0);  // 00000001

            AppLog.e("Response", "Set App Data Step Away: " + mSettingsDataManager.getStepAwayAutoLock());

        } else if (!mSettingsDataManager.getStepAwayAutoLockProhibited()) {
            AppLog.e("Response", "Set App Data Step Away: " + mSettingsDataManager.getStepAwayAutoLock());
        }

        if (mSettingsDataManager.getRememberPassword()) {

            // set bit no 1
            appFlags |= (1 << 1);   //00000010

            AppLog.e("Response", "Set App Data Remember Password: " + mSettingsDataManager.getRememberPassword());

        } else if (!mSettingsDataManager.getRememberPassword()) {
            AppLog.e("Response", "Set App Data Remember Password: " + mSettingsDataManager.getRememberPassword());
            // clear bit no 1
            appFlags &= ~(1 << 1);  //11111101  is false
        }


        if (mSettingsDataManager.getTouchIDProhibited()) {

            // set bit no 2
            appFlags |= (1 << 2);  //00000100

            AppLog.e("Response", "Set App Data Touch ID: " + mSettingsDataManager.getTouchIDProhibited());

        } else if (!mSettingsDataManager.getTouchIDProhibited()) {
            AppLog.e("Response", "Set App Data Touch ID: " + mSettingsDataManager.getTouchIDProhibited());
            // clear bit no 2
            appFlags &= ~(1 << 2);  //11111011  is false
        }

        if (mSettingsDataManager.isInactivityAutolockProhibited()) {

            // set bit no 3
            appFlags |= (1 << 3); //00001000

            AppLog.e("Response", "Set App Data Inactivity Timeout: " + mSettingsDataManager.isInActivityTimeoutTurnedOn());


        } else if (!mSettingsDataManager.isInactivityAutolockProhibited()) {
            AppLog.e("Response", "Set App Data Inactivity Timeout: " + mSettingsDataManager.isInActivityTimeoutTurnedOn());
            // clear bit no 3
            appFlags &= ~(1 << 3); //11110111  is false
        }

        if (mSettingsDataManager.getReadOnly()) {

            // set bit no 4
            appFlags |= (1 << 4); //00010000

            AppLog.e("Response", "Set App Data Read Only: " + mSettingsDataManager.getReadOnly());

        } else if (!mSettingsDataManager.getReadOnly()) {
            AppLog.e("Response", "Set App Data Read Only: " + mSettingsDataManager.getReadOnly());
            // clear bit no 4
            appFlags &= ~(1 << 4); //11101111  is false
        }

        if (!isLock) {
            lockFlags |= (1 << 0);  // 00000001
        }

        if (mSettingsDataManager.isLockOverrideProhibited()) {
            lockFlags |= (1 << 1);  // 00000010
        }

        byte[] data = new byte[2];
        data[0] = (byte) appFlags;
        data[1] = (byte) lockFlags;
        AppLog.e("Response", "generateSetAppDataCommandValue : " + AppConstants.bytesToHex(data));
        return data;
    }

    private boolean isContainKey(ObservableArrayMap<String, String> observableArrayMap, String Act_name) {
        if (observableArrayMap != null && observableArrayMap.size() > 0) {
            String[] list = observableArrayMap.keyAt(0).split("/");
            return list[1].equals(Act_name);
        } else {
            return false;
        }
    }

    private void listenCommandCallback(final String Mac) {

        if (!mapChangedCallback.containsKey(Mac)) {
            ObservableMap.OnMapChangedCallback onMapChangedCallback = new ObservableMap.OnMapChangedCallback<ObservableMap<String, String>, String, String>() {
                @Override
                public void onMapChanged(ObservableMap<String, String> sender, String key) {
                    if (!sender.isEmpty()) {
                        AppLog.e("Response", "onMapChanged Removed: " + key);
                        AppLog.e("Response", "onMapChanged Next Key: " + sender.keySet().iterator().next());
                        AppLog.e("Response", "onMapChanged Next: " + sender.get(sender.keySet().iterator().next()));

                        if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).isAdminAuthenticationRequire()) {
                            int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                            mBluetoothLeService.secureAuthenticate(Mac, deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), "" + encryptionCounter, Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + Mac), true, false);
                        } else {
                            performSettingsControl(sender.keySet().iterator().next());
                        }

                    } else {
                        int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).incrementEncryptionCounter(DeviceScanActivity.this, getResources().getString(com.renranor.datalock_resources.R.string.app_name_plus));
                        mBluetoothLeService.secureSetAppDataCommand(Mac, generateSetAppDataCommandValue(Mac, true), deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac, null)).getComputeSessionKeyC(), "" + encryptionCounter);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                new updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), ((DeviceData) mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Mac, null))).getSerialNumber(), Mac, "Settings Updated", WebServices.OPERATION_ADMIN).init();
                            }
                        }).start();

                    }
                }
            };

            mapChangedCallback.put(Mac, onMapChangedCallback);
        }

        apiCommandMap.get(Mac).addOnMapChangedCallback(mapChangedCallback.get(Mac));
    }

    private void removeCommandCallback(String Mac) {

        if (mapChangedCallback.containsKey(Mac)) {
            if (apiCommandMap != null && apiCommandMap.get(Mac) != null)
                apiCommandMap.get(Mac).removeOnMapChangedCallback(mapChangedCallback.get(Mac));
        }
    }

    private boolean isCommandContain(String Mac, String command) {
        if (apiCommandMap != null && !apiCommandMap.isEmpty() && apiCommandMap.get(Mac) != null && apiCommandMap.get(Mac).containsKey(command)) {
            return true;
        } else {
            return false;
        }
    }


    private void createDriveApi(final String Address) {

        if (Preferences.getBoolean(mContext, "BOOL_GENERATE_ADMIN_PASSWORD" + Address) || Preferences.getBoolean(mContext, "BOOL_GENERATE_RECOVERY_PIN_" + Address) || Preferences.getBoolean(mContext, "BOOL_GENERATE_SELF_DESTRUCT_PIN" + Address)) {

            int apiPosition = mBluetoothLeService.getGattObjectPosition(Address, null);
            Uri.Builder uribuilder = Uri.parse(WebServices.CREATE_DRIVE_PINS + "driveInfo=" + "UAC_DI_1_0|" + deviceList.get(apiPosition).getSerialNumber()).buildUpon();
            uribuilder.appendQueryParameter("clientAppCode", WebServices.CLIENTCODE_ADMIN);
            if (Preferences.getBoolean(mContext, "BOOL_GENERATE_ADMIN_PASSWORD" + Address)) {
                uribuilder.appendQueryParameter("driveAdminPassword", Preferences.getString(mContext, "STR_DRIVE_ADMIN_PASSWORD_" + Address));
            }

            if (Preferences.getBoolean(mContext, "BOOL_GENERATE_SELF_DESTRUCT_PIN" + Address))
                uribuilder.appendQueryParameter("driveSelfDestructPIN", deviceList.get(apiPosition).getSelfDestructPin());

            if (Preferences.getBoolean(mContext, "BOOL_GENERATE_RECOVERY_PIN_" + Address))
                uribuilder.appendQueryParameter("driveRecoveryPIN", deviceList.get(apiPosition).getRecoveryPin());

            uribuilder.appendQueryParameter("security", WebServices.SECURITY_VERSION);
            String mURL = uribuilder.build().toString();
            VolleyRequest stringRequest = new VolleyRequest(Request.Method.GET, mURL,
                    new OnSuccessListener() {
                        @Override
                        public void onResponse(String response) {
                            AppConstants.errorCounter = 0;

                            Preferences.clearItem(mContext, "BOOL_GENERATE_RECOVERY_PIN_" + Address);
                            Preferences.clearItem(mContext, "BOOL_GENERATE_SELF_DESTRUCT_PIN" + Address);
                            Preferences.clearItem(mContext, "BOOL_GENERATE_ADMIN_PASSWORD" + Address);

                            processCreateDriveResponse(response, Address);

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    AppConstants.handleError(DeviceScanActivity.this, error, new OnErrorListener() {
                        @Override
                        public void onError() {
                            deviceList.get(getGattObjectPosition(Address)).setApiAlreadyHit(false);
                            createDriveApi(Address);
                        }
                    });
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> header = new HashMap<>();
                    header.put("Authorization", "Bearer " + LoginActivity.token);
                    return header;
                }
            };
            // the URL carries the admin password and PINs, so it is not logged
            AppLog.e("Response", "createDriveApi request for " + Address);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0F));
            AppController.getInstance().addToRequestQueue(stringRequest, "Final request");

            deviceList.get(getGattObjectPosition(Address)).setApiAlreadyHit(true);

        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    private void processCreateDriveResponse(String response, String mac) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        AppLog.d("RELATED TO API", response);
        XMLParser parser = new XMLParser();
        String xml = response;
        NodeList nl = parser.getDomElement(xml).getChildNodes();
        boolean status = false;
        String message = "";
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            status = parser.getValue(e, "Ok").equalsIgnoreCase("true");
            message = parser.getValue(e, "Message");
        }

        AppLog.e("RELATED TO API", "MESSAGE: " + message);
        AppLog.e("RELATED TO API", "STATUS: " + status);

        if (status) {
            int position = mBluetoothLeService.getGattObjectPosition(mac, null);
            deviceList.get(position).setEncryptionProcessComplete(true);
            deviceList.get(position).setShowEncryptionLabel(false);
            notifyItemChanged(position);

        } else {
            int position = mBluetoothLeService.getGattObjectPosition(mac, null);
            deviceList.get(position).setEncryptionProcessComplete(true);
            deviceList.get(position).setShowEncryptionLabel(false);
            notifyItemChanged(position);
            AppConstants.ShowAlertWithOneButton(getString(com.renranor.datalock_resources.R.string.Message_Provisioning_Failed), message, getResources().getString(com.renranor.datalock_resources.R.string.Alert_Ok), false, mContext);
        }

    }


    private void enableLogs() {
    }


    /**
     * Saves the discovered GATT services of a device and then
     * enables notifications on its status characteristic.
     */

    private class onServicesDiscovered extends AsyncTask<String, Void, Void> {
        int position = -1;
        String Address = "";

        @Override
        protected Void doInBackground(String... params) {
            Address = params[0];
            position = Integer.parseInt(params[1]);

            try {
                saveGattServices(mBluetoothLeService.getSupportedGattServices(Address), Address);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (position > -1 && Address.length() > 0) {
                try {
                    if (deviceList.size() > position && deviceList.get(position).getmGattCharacteristics().size() > 0)
                    {

                        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) ((ArrayList) deviceList.get(position).getmGattCharacteristics().get(SampleGattAttributes.status_Characteristics_pos[0])).get(SampleGattAttributes.status_Characteristics_pos[1]);

                        mBluetoothLeService.setCharacteristicNotification(characteristic, true, Address);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class updateAdminUnlockStatusAPI {
        String username, driveSerialNo, Mac, status, operationName;
        String appCode;

        public updateAdminUnlockStatusAPI(String username, String driveSerialNo, String Mac, String status, String operationName) {
            this.username = username;
            this.driveSerialNo = driveSerialNo;
            this.Mac = Mac;
            this.status = status;
            this.operationName = operationName;
        }

        public void init() {

            if (!NetworkUtil.isNetworkAvailable(getApplicationContext()) && isOfflineModeAllowed) {
                return;
            }

            String tag_string_req = WebServices.check_drive_status_tag_req;
            LatLng loc = Preferences.getPhoneLocation(mContext);
            String urlString;
            try {

                urlString = WebServices.REQUEST_ADMIN_UNLOCK_URL + "login=" + username + "&driveHash=" + AppConstants.SHA1("UAC_DI_1_0|" + driveSerialNo)
                        + "&operationName=" + operationName + "&lat=" + loc.latitude + "&long=" + loc.longitude + "&operationStatus=" + status.replace(" ", "%20") + "&clientAppCode=" + WebServices.CLIENTCODE_MANAGED + "&security=" + WebServices.SECURITY_VERSION;
                AppLog.e("Response", urlString);
                VolleyRequest stringRequest = new VolleyRequest(Request.Method.GET, urlString,
                        new OnSuccessListener() {
                            @Override
                            public void onResponse(String response) {
                                AppConstants.errorCounter = 0;
                                if (operationName.equals(WebServices.OPERATION_RESET)) {
                                    deviceList.get(getGattObjectPosition(Mac)).setEncryptionProcessComplete(true);
                                    deviceList.get(getGattObjectPosition(Mac)).setShowEncryptionLabel(false);
                                    notifyItemChanged(getGattObjectPosition(Mac));
                                }
                                removeCommandCallback(Mac);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppConstants.handleError(DeviceScanActivity.this, error, new OnErrorListener() {
                            @Override
                            public void onError() {
                                init();
                            }
                        });
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> header = new HashMap<>();
                        header.put("Authorization", "Bearer " + LoginActivity.token);
                        return header;
                    }
                };
                AppController.getInstance().addToRequestQueue(stringRequest, tag_string_req);

            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        private void processResponse(String response, String action) {
            AppLog.d("RELATED TO API", response);
        }

    }


    private class callDriveStatusAPI {
        String username, password, driveSerialNo, Mac, lat, lng, countryCode, ipAddress, fromUnlock;

        public callDriveStatusAPI(String username, String password, String driveSerialNo, String Mac, String lat, String lng, String countryCode, String ipAddress, String fromUnlock) {
            this.username = username;
            this.password = password;
            this.driveSerialNo = driveSerialNo;
            this.Mac = Mac;
            this.lat = lat;
            this.lng = lng;
            this.countryCode = countryCode;
            this.ipAddress = ipAddress;
            this.fromUnlock = fromUnlock;
        }


    }
}
