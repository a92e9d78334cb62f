/*
 * Keeps each drive's flags, texts and inactivity timeout in one private SharedPreferences file,
 * and scopes every key by prefixing the drive's address, or "APP" when the address is null. Each
 * getter returns the stored value or a default of false, "" or 0, and each setter writes a single
 * key with apply(). The paired flags keep a setting apart from whether it is prohibited; each pair
 * is two separate keys, and no setter here reads the other one. The admin password alone is read
 * through the Preferences helper under its own key, not from this file.
 */
package com.renranor.datalock_resources.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings and prohibitions of one drive, kept in SharedPreferences under the drive's address; the instance for a
 * null address holds the app-wide values (the username).
 */
public class SettingsDataManager {

    /**
     * The application context lets an instance outlive the Activity that passed it in without
     * keeping that Activity alive.
     */
    private final Context context;
    private final String address;
    /**
     * Every instance opens the same file, so equal addresses map to the same keys.
     */
    private final SharedPreferences prefs;

    private SettingsDataManager(Context context, String address) {
        this.context = context.getApplicationContext();
        this.address = address;
        prefs = this.context.getSharedPreferences("SettingsDataManager", Context.MODE_PRIVATE);
    }

    /** The settings of the drive with this address; all instances of one address share their values. */
    public static SettingsDataManager getInstance(Context context, String address) {
        // A new object on every call still sees earlier writes, because the platform caches the
        // SharedPreferences object for a file name.
        return new SettingsDataManager(context, address);
    }

    /**
     * Example: address "00:11:22:33:44:01" and name "ReadOnly" give "00:11:22:33:44:01_ReadOnly";
     * a null address gives "APP_ReadOnly".
     */
    private String key(String name) {
        return (address == null ? "APP" : address) + "_" + name;
    }

    private boolean get(String name) {
        // A flag that was never written reads as false, so a new drive starts with every setting
        // and prohibition off.
        return prefs.getBoolean(key(name), false);
    }

    private void set(String name, boolean value) {
        // apply() updates the in-memory map at once and writes to disk later, so a get right after
        // a set already sees the new value.
        prefs.edit().putBoolean(key(name), value).apply();
    }

    private String getText(String name) {
        // Missing text reads as "", so an unset value and an empty one cannot be told apart.
        return prefs.getString(key(name), "");
    }

    private void setText(String name, String value) {
        prefs.edit().putString(key(name), value).apply();
    }

    public String getUsername() { return getText("Username"); }
    public void setUsername(String username) { setText("Username", username); }

    public String getDevicePassword() { return getText("DevicePassword"); }
    public void setDevicePassword(String password) { setText("DevicePassword", password); }

    /** The drive's admin password, as the server's drive-status answer gave it. */
    public String getAdminPassword() { return Preferences.getString(context, "STR_DRIVE_ADMIN_PASSWORD_" + address); }

    public void setDeviceId(String deviceId) { setText("DeviceId", deviceId); }

    public void setDeviceSerialNumber(String serialNumber) { setText("DeviceSerialNumber", serialNumber); }

    public boolean getReadOnly() { return get("ReadOnly"); }
    public void setReadOnly(boolean value) { set("ReadOnly", value); }
    public boolean isReadOnlyProhibited() { return get("ReadOnlyProhibited"); }
    public void setReadOnlyProhibited(boolean value) { set("ReadOnlyProhibited", value); }

    public boolean getRememberPassword() { return get("RememberPassword"); }
    public void setRememberPassword(boolean value) { set("RememberPassword", value); }
    public boolean isRememberPasswordProhibited() { return get("RememberPasswordProhibited"); }
    public void setRememberPasswordProhibited(boolean value) { set("RememberPasswordProhibited", value); }

    public boolean getStepAwayAutoLock() { return get("StepAwayAutoLock"); }
    public void setStepAwayAutoLock(boolean value) { set("StepAwayAutoLock", value); }
    public boolean getStepAwayAutoLockProhibited() { return get("StepAwayAutoLockProhibited"); }
    public void setStepAwayAutoLockProhibited(boolean value) { set("StepAwayAutoLockProhibited", value); }

    public boolean getTouchIDProhibited() { return get("TouchIDProhibited"); }
    public void setTouchIDProhibited(boolean value) { set("TouchIDProhibited", value); }

    public boolean getLockOverride() { return get("LockOverride"); }
    public void setLockOverride(boolean value) { set("LockOverride", value); }
    public boolean isLockOverrideProhibited() { return get("LockOverrideProhibited"); }
    public void setLockOverrideProhibited(boolean value) { set("LockOverrideProhibited", value); }

    public boolean isInactivityAutolockProhibited() { return get("InactivityAutolockProhibited"); }
    public void setInactivityAutolockProhibited(boolean value) { set("InactivityAutolockProhibited", value); }
    public void setNeedToSetInactivityTimeout(boolean value) { set("NeedToSetInactivityTimeout", value); }
    /**
     * Reads 0 when no timeout was ever stored.
     */
    public int getInActivityTimeout() { return prefs.getInt(key("InActivityTimeout"), 0); }
    public void setInActivityTimeout(int minutes) { prefs.edit().putInt(key("InActivityTimeout"), minutes).apply(); }
    /**
     * Any positive minute count means on; 0 and negative values mean off, so storing 0 switches it
     * off.
     */
    public boolean isInActivityTimeoutTurnedOn() { return getInActivityTimeout() > 0; }

    /** Whether a user password may be created on the drive (it has none yet); set from the drive's status. */
    public boolean isCreatePasswordAllowed() { return get("CreatePasswordAllowed"); }
    public void setCreatePasswordAllowed(boolean value) { set("CreatePasswordAllowed", value); }
}
