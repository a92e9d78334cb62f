/*
 * Holds one drive's record in two layers. Non-transient fields are written by Gson when the list
 * is stored; transient fields hold session values, chunked replies, password and pin text and the
 * flags of the current connection, and they start at their declared defaults when the list is read
 * back. The encryption counter is not a field: it lives in preferences under a key built from the
 * drive address, so it survives restarts and needs deviceAddress set before it is used. Most other
 * members are plain accessors, and the lock state is one field exposed through two pairs of them.
 */
package com.renranor.datalock_resources.models;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.renranor.datalock_resources.utils.CppUtils;
import com.renranor.datalock_resources.utils.Preferences;

import java.util.ArrayList;

/**
 * One drive of the account: what the server says about it, its link and status, and the state of its secure
 * session. The list is stored with Gson; everything transient belongs to one connection and is never stored.
 */
public class DeviceData {

    // From the server and the drive (stored)
    private String deviceID = "";
    /**
     * These stored strings start empty rather than null, so a reloaded record missing a key still
     * reads as an empty string.
     */
    private String deviceName = "";
    private String UUID = "";
    private String serialNumber = "";
    /**
     * The Bluetooth address of the drive. It also forms the preference key of the encryption
     * counter, so changing it points the counter at a different stored value.
     */
    private String deviceAddress = "";
    private String firmwareVersion = "";
    private String packageDescription = "";
    /** String resource id of the row's status text. */
    private int lockStatus;
    private boolean statusFound;
    /**
     * ActionBroadcastReceiver reads this flag when a device-ID reply arrives to decide isGetFlag.
     * A drive not in the list always gets false there.
     */
    private boolean secureQueryPerformed;

    // Secure session
    private transient CppUtils cppUtils;
    /**
     * The session key strings belong to one connection. After a reload they are empty again, so a
     * new session has to fill them before they are used.
     */
    private transient String computeSessionKeyC = "";
    private transient String computeSessionKeyS = "";
    private transient int decryptionCounter;
    private transient String secureString = "";
    private transient String M2String = "";
    private transient String s = "";
    private transient String B = "";
    private transient String AM1 = "";
    /**
     * The getter returns this list itself, not a copy, so callers that add or remove entries
     * change this record directly. The setter replaces the reference.
     */
    private transient ArrayList<byte[]> AM1Chunk = new ArrayList<>();
    private transient int chunkCounter;
    /** Offset of the next read of a secure reply. */
    private transient int secureStartResponseCounter = 16;
    private transient boolean fromSecureFinish;
    /**
     * Starts as an empty outer list. The getter hands out the live list and the setter swaps the
     * whole reference.
     */
    private transient ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    /**
     * Null until something sets it, unlike the string fields, which start empty.
     */
    private transient byte[] lockStatusBytes;
    private transient String password = "";
    private transient String recoveryPin = "";
    private transient String selfDestructPin = "";

    // Drive status
    private transient boolean locked = true;
    private transient boolean blank;
    private transient boolean valid;
    private transient boolean readOnly;
    private transient boolean stepAway;
    private transient boolean inActivityAutoLocked;
    private transient boolean authenticationRequired;
    private transient int wrongPasswordCounter;
    private transient String autoLockTiming = "";
    private transient boolean rmEnforced;
    private transient boolean onePhone;
    /**
     * unlockValid and latestCommandExecutedProperly both start true. A drive counts as fine until
     * a reply clears them.
     */
    private transient boolean unlockValid = true;
    private transient boolean latestCommandExecutedProperly = true;

