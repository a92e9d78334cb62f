package com.renranor.datalock_resources.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

/**
 * The app's key-value store (one SharedPreferences file).
 */
public class Preferences {

    private static final String FILE = "DataLockPreferences";

    /** Prefixes of the values taken from the drive-status answers; DeleteAllServerValues removes them. */
    private static final String[] SERVER_KEYS = {"BOOL_ADMIN_UNLOCK_REQUIRED_", "BOOL_GENERATE_RECOVERY_PIN_",
            "BOOL_GENERATE_SELF_DESTRUCT_PIN", "BOOL_DRIVE_RESET_REQUIRED_", "BOOL_Is_Delete_User_Data_",
            "BOOL_OFFLINE_MODE_", "STR_DRIVE_ADMIN_PASSWORD_", "STR_DRIVE_USER_PASSWORD_",
            "BOOL_GENERATE_ADMIN_PASSWORD", "BOOL_IS_SERVER_CALLED_ON_DISCOVERED_", "OFFLINE_UNLOCK_COUNTER"};

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The stored text, "" when there is none. */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void setValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setValue(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setValue(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void clearItem(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    /**
     * Stores a drive's status answer under the keys the screens read. allowUnlock is acted on by the caller at once
     * and read back by no one, so it is not stored. The offline mode is read back without the drive's address.
     */
    public static void setServerValues(Context context, String mac, boolean adminUnlockRequired,
                                       boolean generateRecoveryPin, boolean generateSelfDestructPin,
                                       boolean allowUnlock, boolean driveResetRequired, boolean isDeleteUserData,
                                       boolean offlineMode, String driveAdminPassword, String driveUserPassword) {
        prefs(context).edit()
                .putBoolean("BOOL_ADMIN_UNLOCK_REQUIRED_" + mac, adminUnlockRequired)
                .putBoolean("BOOL_GENERATE_RECOVERY_PIN_" + mac, generateRecoveryPin)
                .putBoolean("BOOL_GENERATE_SELF_DESTRUCT_PIN" + mac, generateSelfDestructPin)
                .putBoolean("BOOL_DRIVE_RESET_REQUIRED_" + mac, driveResetRequired)
                .putBoolean("BOOL_Is_Delete_User_Data_" + mac, isDeleteUserData)
                .putBoolean("BOOL_OFFLINE_MODE_", offlineMode)
                .putString("STR_DRIVE_ADMIN_PASSWORD_" + mac, driveAdminPassword)
                .putString("STR_DRIVE_USER_PASSWORD_" + mac, driveUserPassword)
                .apply();
    }

    /** Forgets every value taken from the drive-status answers, for all drives. */
    public static void DeleteAllServerValues(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : prefs(context).getAll().keySet()) {
            for (String prefix : SERVER_KEYS) {
                if (key.startsWith(prefix)) {
                    editor.remove(key);
                }
            }
        }
        editor.apply();
    }

    public static void setPhoneLocation(Context context, double latitude, double longitude) {
        prefs(context).edit().putString("STR_PHONE_LATITUDE", String.valueOf(latitude))
                .putString("STR_PHONE_LONGITUDE", String.valueOf(longitude)).apply();
    }

    /** The last stored phone location; 0,0 when none was stored. */
    public static LatLng getPhoneLocation(Context context) {
        String latitude = getString(context, "STR_PHONE_LATITUDE");
        String longitude = getString(context, "STR_PHONE_LONGITUDE");
        if (latitude.isEmpty() || longitude.isEmpty()) {
            return new LatLng(0, 0);
        }
        return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
    }
}
