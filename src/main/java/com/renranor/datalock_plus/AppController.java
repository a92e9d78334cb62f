/*
 * Keeps a static handle to the running application and one request queue that every caller shares.
 * onCreate stores the instance and sets up the web-service settings, so getInstance returns null
 * only before the application is created. Requests reach the queue through addToRequestQueue,
 * which tags each one.
 */
package com.renranor.datalock_plus;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renranor.datalock_resources.webservices.WebServices;

/**
 * The application: holds the one Volley request queue and sets up the web-service addresses.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();
    /** Client code the app sends with its operation reports. */
    public static final String APP_CODE = WebServices.CLIENTCODE_MANAGED;

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        WebServices.init(this);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public synchronized RequestQueue getRequestQueue() {
        // The queue is built on first use from the application context, so it outlives any one
        // screen. The method is synchronized so two threads cannot build two queues.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        addToRequestQueue(request, TAG);
    }
}
