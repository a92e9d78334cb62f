/*
 * Launch screen that, after three seconds, opens either the login screen or the device scan
 * screen. onCreate clears a stored password, sets isLoginRequire from whether an access token is
 * stored, starts the timer and broadcasts a close request to other apps. An SSO callback URI can
 * then store tokens and clear the login flag before the timer fires. onStart requests one location
 * fix, tracks an "Open App" event and registers for close requests from other apps.
 */
package com.renranor.datalock_plus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.appcompat.app.AppCompatActivity;

import com.renranor.datalock_plus.utils.SingleShotLocationProvider;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.webservices.WebServices;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class SplashActivity extends AppCompatActivity {
    MixpanelAPI mixpanel;
    Context mContext = this;
    private boolean isLoginRequire = true;

//    -------------------*Activity Life-Cycle Methods Start*-----------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher start on top of an existing task just returns to that task
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // Returning here skips the layout, the timer and the close broadcast, so a second
            // launcher tap does not restart the flow.
            finish();
            return;
        }
        setContentView(R.layout.activity_splash_plus);
        Preferences.clearItem(SplashActivity.this, "STR_PASSWORD");

        // Runs before the SSO check below, so tokens taken from a callback override this result.
        login();
        startDevScan.start();
        // This sends only the plus action, which this activity's own filter does not list, so it
        // does not close itself; InactivityAutoLockActivity finishes on it if registered.
        closeOtherApps();

        //Custom Urls
        if (Preferences.getBoolean(mContext, "FROM_CUSTOM_URL")) {
            WebServices.setUrls(Preferences.getString(mContext, "CUSTOM_BASE_DOMAIN_URL"),
                    Preferences.getString(mContext, "CUSTOM_BASE_DOMAIN_URL_SSO"));
        }

        // tokens are taken only as the answer to a login this app opened
        if (getIntent() != null && getIntent().getData() != null && getIntent().getData().getQuery() != null
                && Preferences.getBoolean(mContext, "SSO_PENDING")) {
            // The flag is cleared at once, so a later start carrying the same query string is not
            // taken as a login answer.
            Preferences.setValue(mContext, "SSO_PENDING", false);
            AppLog.e("MESSAGE", getIntent().getData().getQueryParameter("dl.message"));
            Preferences.setValue(mContext, "FROM_LOGIN", true);
            Preferences.setValue(mContext, "ACCESS_TOKEN", AppConstants.encryptString(getIntent().getData().getQueryParameter("dl.access.token")));

            Preferences.setValue(mContext, "REFRESH_TOKEN", AppConstants.encryptString(getIntent().getData().getQueryParameter("dl.refresh.token")));

            isLoginRequire = false;
        }

    }

    private void login() {
        // With no stored access token a login is required; any stored token counts as logged in.
        if (Preferences.getString(mContext, "ACCESS_TOKEN").equals("")) {
            isLoginRequire = true;
        } else {
            isLoginRequire = false;
        }
    }


    @Override
    protected void onDestroy() {
        // Flushed only if onStart created the instance.
        if (mixpanel != null) {
            mixpanel.flush();
        }
        super.onDestroy();
        try {
            unregisterReceiver(mUIUpdateReceiver);
        } catch (Exception e) {
        }

        // Cancelling stops the timer from opening another screen after this activity is gone.
        startDevScan.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart and stores the fix in preferences for later use.
        SingleShotLocationProvider.requestSingleUpdate(mContext,
                new SingleShotLocationProvider.LocationCallback() {
                    @Override
                    public void onNewLocationAvailable(Location location) {
                        AppLog.e("location.toString()", location.getLongitude() + "," + location.getLatitude());
                        Preferences.setPhoneLocation(mContext, location.getLatitude(), location.getLongitude());

                    }
                });
        mixpanel = MixpanelAPI.getInstance(getApplicationContext(), getResources().getString(R.string.mixpanel_app_id_plus), false);
        mixpanel.track("Open App");
        AppConstants.registerAppBroadcast(SplashActivity.this, mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }
//    -------------------*Activity Life-Cycle Methods End*-----------------------------


//    -------------------*Timer methods Start*-----------------------------

    CountDownTimer startDevScan = new CountDownTimer(3000, 3000) {

        // The interval equals the total time, so ticks do nothing and only onFinish acts.
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            if (isLoginRequire) {
                isLoginRequire = false;
                // Stored server values are deleted before the login screen opens, so it starts
                // with none of them.
                Preferences.DeleteAllServerValues(mContext);
                Intent intent = new Intent(mContext, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {

                Intent intent = new Intent(mContext, DeviceScanActivity.class);
                intent.putExtra("isFrom", "Splash");
                startActivity(intent);
                finish();
            }
        }
    };
    //    -------------------*Timer methods End*-----------------------------


//    -------------------*Broadcast Receiver Methods start*-----------------------------

    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) ||
                    "com.renranor.datalock_bt.ACTION_CLOSEOTHERAPPS".equals(action)) {
                finish();
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        mIntentFilter.addAction("com.renranor.datalock_bt.ACTION_CLOSEOTHERAPPS");
        return mIntentFilter;
    }
//    -------------------*Broadcast Receiver Methods End*-----------------------------


//    -------------------*Useful Methods Start*-----------------------------

    private void closeOtherApps() {
        // Broadcast to any receiver registered for this action.
        Intent intent = new Intent("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        sendBroadcast(intent);
    }

//    -------------------*Useful Methods End*-----------------------------

}