    // Progress of the connection and of pending operations
    private transient boolean operationCompleted = true;
    /**
     * This is a separate field from completeEncryptionProcess below. Setting one leaves the other
     * unchanged, and only this one has a getter.
     */
    private transient boolean encryptionProcessComplete;
    private transient boolean completeEncryptionProcess;
    private transient boolean encrypted;
    private transient boolean deviceIdFetched;
    private transient boolean showEncryptionLabel;
    private transient String encryptionLabelText = "";
    private transient boolean showSerialNumber;
    /**
     * Starts true, so admin authentication counts as required until something clears it.
     */
    private transient boolean adminAuthenticationRequire = true;
    private transient boolean adminUnlock;
    private transient boolean adminPassword;
    private transient boolean userPassword;
    private transient boolean provisionWithreset;
    private transient boolean unlockUsingBiometric;
    private transient boolean unlockUsingRememberPassword;
    private transient boolean mixpanelEntryAdded;
    private transient boolean shouldUpdateUnlockSuccess;
    private transient boolean apiAlreadyHit;
    private transient boolean recoveryPinSet;
    private transient boolean selfDestructPinSet;
    private transient boolean longPassword;
    private transient boolean unlockWithLongPassword;
    private transient boolean changePasswordLong;
    private transient boolean nameSetUsingAppendArgument;
    private transient boolean authenticateWithLongPassword;

    // The command counter of the secure session: one per drive, kept across restarts. The app name callers pass
    // does not split it.

    private String counterKey() {
        // Example: address 00:11:22:33:44:55 gives the key
        // INT_ENCRYPTION_COUNTER_00:11:22:33:44:55. Two records with the same address therefore
        // share one stored counter.
        return "INT_ENCRYPTION_COUNTER_" + deviceAddress;
    }

    public int getEncryptionCounter(Context context, String appName) {
        // Reads preferences on every call and keeps no cached copy. A value written through any
        // record with this address is seen at once.
        return Preferences.getInt(context, counterKey());
    }

    public void setEncryptionCounter(int counter, Context context, String appName) {
        // Writes straight to preferences. The latest write from any record with the same address
        // wins.
        Preferences.setValue(context, counterKey(), counter);
    }

    /** Advances the counter, stores it and returns the new value. */
    public synchronized int incrementEncryptionCounter(Context context, String appName) {
        // Read, add one and write all run under this object's lock, so concurrent calls on one
        // record cannot hand out the same number. Example: stored 5 becomes 6, and 6 is returned.
        int counter = getEncryptionCounter(context, appName) + 1;
        setEncryptionCounter(counter, context, appName);
        return counter;
    }

    public CppUtils getCppUtils() {
        // Built once and then reused for this object's life. Because the field is transient, a
        // reloaded record builds a new one here on first use.
        if (cppUtils == null) {
            cppUtils = new CppUtils();
        }
        return cppUtils;
    }

    /** Locked and unlocked are one state. */
    public boolean isDeviceLocked() { return locked; }
    public void setDeviceLocked(boolean locked) { this.locked = locked; }
    /**
     * isDeviceUnLocked is the negation of locked. setDeviceUnLocked(true) has the same effect as
     * setDeviceLocked(false).
     */
    public boolean isDeviceUnLocked() { return !locked; }
    public void setDeviceUnLocked(boolean unlocked) { this.locked = !unlocked; }

