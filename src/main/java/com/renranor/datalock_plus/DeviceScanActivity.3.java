package com.renranor.datalock_plus;

import android.content.Context;
import androidx.core.app.ActivityCompat;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.webservices.WebServices;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles the command responses from BluetoothScanQueueService for each connected device. In every
 * handler, byte 1 of the response is the status code and 0 means success.
 */
public class DeviceScanActivity extends DataLockApplication implements ActivityCompat.OnRequestPermissionsResultCallback {

    /********************************************************************************************************
     ********************************************** General Variables *************************************
     ********************************************************************************************************/

    public Context mContext = this;
    //Services
    private BluetoothScanQueueService mBluetoothLeService;
    /**
     * This field is only a scratch copy. Per-device progress lives in DeviceData and is reloaded
     * before each use, so several devices can be mid-transfer at once.
     */
    int chunkCounter = 0;

    /**
     * Indexed by the position getGattObjectPosition returns for an address, so the order of this
     * list must match the service's device order.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    /********************************************************************************************************
     ********************************************** General Variables *************************************
     ********************************************************************************************************/

    /********************************************************************************************************
     ********************************** General Interface Implementation Method ***************************
     ********************************************************************************************************/

    @Override
    public boolean commandStatusNooperation(String Address, byte[] statusNoOperation) {
        // Byte 1 carries the status, and 0 means success. Only on success does the chain go on to
        // the firmware version request.
        if (statusNoOperation[1] == 0x00) {
            mBluetoothLeService.getFirmwareVersion(Address);
        }
        return false;
    }

