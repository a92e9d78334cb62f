package com.renranor.datalock_resources.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renranor.datalock_resources.models.DeviceData;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the account's drive list as JSON (Gson) in SharedPreferences. Session state of a drive is transient in
 * {@link DeviceData} and so never stored.
 */
public class SharedPrefsUtils {

    private static final String FILE = "DataLockDevices";

    public static void setArraylistDevicePreference(Context context, String key, List<DeviceData> devices) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putString(key, new Gson().toJson(devices, new TypeToken<List<DeviceData>>() {}.getType())).apply();
    }

    /** The stored list; empty when none was stored. mode is the SharedPreferences mode. */
    public static ArrayList<DeviceData> getArraylistDevicePreference(Context context, String key, int mode) {
        String json = context.getSharedPreferences(FILE, mode).getString(key, null);
        ArrayList<DeviceData> devices = json == null ? null
                : new Gson().<ArrayList<DeviceData>>fromJson(json, new TypeToken<ArrayList<DeviceData>>() {}.getType());
        return devices == null ? new ArrayList<DeviceData>() : devices;
    }
}