    /**
     * A null passed to these setters does not survive a store and reload. Gson leaves null fields
     * out by default, so the reloaded record keeps the declared empty string.
     */
    public String getDeviceID() { return deviceID; }
    public void setDeviceID(String deviceID) { this.deviceID = deviceID; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getUUID() { return UUID; }
    public void setUUID(String UUID) { this.UUID = UUID; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public String getDeviceAddress() { return deviceAddress; }
    public void setDeviceAddress(String deviceAddress) { this.deviceAddress = deviceAddress; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
    public String getPackageDescription() { return packageDescription; }
    public void setPackageDescription(String packageDescription) { this.packageDescription = packageDescription; }
    public int getLockStatus() { return lockStatus; }
    public void setLockStatus(int lockStatus) { this.lockStatus = lockStatus; }
    public boolean isStatusFound() { return statusFound; }
    public void setStatusFound(boolean statusFound) { this.statusFound = statusFound; }
    public boolean isSecureQueryPerformed() { return secureQueryPerformed; }
    public void setSecureQueryPerformed(boolean secureQueryPerformed) { this.secureQueryPerformed = secureQueryPerformed; }

    public String getComputeSessionKeyC() { return computeSessionKeyC; }
    public void setComputeSessionKeyC(String computeSessionKeyC) { this.computeSessionKeyC = computeSessionKeyC; }
    public String getComputeSessionKeyS() { return computeSessionKeyS; }
    public void setComputeSessionKeyS(String computeSessionKeyS) { this.computeSessionKeyS = computeSessionKeyS; }
    public void setDecryptionCounter(int decryptionCounter) { this.decryptionCounter = decryptionCounter; }
    public String getSecureString() { return secureString; }
    public void setSecureString(String secureString) { this.secureString = secureString; }
    public String getM2String() { return M2String; }
    public void setM2String(String M2String) { this.M2String = M2String; }
    public void setS(String s) { this.s = s; }
    public void setB(String B) { this.B = B; }
    public void setAM1(String AM1) { this.AM1 = AM1; }
    /**
     * Same live list as the field. Edits through this reference change the record without calling
     * setAM1Chunk.
     */
    public ArrayList<byte[]> getAM1Chunk() { return AM1Chunk; }
    public void setAM1Chunk(ArrayList<byte[]> AM1Chunk) { this.AM1Chunk = AM1Chunk; }
    public int getChunkCounter() { return chunkCounter; }
    public void setChunkCounter(int chunkCounter) { this.chunkCounter = chunkCounter; }
    public int getSecureStartResponseCounter() { return secureStartResponseCounter; }
    public void setSecureStartResponseCounter(int counter) { this.secureStartResponseCounter = counter; }
    public boolean isFromSecureFinish() { return fromSecureFinish; }
    public void setFromSecureFinish(boolean fromSecureFinish) { this.fromSecureFinish = fromSecureFinish; }
    /**
     * Returns the live nested list. Changes to inner lists are visible to every holder of this
     * record.
     */
    public ArrayList<ArrayList<BluetoothGattCharacteristic>> getmGattCharacteristics() { return mGattCharacteristics; }
    public void setmGattCharacteristics(ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics) { this.mGattCharacteristics = characteristics; }
    public byte[] getLockStatusBytes() { return lockStatusBytes; }
    public void setLockStatusBytes(byte[] lockStatusBytes) { this.lockStatusBytes = lockStatusBytes; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getRecoveryPin() { return recoveryPin; }
    public void setRecoveryPin(String recoveryPin) { this.recoveryPin = recoveryPin; }
    public String getSelfDestructPin() { return selfDestructPin; }
    public void setSelfDestructPin(String selfDestructPin) { this.selfDestructPin = selfDestructPin; }

    public boolean isBlank() { return blank; }
    public void setBlank(boolean blank) { this.blank = blank; }
    public boolean isValid() { return valid; }
    public void setIsValid(boolean valid) { this.valid = valid; }
    public boolean isReadOnly() { return readOnly; }
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    public boolean isStepAway() { return stepAway; }
    public void setStepAway(boolean stepAway) { this.stepAway = stepAway; }
    public boolean isInActivityAutoLocked() { return inActivityAutoLocked; }
    public void setInActivityAutoLocked(boolean autoLocked) { this.inActivityAutoLocked = autoLocked; }
    public boolean isAuthenticationRequired() { return authenticationRequired; }
    public void setAuthenticationRequired(boolean required) { this.authenticationRequired = required; }
    /**
     * A transient counter that starts at zero on every new or reloaded record, so it does not
     * persist across restarts.
     */
    public int getWrongPasswordCounter() { return wrongPasswordCounter; }
    public void setWrongPasswordCounter(int wrongPasswordCounter) { this.wrongPasswordCounter = wrongPasswordCounter; }
    public String getAutoLockTiming() { return autoLockTiming; }
    public void setAutoLockTiming(String autoLockTiming) { this.autoLockTiming = autoLockTiming; }
    public boolean isRmEnforced() { return rmEnforced; }
    public void setRmEnforced(boolean rmEnforced) { this.rmEnforced = rmEnforced; }
    /**
     * Reads onePhone, which starts false on every new or reloaded record.
     */
    public boolean is1Phone() { return onePhone; }
    public boolean isUnlockValid() { return unlockValid; }
    public void setUnlockValid(boolean unlockValid) { this.unlockValid = unlockValid; }
    public boolean isLatestCommandExecutedProperly() { return latestCommandExecutedProperly; }
    public void setLatestCommandExecutedProperly(boolean properly) { this.latestCommandExecutedProperly = properly; }

    /**
     * True when nothing is pending. The declared default is true, not false like most flags here.
     */
    public boolean isOperationCompleted() { return operationCompleted; }
    public void setOperationCompleted(boolean operationCompleted) { this.operationCompleted = operationCompleted; }
    /** The row is ready: its connection chain has ended. */
    public boolean isEncryptionProcessComplete() { return encryptionProcessComplete; }
    public void setEncryptionProcessComplete(boolean complete) { this.encryptionProcessComplete = complete; }
    public void setCompleteEncryptionProcess(boolean complete) { this.completeEncryptionProcess = complete; }
    public void setEncrypted(boolean encrypted) { this.encrypted = encrypted; }
    public void setDeviceIdFetched(boolean deviceIdFetched) { this.deviceIdFetched = deviceIdFetched; }
    public boolean isShowEncryptionLabel() { return showEncryptionLabel; }
    public void setShowEncryptionLabel(boolean show) { this.showEncryptionLabel = show; }
    public String getEncryptionLabelText() { return encryptionLabelText; }
    public void setEncryptionLabelText(String text) { this.encryptionLabelText = text; }
    public boolean isShowSerialNumber() { return showSerialNumber; }
    public void setShowSerialNumber(boolean showSerialNumber) { this.showSerialNumber = showSerialNumber; }
    public boolean isAdminAuthenticationRequire() { return adminAuthenticationRequire; }
    public void setAdminAuthenticationRequire(boolean require) { this.adminAuthenticationRequire = require; }
    public boolean isAdminUnlock() { return adminUnlock; }
    public void setAdminUnlock(boolean adminUnlock) { this.adminUnlock = adminUnlock; }
    public boolean isAdminPassword() { return adminPassword; }
    public void setAdminPassword(boolean adminPassword) { this.adminPassword = adminPassword; }
    public boolean isUserPassword() { return userPassword; }
    public void setUserPassword(boolean userPassword) { this.userPassword = userPassword; }
    public boolean isProvisionWithreset() { return provisionWithreset; }
    public void setProvisionWithreset(boolean provisionWithreset) { this.provisionWithreset = provisionWithreset; }
    public boolean isUnlockUsingBiometric() { return unlockUsingBiometric; }
    public void setUnlockUsingBiometric(boolean biometric) { this.unlockUsingBiometric = biometric; }
    public boolean isUnlockUsingRememberPassword() { return unlockUsingRememberPassword; }
    public void setUnlockUsingRememberPassword(boolean remembered) { this.unlockUsingRememberPassword = remembered; }
    public void setMixpanelEntryAdded(boolean added) { this.mixpanelEntryAdded = added; }
    public void setShouldUpdateUnlockSuccess(boolean update) { this.shouldUpdateUnlockSuccess = update; }
    public void setApiAlreadyHit(boolean hit) { this.apiAlreadyHit = hit; }
    public void setRecoveryPinSet(boolean set) { this.recoveryPinSet = set; }
    public void setSelfDestructPinSet(boolean set) { this.selfDestructPinSet = set; }

    public boolean isLongPassword() { return longPassword; }
    public void setLongPassword(boolean longPassword) { this.longPassword = longPassword; }
    public boolean isUnlockWithLongPassword() { return unlockWithLongPassword; }
    public void setUnlockWithLongPassword(boolean value) { this.unlockWithLongPassword = value; }
    public boolean isChangePasswordLong() { return changePasswordLong; }
    public void setChangePasswordLong(boolean changePasswordLong) { this.changePasswordLong = changePasswordLong; }
    public boolean isNameSetUsingAppendArgument() { return nameSetUsingAppendArgument; }
    public void setNameSetUsingAppendArgument(boolean value) { this.nameSetUsingAppendArgument = value; }
    public boolean isAuthenticateWithLongPassword() { return authenticateWithLongPassword; }
    public void setAuthenticateWithLongPassword(boolean value) { this.authenticateWithLongPassword = value; }
}
