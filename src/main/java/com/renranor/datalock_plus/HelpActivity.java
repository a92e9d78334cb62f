/*
 * Shows an options screen with the version, a support link, a privacy-policy link and a
 * change-password entry. onCreate only binds BluetoothScanQueueService. The views and listeners
 * are set up in onServiceConnected, once the binder gives access to the device list, so the screen
 * has no handlers until the bind completes. The Mac extra read there is compared with broadcast
 * address extras. A disconnect for that address, a status update showing its device locked, or
 * either close broadcast finishes the activity. The receiver is registered in onStart, and
 * onDestroy unregisters it and unbinds the service.
 */
package com.renranor.datalock_plus;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;

import java.util.concurrent.CopyOnWriteArrayList;

public class HelpActivity extends AppCompatActivity {

    private static final String TAG = "com.renranor.datalock_plus.HelpActivity";
    private String Mac;
    /**
     * Taken from the service on connect. The status branch of the receiver indexes it with the
     * position the service returns for Mac.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    Context mContext = this;
    private BluetoothScanQueueService mBluetoothLeService;
    LinearLayout ll_changePassword;
    LinearLayout ll_PrivacyPolicies;
    TextView privacyPoliciesUrl;
    LinearLayout ll_Website;
    private Toolbar toolbar;
    private TextView tv_title;
    private TextView tv_versionValue;
    private TextView tv_webURL;
    private View v_changePassword;

    /**
     * Service Connection for Connect to Bluetooth Service
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AppLog.i(TAG, "onServiceConnected: .......................");
            // The binder is cast to BluetoothQueueServiceLocalBinder, and the service it returns
            // is kept for the receiver's position lookups.
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) iBinder)
                    .getService();

            deviceList = mBluetoothLeService.getDeviceList();

            try {
                // getStringExtra returns null when the extra is absent, so Mac can be null here;
                // the catch assigns "" only if the call throws.
                Mac = getIntent().getStringExtra("Mac");
            } catch (Exception e) {
                Mac = "";
            }

            // The views are looked up and the listeners attached only here, after the service
            // connects, rather than in onCreate.
            setComponents();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only logs. mBluetoothLeService and deviceList keep their last values.
            AppLog.i(TAG, "onServiceDisconnected: ");
        }

    };

    /**
     * Receiver that closes this screen on disconnect, lock or close requests
     */
    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                try {
                    String deviceMac = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");

                    // If the broadcast has no address, deviceMac is null and equals throws; the
                    // catch then finishes the screen, so an address-less disconnect also closes
                    // it.
                    if (deviceMac.equals(Mac)) {
                        finish();
                    }

                } catch (Exception e) {
                    finish();
                }

            } else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                try {
                    String deviceMac = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");

                    if (deviceMac.equals(Mac)) {
                        // The position comes from the service and is used to index deviceList; the
                        // screen closes only if that device reports being locked. Any exception,
                        // such as a missing address or the service not yet being connected, is
                        // logged and the screen stays open.
                        int devicePosition = mBluetoothLeService.getGattObjectPosition(Mac, null);
                        DeviceData deviceData = deviceList.get(devicePosition);

                        if (deviceData.isDeviceLocked()) {
                            finish();
                        }
                    }

                } catch (Exception e) {
                    AppLog.e("Exception Raised", e.toString());
                }

            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action)
                    || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {

                // Either close action ends the screen, whatever the Mac value.
                finish();

            }
        }
    };

    /**
     * Registers the four actions that mUIUpdateReceiver branches on; an action missing here never
     * reaches the receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(com.renranor.datalock_resources.R.layout.dialog_help);
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The binding lasts until
        // unbindService in onDestroy.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private void setComponents() {
        toolbar = (Toolbar) findViewById(com.renranor.datalock_resources.R.id.toolbar);
        tv_title = (TextView) toolbar.findViewById(com.renranor.datalock_resources.R.id.tv_title);
        tv_versionValue = (TextView) findViewById(com.renranor.datalock_resources.R.id.tv_versionValue);
        tv_webURL = (TextView) findViewById(com.renranor.datalock_resources.R.id.tv_webURL);
        ll_Website = (LinearLayout) findViewById(com.renranor.datalock_resources.R.id.ll_Website);
        v_changePassword = findViewById(com.renranor.datalock_resources.R.id.v_changePassword);
        ll_changePassword = (LinearLayout) findViewById(com.renranor.datalock_resources.R.id.ll_changePassword);
        ll_PrivacyPolicies = (LinearLayout) findViewById(com.renranor.datalock_resources.R.id.ll_privacy_policies);
        privacyPoliciesUrl = (TextView) findViewById(com.renranor.datalock_resources.R.id.tv_privacy_policies_url);

        // Clears the toolbar's padding so its content is not inset.
        toolbar.setPadding(0, 0, 0, 0);

        setControls();
    }

    private void setControls() {
        tv_title.setText(com.renranor.datalock_resources.R.string.Options_title);

        toolbar.inflateMenu(com.renranor.datalock_resources.R.menu.menu_help);

        //Version Name
        tv_versionValue.setText("21.15");
        // The privacy click handler parses this displayed text, so the link shown is the link that
        // gets opened.
        privacyPoliciesUrl.setText(getString(com.renranor.datalock_resources.R.string.privacy_policies_url_plus));

    }

    private void setListeners() {

        ll_Website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(getString(com.renranor.datalock_resources.R.string.support_url)));
                // resolveActivity returns null when no app can handle the view intent; a toast is
                // shown instead, because startActivity would throw in that case.
                if (myIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(myIntent);
                } else {
                    Toast.makeText(mContext, com.renranor.datalock_resources.R.string.browser_not_present, Toast.LENGTH_LONG).show();
                }
            }
        });

        ll_PrivacyPolicies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read back from the displayed text and trimmed before parsing.
                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(privacyPoliciesUrl.getText().toString().trim()));
                if (myIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(myIntent);
                } else {
                    Toast.makeText(mContext, com.renranor.datalock_resources.R.string.browser_not_present, Toast.LENGTH_LONG).show();
                }
            }
        });

        ll_changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The extra is set to false. Finishing Help right after starting the password
                // screen means going back from that screen skips Help.
                Intent intent = new Intent(mContext, ChangeUserPasswordActivity.class);
                intent.putExtra("is_password_reset_going_on", false);
                startActivity(intent);

                finish();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == com.renranor.datalock_resources.R.id.menu_close) {
                    // The close item behaves like the back key; every other item is still reported
                    // as handled.
                    onBackPressed();
                }

                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppConstants.registerAppBroadcast(HelpActivity.this, mUIUpdateReceiver,
                makeGattUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both calls share one try block, so if unregisterReceiver throws, unbindService is
        // skipped and the stack trace is printed.
        try {
            unregisterReceiver(mUIUpdateReceiver);
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Adds nothing beyond the default back behaviour; the close menu item routes here.
        super.onBackPressed();
    }
}
