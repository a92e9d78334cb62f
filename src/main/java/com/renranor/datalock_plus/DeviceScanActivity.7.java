package com.renranor.datalock_plus;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renranor.datalock_plus.adapters.DeviceRecyclerViewAdapter;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.OnSuccessListener;
import com.renranor.datalock_resources.VolleyRequest;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.daimajia.swipe.util.Attributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.IllegalBlockSizeException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceScanActivity extends DataLockApplication implements ActivityCompat.OnRequestPermissionsResultCallback {
    public Context mContext = this;

    private ProgressDialog progressDialog;
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private Toolbar toolbar;
    private RecyclerView rv_deviceList;
    private DeviceRecyclerViewAdapter deviceAdapter;
    private ImageView iv_plus;
    private BluetoothScanQueueService mBluetoothLeService;
    private CopyOnWriteArrayList<BluetoothDevice> mLeDevices;
    private TextView tv_title;


    private boolean doubleBackToExitPressedOnce = false;

    private void ShowLogOutConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(com.renranor.datalock_resources.R.string.Logout_From_App_Title);
        builder.setTitle(com.renranor.datalock_resources.R.string.Alert_title)
                .setMessage(com.renranor.datalock_resources.R.string.Alert_Logout_Message)
                .setCancelable(false)
                .setPositiveButton(com.renranor.datalock_resources.R.string.Alert_Yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int buttonId) {
                        dialog.dismiss();
                        // Clear the stored session before returning to the login screen
                        Preferences.setValue(mContext, "STR_USERNAME", "");
                        Preferences.setValue(mContext, "ACCESS_TOKEN", "");
                        Preferences.setValue(mContext, "REFRESH_TOKEN", "");
                        Preferences.setValue(mContext, "BASE_DOMAIN_URL", "");
                        Preferences.setValue(mContext, "BASE_DOMAIN_URL_SSO", "");
                        // The stored session is cleared before the login screen opens, and
                        // finish() removes this screen from the back stack.
                        Intent showLogin = new Intent(mContext, LoginActivity.class);
                        startActivity(showLogin);
                        finish();
                    }
                }).setNegativeButton(com.renranor.datalock_resources.R.string.Alert_No, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int buttonId) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void callRequestIPAPI(final String Address, final String serialNumber) {
        String tag_string_req = WebServices.login_tag_req;
        String url = WebServices.REQUEST_IP_URL;
        AppLog.d("RELATED TO API", url);
        // Method 0 is a Volley GET.
        StringRequest strReq = new StringRequest(0, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response holds the country code and the static IP on separate lines
                String[] lines = response.split("\n");
                // The response must have at least two lines. trim() strips any '\r' left over from
                // CRLF line endings.
                Preferences.setValue(mContext, "STR_COUNTRYCOCDE", lines[0].trim());
                Preferences.setValue(mContext, "STR_STATIC_IP", lines[1].trim());
                AppLog.i("STATIC_IP:COUNTRY_CODE", "STATIC_IP:COUNTRY_CODE " + Preferences.getString(mContext, "STR_STATIC_IP") + " $$ " + Preferences.getString(mContext, "STR_COUNTRYCOCDE"));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.d("RELATED TO API", "Error: " + error.getMessage());
                // Concatenating with "" turns a null message into "null". An error without a
                // message is therefore retried with the same arguments, with no retry limit in
                // this method.
                if (("" + error.getMessage()).equals("null")) {
                    callRequestIPAPI(Address, serialNumber);
                } else if (!(error instanceof TimeoutError) && !(error instanceof NoConnectionError)
                        && !(error instanceof AuthFailureError) && !(error instanceof ServerError)
                        && !(error instanceof NetworkError) && !(error instanceof ParseError)) {
                    boolean isVolleyError = error instanceof VolleyError;
                }
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // Each pass takes the current first key, closes its GATT and removes that entry, so
            // the next pass moves on to the following one. The clear() below then empties whatever
            // remains.
            while (mBluetoothLeService.mBluetoothGattMap.keySet().iterator().hasNext()) {
                BluetoothGatt mGatt = mBluetoothLeService.mBluetoothGattMap.get(mBluetoothLeService.mBluetoothGattMap.keySet().iterator().next());
                if (mGatt != null) {
                    mGatt.close();
                    mBluetoothLeService.mBluetoothGattMap.remove(mBluetoothLeService.mBluetoothGattMap.keySet().iterator().next());
                }
            }

            mBluetoothLeService.mBluetoothGattMap.clear();
            // Scanning is stopped only after every GATT entry has been closed, and before the
            // activity finishes.
            mBluetoothLeService.scanForDevices(false, false);
            super.onBackPressed();
            return;
        }

        // The first press only arms the flag and shows a hint. A second press within 2000 ms
        // closes the GATT connections and exits.
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // After 2000 ms the flag resets, so a later single press shows the hint again instead of
        // exiting.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }


    public boolean isDeviceSupported() {
        boolean isSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        return isSupported;
    }

    /**
     * This can be called from any thread because the adapter notification is posted to the UI
     * thread. The null check covers calls made before setControls has created the adapter.
     */
    public void notifyDataSetChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter != null)
                    deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Same as notifyDataSetChanged, but for a single row position.
     */
    public void notifyItemChanged(final int pos) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter != null)
                    deviceAdapter.notifyItemChanged(pos);
            }
        });
    }

    private void setComponents() {

        // The toolbar and list views are looked up only when the intent's isFrom extra is
        // "Splash".
        if (getIntent() != null && getIntent().getStringExtra("isFrom") != null && getIntent().getStringExtra("isFrom").equals("Splash")) {
            toolbar = (Toolbar) findViewById(com.renranor.datalock_resources.R.id.toolbar);

            tv_title = (TextView) toolbar.findViewById(com.renranor.datalock_resources.R.id.tv_title);
            iv_plus = (ImageView) toolbar.findViewById(com.renranor.datalock_resources.R.id.iv_plus);
            rv_deviceList = (RecyclerView) findViewById(com.renranor.datalock_resources.R.id.rv_deviceList);
        }


        setControls();
    }

    private void setControls() {
        if (getIntent() != null) {
            String pushClass = getIntent().getStringExtra("isFrom");
            // The title and menu are set only for these three origins.
            if (pushClass.equals("ChangePassword") || pushClass.equals("Splash") || pushClass.equals("Login")) {
                tv_title.setText(getResources().getString(com.renranor.datalock_resources.R.string.Search_ManagedDevice_Title));
                toolbar.inflateMenu(com.renranor.datalock_resources.R.menu.menu);
            }
        }

        TextView txtInfo = (TextView) findViewById(com.renranor.datalock_resources.R.id.text);
        txtInfo.setText(getResources().getString(com.renranor.datalock_resources.R.string.info_Managed_Device));

        toolbar.setNavigationIcon(com.renranor.datalock_resources.R.drawable.ic_logout);
        toolbar.setNavigationContentDescription(com.renranor.datalock_resources.R.string.Logout_Title);
        // setListeners installs a listener that replaces this empty one with the logout
        // confirmation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        iv_plus.setVisibility(View.GONE);
        iv_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        mLeDevices = new CopyOnWriteArrayList<BluetoothDevice>();
        rv_deviceList.setLayoutManager(new LinearLayoutManager(this));
        // The stored device list is loaded into deviceList before the adapter is created.
        deviceList.addAll(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", 0));
        if (deviceList != null) {
            // Every stored device starts out disconnected, not found and without a completed
            // secure query. Each change is written back to preferences.
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).setLockStatus(com.renranor.datalock_resources.R.string.Status_Disconnected);
                deviceList.get(i).setStatusFound(false);
                deviceList.get(i).setSecureQueryPerformed(false);
                SharedPrefsUtils.setArraylistDevicePreference(getApplicationContext(), "DeviceList", deviceList);
            }
            // The list is rebuilt from what was just stored, so the adapter shows exactly the
            // persisted state.
            deviceList.clear();
            deviceList.addAll(SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList", 0));
            deviceAdapter = new DeviceRecyclerViewAdapter(DeviceScanActivity.this, deviceList) {
                @Override
                protected void onLockDevice(int pos) {
                    // Any swiped-open rows are closed before the lock command is sent.
                    deviceAdapter.closeAllItems();

                    // The counter returned here goes into the lock command as decimal text; for
                    // example, 7 is sent as "7".
                    int encryptionCounter = deviceList.get(pos).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));

                    mBluetoothLeService.secureLockDev(deviceList.get(pos).getDeviceAddress(), deviceList.get(pos).getComputeSessionKeyC(), "" + encryptionCounter);
                }

                @Override
                protected void deleteDevice(final int pos, final DeviceRecyclerViewAdapter.DeviceViewHolder holder) {
                    showAlertDeleteAllConfirmation(DeviceScanActivity.this, pos, holder);
                }
            };
            // Single mode lets only one row be swiped open at a time.
            deviceAdapter.setMode(Attributes.Mode.Single);

            rv_deviceList.setAdapter(deviceAdapter);
        }


    }

    private void setListeners() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == com.renranor.datalock_resources.R.id.menu_help) {
                    Intent showHelp = new Intent(mContext, HelpActivity.class);
                    startActivity(showHelp);
                }
                return true;
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowLogOutConfirmation();
            }
        });
    }

    /**
     * Asks for confirmation before removing a device. On confirm it disconnects, removes the
     * entry, persists the list and updates the rows.
     */
    private void showAlertDeleteAllConfirmation(final Context context, final int position, final DeviceRecyclerViewAdapter.DeviceViewHolder viewHolder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(com.renranor.datalock_resources.R.string.Logout_Title);

        builder.setMessage(com.renranor.datalock_resources.R.string.Alert_Logout_Message)
                .setCancelable(false)
                .setPositiveButton(com.renranor.datalock_resources.R.string.Alert_Confirm, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int buttonId) {
                        // An empty list skips the removal, and the dialog is still dismissed.
                        if (deviceList.size() > 0) {
                            // A failed disconnect is only logged, and the device is still removed.
                            try {
                                mBluetoothLeService.disconnect(deviceList.get(position).getDeviceAddress());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            viewHolder.tv_Encryption.setVisibility(View.GONE);
                            viewHolder.btn_connect.setText("");
                            // The entry is removed before the list is persisted, so the stored
                            // copy no longer contains it.
                            deviceList.remove(position);
                            SharedPrefsUtils.setArraylistDevicePreference(context, "DeviceList", deviceList);

                            // Refresh the adapter
                            deviceAdapter.notifyItemRemoved(position);
                            // Rows after the removed index shift up by one, so they are rebound to
                            // keep their positions current. For example, removing index 2 of 5
                            // rebinds the rows that are now at 2 and 3.
                            deviceAdapter.notifyItemRangeChanged(position, deviceAdapter.getItemCount());

                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int buttonId) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void broadcastStatusUpdate(final String address) {
        // Receivers must match this action string and extra key exactly.
        final Intent intent = new Intent("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling request 1 closes this screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {
                finish();
                return;
            }
        }

        // Request 101 must return an "Address" extra for a device the service already tracks.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                String address = extras.getString("Address");
                // The position comes from the service's lookup, not from this class's
                // getGattObjectPosition, and it is looked up again for every call below. The
                // returned address is stored as the device's UUID, and that UUID drives the
                // secure-state calls that follow.
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setUUID(address);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getCppUtils().initSecurestate(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getUUID());
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getCppUtils().setIdentity("*", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getUUID());
                AppLog.i("dbte composeSecureStart", deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getCppUtils().composeSecureStart(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getUUID()));

                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getCppUtils().printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).getUUID());
                // secureStart is sent only after the secure state has been initialized, the
                // identity set to "*" and the start message composed for this UUID.
                mBluetoothLeService.secureStart(address, "2a");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Malformed UTF-8 bytes become replacement characters. Invalid Base64 throws from decode,
     * which sits outside the try, so on this path only an encoding failure leaves the result
     * empty.
     */
    private String base64toString(String base64) {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        String text = "";
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Characteristics are grouped per service, in the order of gattServices. A null list returns
     * without changing any device.
     */
    private void saveGattServices(List<BluetoothGattService> gattServices, String address) {
        if (gattServices == null)
            return;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicData
                = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
            }
            gattCharacteristicData.add(charas);
        }
        // The characteristics are stored only when the service knows the address; -1 means it does
        // not.
        if (mBluetoothLeService.getGattObjectPosition(address, null) != -1)
            if (deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)) != null)
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setmGattCharacteristics(gattCharacteristicData);

    }

    /**
     * Returns the index of the first device whose address equals Address, using a case-sensitive
     * comparison, or -1 if there is none.
     */
    private int getGattObjectPosition(String Address) {
        int position = -1;
        for (int i = 0; i < deviceList.size(); i++) {
            DeviceData currentObject = deviceList.get(i);
            String compareAddress = currentObject.getDeviceAddress();
            if (compareAddress.equals(Address)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Same lookup as getGattObjectPosition, but by device name.
     */
    private int getGattObjectPositionByName(String Name) {
        int position = -1;
        for (int i = 0; i < deviceList.size(); i++) {
            DeviceData currentObject = deviceList.get(i);
            String compareName = currentObject.getDeviceName();
            if (compareName.equals(Name)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Blocks the calling thread. An interrupt ends the sleep early and is only logged.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable progress dialog and sends a GET login request with the username,
     * client code and security version as query parameters.
     */
    private void callLoginAPI(final String username, final String tokenVal) {
        String tag_string_req = WebServices.login_tag_req;
        progressDialog.setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        String url = Uri.parse(WebServices.LOGIN_URL).buildUpon()
                .appendQueryParameter("login", username)
                .appendQueryParameter("clientAppCode", WebServices.CLIENTCODE_MANAGED)
                .appendQueryParameter("security", WebServices.SECURITY_VERSION)
                .toString();
        AppLog.e("Response", url);
        VolleyRequest strReq = new VolleyRequest(0, url, new OnSuccessListener() {
            @Override
            public void onResponse(String response) {
                // The response is processed before the dialog is dismissed. A success resets the
                // shared error counter.
                processiStorageResponse(username, tokenVal, response);
                AppConstants.errorCounter = 0;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Retrying is left to AppConstants.handleError, which calls back here with the
                // same username and token.
                AppConstants.handleError(DeviceScanActivity.this, error, new OnErrorListener() {
                    @Override
                    public void onError() {
                        callLoginAPI(username, tokenVal);
                    }
                });
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The token travels in the Authorization header as a bearer token, not in the URL.
                headers.put("Authorization", "Bearer " + tokenVal);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Exchanges the stored access and refresh tokens for new ones, then logs in again with the new
     * access token.
     */
    private void callRefreshTokenAPI() {
        progressDialog.setMessage(getResources().getString(com.renranor.datalock_resources.R.string.Loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        String url;
        try {
            // Both stored tokens are decrypted before being put in the query. If either fails to
            // decrypt, the URL is left empty.
            url = Uri.parse(WebServices.REFRESH_TOKEN_URL).buildUpon()
                    .appendQueryParameter("accessToken", AppConstants.decryptString(Preferences.getString(mContext, "ACCESS_TOKEN")))
                    .appendQueryParameter("refreshToken", AppConstants.decryptString(Preferences.getString(mContext, "REFRESH_TOKEN")))
                    .toString();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            url = "";
        }
        VolleyRequest strReq = new VolleyRequest(0, url, new OnSuccessListener() {
            @Override
            public void onResponse(String response) {
                AppConstants.errorCounter = 0;
                XMLParser parser = new XMLParser();
                NodeList nodeList = parser.getDomElement(response).getElementsByTagName("TokenResult");
                String accessToken = "";
                String refreshToken = "";
                boolean isOk = false;
                // If several TokenResult elements are present, the last one wins. If there are
                // none, isOk stays false and the login-failed dialog is shown.
                for (int i = 0; i < nodeList.getLength(); i++) {
                    accessToken = parser.getValue((Element) nodeList.item(i), "AccessToken");
                    refreshToken = parser.getValue((Element) nodeList.item(i), "RefreshToken");
                    isOk = parser.getValue((Element) nodeList.item(i), "Ok").equalsIgnoreCase("true");
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (isOk) {
                    // The new tokens are stored encrypted. The login call then reads back and
                    // decrypts the stored access token rather than using the local value.
                    Preferences.setValue(mContext, "ACCESS_TOKEN", AppConstants.encryptString(accessToken));
                    Preferences.setValue(mContext, "REFRESH_TOKEN", AppConstants.encryptString(refreshToken));
                    try {
                        callLoginAPI(Preferences.getString(mContext, "STR_USERNAME"), AppConstants.decryptString(Preferences.getString(mContext, "ACCESS_TOKEN")));
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    }
                } else {
                    showLoginFailedDialog("Access Token Expired");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // As with login, any retry comes back through this method.
                AppConstants.handleError(DeviceScanActivity.this, error, new OnErrorListener() {
                    @Override
                    public void onError() {
                        callRefreshTokenAPI();
                    }
                });
            }
        });
        AppController.getInstance().addToRequestQueue(strReq);
    }
}