    @Override
    public boolean commandAppendArgument(String Address, byte[] craeteRespone) {

        if (craeteRespone[1] == (byte) 0x00) {
            // This position is looked up once and reused for every step in this branch.
            int index = mBluetoothLeService.getGattObjectPosition(Address, null);
            AppLog.i("Response", "commandAppendArgument SUCCESS   " + deviceList.get(index).getAM1Chunk().size());
            chunkCounter = deviceList.get(index).getChunkCounter();
            // The last chunk is never appended; it travels with the closing command instead. With
            // 4 chunks, chunkLength is 3, so chunks 0, 1 and 2 are appended, one per success
            // response, and chunk 3 goes out in the finishing call below.
            int chunkLength = deviceList.get(index).getAM1Chunk().size() - 1;
            if (chunkCounter < chunkLength) {
                // For any long-password or name transfer, each chunk goes out with a fresh
                // encryption counter. The counter is incremented before the send, so every chunk
                // uses a new value.
                if (deviceList.get(index).isLongPassword() || deviceList.get(index).isUnlockWithLongPassword() || deviceList.get(index).isNameSetUsingAppendArgument() || deviceList.get(index).isChangePasswordLong() || deviceList.get(index).isAuthenticateWithLongPassword()) {
                    int encryptionCounter = deviceList.get(index).incrementEncryptionCounter(mContext, getString(com.renranor.datalock_resources.R.string.app_name_plus));
                    mBluetoothLeService.secureAppendArgument(Address, (byte[]) deviceList.get(index).getAM1Chunk().get(chunkCounter), chunkCounter, encryptionCounter);
                } else {
                    mBluetoothLeService.appendArgument(Address, (byte[]) deviceList.get(index).getAM1Chunk().get(chunkCounter), chunkCounter);
                }
                // The counter moves on only after the send and is stored back, so the next success
                // response picks the following chunk.
                chunkCounter++;
                deviceList.get(index).setChunkCounter(chunkCounter);

            } else {
                // No long-operation flag is set, so this is a plain transfer and the last chunk
                // closes it through SecureFinish.
                if (!deviceList.get(index).isChangePasswordLong() && !deviceList.get(index).isNameSetUsingAppendArgument() && !deviceList.get(index).isLongPassword() && !deviceList.get(index).isUnlockWithLongPassword() && !deviceList.get(index).isAuthenticateWithLongPassword()) {

                    mBluetoothLeService.SecureFinish(Address, (byte[]) deviceList.get(index).getAM1Chunk().get(chunkCounter));
                    // The counter goes back to 0 so the next chunked operation for this device
                    // starts at its first chunk.
                    chunkCounter = 0;
                    deviceList.get(index).setChunkCounter(chunkCounter);

                } else if (deviceList.get(index).isNameSetUsingAppendArgument()) {
                    // The flag is cleared before sending so the next chunked transfer for this
                    // device does not reuse it. Only the first set flag in this chain is handled;
                    // any others stay set.
                    deviceList.get(index).setNameSetUsingAppendArgument(false);
                    int encryptionCounter = deviceList.get(index).incrementEncryptionCounter(mContext, getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    mBluetoothLeService.secureChangeName(Address, AppConstants.hexToString(AppConstants.bytesToHex((byte[]) deviceList.get(index).getAM1Chunk().get(chunkCounter))), deviceList.get(index).getComputeSessionKeyC(), String.valueOf(encryptionCounter), false);
                    chunkCounter = 0;
                    deviceList.get(index).setChunkCounter(chunkCounter);
                } else if (deviceList.get(index).isLongPassword()) {
                    deviceList.get(index).setLongPassword(false);
                    int encryptionCounter = deviceList.get(index).incrementEncryptionCounter(mContext, getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    mBluetoothLeService.secureCreatePassword(Address, deviceList.get(index).getDeviceID(), AppConstants.hexToString(AppConstants.bytesToHex((byte[]) deviceList.get(index).getAM1Chunk().get(chunkCounter))), deviceList.get(index).getComputeSessionKeyC(), String.valueOf(encryptionCounter), true, false, false);
                    chunkCounter = 0;
                    deviceList.get(index).setChunkCounter(chunkCounter);
                } else if (deviceList.get(index).isUnlockWithLongPassword()) {
                    deviceList.get(index).setUnlockWithLongPassword(false);
                    int encryptionCounter = deviceList.get(index).incrementEncryptionCounter(mContext, getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    boolean isChangePasswordInProgress = false;
                    // A change is treated as in progress when the change-password screen exists,
                    // or when the unlock screen exists and is not yet unlocked.
                    if (ChangePasswordActivity.getInstance() != null || (UnlockActivity.getInstance() != null && !UnlockActivity.getInstance().isUnlock)) {
                        isChangePasswordInProgress = true;
                    }
                    mBluetoothLeService.secureUnlock(Address, deviceList.get(index).getComputeSessionKeyC(), String.valueOf(encryptionCounter), AppConstants.hexToString(AppConstants.bytesToHex((byte[]) deviceList.get(index).getAM1Chunk().get(chunkCounter))), true, isChangePasswordInProgress);
                    chunkCounter = 0;
                    deviceList.get(index).setChunkCounter(chunkCounter);
                } else if (deviceList.get(index).isChangePasswordLong()) {
                    deviceList.get(index).setChangePasswordLong(false);
                    int encryptionCounter = deviceList.get(index).incrementEncryptionCounter(mContext, getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    // This differs from the long-password branch only in the last argument, which
                    // is true here and false there.
                    mBluetoothLeService.secureCreatePassword(Address, deviceList.get(index).getDeviceID(), AppConstants.hexToString(AppConstants.bytesToHex((byte[]) deviceList.get(index).getAM1Chunk().get(chunkCounter))), deviceList.get(index).getComputeSessionKeyC(), String.valueOf(encryptionCounter), true, false, true);
                    chunkCounter = 0;
                    deviceList.get(index).setChunkCounter(chunkCounter);
                } else if (deviceList.get(index).isAuthenticateWithLongPassword()) {
                    deviceList.get(index).setAuthenticateWithLongPassword(false);
                    int encryptionCounter = deviceList.get(index).incrementEncryptionCounter(mContext, getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    mBluetoothLeService.secureAuthenticate(Address, deviceList.get(index).getComputeSessionKeyC(), String.valueOf(encryptionCounter), AppConstants.hexToString(AppConstants.bytesToHex((byte[]) deviceList.get(index).getAM1Chunk().get(chunkCounter))), true, true);
                    chunkCounter = 0;
                    deviceList.get(index).setChunkCounter(chunkCounter);
                }
            }

        } else {
            AppLog.e("Response", "ERROR : Unknown, Code : " + craeteRespone[1]);
        }

        return false;
    }

    @Override
    public boolean commandSecureFinish(String Address, byte[] response, String hexResponse) {
        if (mBluetoothLeService.getGattObjectPosition(Address, null) != -1 && response[1] == 0) {
            AppLog.i("Response", "SUCCESS");
            hexResponse = hexResponse.replace(" ", "");
            // The first 8 hex characters are dropped and the rest is kept as the M2 string. For
            // example, "AA 00 BB CC DD EE" becomes "AA00BBCCDDEE", and "DDEE" is kept.
            String m2ToM7String = hexResponse.substring(8, hexResponse.length());
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setFormSecureFinish(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setM2String(m2ToM7String);
            mBluetoothLeService.readResponse(Address, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getSecureStartResponseCounter());
            // After a successful finish, both message counters restart at 1.
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncryptionCounter(1, mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDecryptionCounter(1);
        } else {
            AppLog.e("Response", "ERROR : Unknown, Code : " + response[1]);
            // Status 3 marks encryption as not completed and drops the connection.
            if (response[1] == 3) {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setCompleteEncryptionProcess(false);
                mBluetoothLeService.disconnect(Address);
            }
        }
        return false;
    }

    @Override
    public boolean commandSecureQuery(String Address, byte[] response, String hexResponse) {
        if (mBluetoothLeService.getGattObjectPosition(Address, null) != -1) {
            // Each device runs the secure query once. Later replies are only logged until
            // isSecureQueryPerformed is reset elsewhere.
            if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isSecureQueryPerformed()) {
                if (response[1] == 0) {
                    AppLog.i("Response", "SUCCESS");
                    AppLog.i("Response", "Current Parameter information Below :");
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncrypted(true);

                    // break the Response into hex string
                    hexResponse = hexResponse.replace(" ", "");
                    AppLog.d("Response", "DBTE : Status Byte length : " + hexResponse.length());
                    // These offsets are hex characters after the spaces are removed, two per byte.
                    // Byte 5 is the current key, byte 7 the status counter, byte 8 the command
                    // counter, and byte 9 onward the session ID; byte 6 is skipped.
                    String currentKeyResponse = hexResponse.substring(10, 12);
                    AppLog.d("Response", "DBTE : Current Key Response : " + currentKeyResponse);
                    String statusMessageCounter = hexResponse.substring(14, 16);
                    AppLog.d("Response", "DBTE : Status Message Counter : " + statusMessageCounter);
                    String commandMessageCounter = hexResponse.substring(16, 18);
                    AppLog.d("Response", "DBTE : Command Message Counter : " + commandMessageCounter);
                    String SessionID = hexResponse.substring(18, hexResponse.length());
                    AppLog.d("Response", "DBTE : Session ID : " + SessionID);

                    int intStatusByte = Integer.parseInt(currentKeyResponse);
                    // The command and response session keys both come from the same key byte and
                    // the device UUID. They must be set before any secure command that uses
                    // getComputeSessionKeyC.
                    String computeSessionKeyC = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getCppUtils().computeSessionKeyIVCMD(intStatusByte, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getUUID());
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setComputeSessionKeyC(computeSessionKeyC);
                    // The device's command counter seeds our encryption counter, and its status
                    // counter seeds our decryption counter.
                    int encryptionCounterString = Integer.parseInt(commandMessageCounter);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncryptionCounter(encryptionCounterString, mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                    AppLog.d("Response", "DBTE : Encryption Counter (" + Address + ") : " + encryptionCounterString);
                    int decryptionCounterString = Integer.parseInt(statusMessageCounter);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDecryptionCounter(decryptionCounterString);
                    AppLog.d("Response", "DBTE : Compute Session Key CMD : " + computeSessionKeyC);
                    String computeSessionKeyS = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getCppUtils().computeSessionKeyIVRSP(intStatusByte, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getUUID());
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setComputeSessionKeyS(computeSessionKeyS);
                    AppLog.d("Response", "DBTE : Compute Session Key RSP : " + computeSessionKeyS);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setSecureQueryPerformed(true);

                    // If an earlier operation completed, this continues by asking for the secure
                    // role with the next counter. Otherwise the device is only marked as fetched
                    // and complete.
                    if(deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).isOperationCompleted()){
                        int encryptionCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).incrementEncryptionCounter(mContext, mContext.getResources().getString(com.renranor.datalock_resources.R.string.app_name_bt));
                        mBluetoothLeService.GetSecureRoleDev(Address, deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).getComputeSessionKeyC(), encryptionCounter+"");
                    }else{
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setDeviceIdFetched(true);
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncryptionProcessComplete(true);
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setOperationCompleted(true);
                    }
                    AppLog.i("Response", "SUCCESS : Secure Query Performed Successfuly.");
                } else {
                    AppLog.e("Response", "ERROR : Unknown, Code : " + response[1]);
                }
            } else {
                AppLog.e("Response", "OTHER : Secure Query Already Performed ");
            }
        } else {
            AppLog.e("Response", "OTHER : Secure Query Already Performed ");
        }
        return false;
    }

    /**
     * Command Success callback of get Firmware version
     *
     * @param gattObjectAddress : Parameter gattObjectAddress is type of String
     * @param deviceFW          : Raw response bytes of the get firmware version command
     */
    @Override
    public boolean commandGetFirmwareVersionPartOne(String gattObjectAddress, byte[] deviceFW) {
        if (deviceFW[1] == 0) {
            AppLog.i("Response", "SUCCESS");
            String hexStringFW = AppConstants.bytesToHex(deviceFW);
            AppLog.i("Response", "Firmware Version Raw Response : " + hexStringFW);
            // The readable text starts after the first 8 hex characters. Only the first
            // comma-separated field is kept, with its spaces removed.
            String hexToInit = hexStringFW.substring(8).trim();
            String FW = AppConstants.hexStringToReadableString(hexToInit);
            AppLog.i("Response", "Firmware Version Readable Response : " + FW);
            FW = FW.split(",")[0];
            AppLog.i("Response", "Firmware Version : " + FW);
            String FWString = FW.replaceAll(" ", "");

            if (mBluetoothLeService.getGattObjectPosition(gattObjectAddress, null) != -1) {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(gattObjectAddress, null)).setFirmwareVersion(FWString);
                // The device ID is requested only after the firmware version is stored for a
                // device that is still known.
                mBluetoothLeService.getDeviceID(gattObjectAddress, deviceList.get(mBluetoothLeService.getGattObjectPosition(gattObjectAddress, null)));
            }
        } else {
            AppLog.e("Response", "ERROR : Unknown, Code : " + deviceFW[1]);
        }
        return false;
    }

    @Override
    public boolean commandGetPackageDescription(String address, byte[] gpDescription) {
        if (mBluetoothLeService.getGattObjectPosition(address, null) != -1) {
            if (gpDescription[1] == 0) {
                AppLog.i("Response", "SUCCESS");
                String hexStringFW = AppConstants.bytesToHex(gpDescription);
                AppLog.i("Response", "Package Description Raw Response : " + hexStringFW);
                String hexToInit = hexStringFW.substring(8).trim();
                String FW = AppConstants.hexStringToReadableString(hexToInit);
                AppLog.i("Response", "Package Description Readable Response : " + FW);
                String packageDescription = FW.split(",")[0];
                AppLog.i("Response", "Package Description : " + packageDescription);
                String FWString = packageDescription.replaceAll(" ", "");
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setPackageDescription(FWString);

                // The description is also stored as the firmware version. Both branches below lead
                // to a firmware version request, which overwrites this value when it succeeds.
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address, null)).setFirmwareVersion(FWString);

                // the full readable response decides whether a no-operation status is sent first
                if (FW.equalsIgnoreCase("0") || FW.equalsIgnoreCase("10") || FW.equalsIgnoreCase("11")) {
                    // A successful no-operation reply makes commandStatusNooperation request the
                    // firmware version, so this path also ends in a firmware request.
                    mBluetoothLeService.statusNoOperation(address, "314159265358E475", false);
                } else {
                    mBluetoothLeService.getFirmwareVersion(address);
                }
            } else {
                AppLog.e("Response", "ERROR : Unknown, Code : " + gpDescription[1]);
            }
        } else {
            AppLog.e("Response", "ERROR : Unknown, Code : " + gpDescription[1]);
        }
        return false;
    }

    @Override
    public boolean commandDeleteAll(final String Address, byte[] response) {
        AppLog.e("Response", "commandDeleteAll: " + response[1]);
        //1 byte because we want to check the error message
        if (response[1] == 0x04) {
            // Status 4 means the wipe was refused. The user is alerted and the failure is reported
            // on a separate thread so the response handler is not held up.
            AppConstants.ShowAlertWithOneButton(getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), getString(com.renranor.datalock_resources.R.string.Message_DeleteAll_Failed), null, false, mContext);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), ((DeviceData) mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null))).getSerialNumber(), Address, getResources().getString(com.renranor.datalock_resources.R.string.Message_Reset_Failed_To_Drive), WebServices.OPERATION_ADMIN).init();
                }
            }).start();
        } else if (response[1] == 0x00) {
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncryptionProcessComplete(true);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setShowEncryptionLabel(false);
            // Refreshes the row at the same position, which relies on the list rows matching the
            // device order.
            notifyItemChanged(mBluetoothLeService.getGattObjectPosition(Address, null));
            AppLog.i("Response", "SUCCESS");
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address, null)).setEncryptionProcessComplete(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new updateAdminUnlockStatusAPI(Preferences.getString(mContext, "STR_USERNAME"), ((DeviceData) mBluetoothLeService.getDeviceList().get(mBluetoothLeService.getGattObjectPosition(Address, null))).getSerialNumber(), Address, getString(com.renranor.datalock_resources.R.string.Drive_Wiped_Out), WebServices.OPERATION_ADMIN).init();
                }
            }).start();
            // After a wipe, the user is told the drive must be provisioned again.
            AppConstants.ShowAlertWithOneButton(getResources().getString(com.renranor.datalock_resources.R.string.Alert_Adminstrator_Title), getString(com.renranor.datalock_resources.R.string.Drive_Need_Provision), null, false, mContext);
        } else {
            AppLog.e("Response", "ERROR : Unknown, Code : " + response[0]);
        }
        return false;
    }
}
