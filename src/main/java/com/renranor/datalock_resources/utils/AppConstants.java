package com.renranor.datalock_resources.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Base64;

import androidx.biometric.BiometricManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.renranor.datalock_resources.OnErrorListener;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.webservices.WebServices;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the screens: web errors and alerts, broadcasts, token encryption, hashing, hex and text
 * conversions, and input checks.
 */
public class AppConstants {

    private static final String TAG = "AppConstants";

    /** Retries so far of the failing request; a screen sets it back to 0 on success. */
    public static int errorCounter = 0;
    private static final int MAX_RETRIES = 3;

    private static final String TOKEN_KEY = "com.renranor.datalock_plus:token-key";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A failed web request is retried through listener while errorCounter is below MAX_RETRIES; after that an alert
     * says what failed and the counter starts again.
     */
    public static void handleError(Context context, VolleyError error, OnErrorListener listener) {
        AppLog.e(TAG, "Request failed: " + describeError(error));
        if (errorCounter < MAX_RETRIES) {
            errorCounter++;
            listener.onError();
            return;
        }
        errorCounter = 0;
        ShowAlertWithOneButton(context.getString(R.string.Alert_Connection_Error_Title), describeError(error),
                null, false, context);
    }

    private static String describeError(VolleyError error) {
        int status = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
        if (error instanceof TimeoutError) {
            return "The server did not answer in time.";
        } else if (error instanceof NoConnectionError) {
            return "The server could not be reached. Check the internet connection and the server address.";
        } else if (error instanceof AuthFailureError) {
            return "The server refused the request (HTTP " + status + ").";
        } else if (error instanceof ServerError) {
            return "The server failed to answer the request (HTTP " + status + ").";
        } else if (error instanceof ParseError) {
            return "The server's answer could not be read.";
        }
        return "The request to the server failed" + (error.getMessage() == null ? "." : ": " + error.getMessage());
    }

    /**
     * Shows an alert with one button (buttonText, or OK when null). With finishOnOk the button also closes the
     * activity the alert belongs to.
     */
    public static void ShowAlertWithOneButton(String title, String message, String buttonText, final boolean finishOnOk,
                                              final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(buttonText == null ? context.getString(R.string.Alert_Ok) : buttonText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (finishOnOk && context instanceof Activity) {
                                    ((Activity) context).finish();
                                }
                            }
                        });
        builder.create().show();
    }

    /** Registers a receiver for the app's own broadcasts (and system ones). */
    public static void registerAppBroadcast(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private static SecretKeySpec tokenKey() throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(TOKEN_KEY.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /** Encrypts a token for storage (AES-GCM under the app's key); null gives "". */
    public static String encryptString(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, tokenKey(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Token encryption unavailable", e);
        }
    }

    /** Decrypts a stored token; an empty or damaged one throws. */
    public static String decryptString(String stored) throws IllegalBlockSizeException {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, tokenKey(), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            IllegalBlockSizeException damaged = new IllegalBlockSizeException("Damaged token");
            damaged.initCause(e);
            throw damaged;
        }
    }

    /** SHA-1 of the text's UTF-8 bytes, lowercase hex. */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return bytesToHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))).toLowerCase();
    }

    /** Uppercase hex, two digits per byte, no separators. */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /** Hex (spaces ignored) to bytes. */
    public static byte[] hexToBytes(String hex) {
        hex = hex.replace(" ", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Hex to text, one character per byte (ISO-8859-1): the inverse of taking a text's bytes. */
    public static String hexToString(String hex) {
        return new String(hexToBytes(hex), StandardCharsets.ISO_8859_1);
    }

    /** Hex to text keeping only printable ASCII, so padding and control bytes drop out. */
    public static String hexStringToReadableString(String hex) {
        StringBuilder text = new StringBuilder();
        for (byte b : hexToBytes(hex)) {
            if (b >= 0x20 && b < 0x7F) {
                text.append((char) b);
            }
        }
        return text.toString();
    }

    /** The byte's 8 bits, most significant first. */
    public static String byteToBinary(byte b) {
        return String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
    }

    public static String removeCollons(String address) {
        return address == null ? "" : address.replace(":", "");
    }

    /** A drive name as shown: without control characters (such as NUL padding), trimmed. */
    public static String getDisplayableName(String name) {
        return name == null ? "" : name.replaceAll("\\p{Cntrl}", "").trim();
    }

    /** digits random decimal digits. */
    public static String getDigitRandomPassword(int digits) {
        StringBuilder password = new StringBuilder(digits);
        for (int i = 0; i < digits; i++) {
            password.append(random.nextInt(10));
        }
        return password.toString();
    }

    /**
     * A drive password has 7 to 64 characters (keypad drives take up to 64 digits), each a printable ASCII character
     * other than the space.
     */
    public static boolean isPasswordValid(String password) {
        if (password == null || password.length() < 7 || password.length() > 64) {
            return false;
        }
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (c <= 0x20 || c >= 0x7F) {
                return false;
            }
        }
        return true;
    }

    public static boolean isBiometricSupported(Context context) {
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Whether the configured server's host accepts a connection within timeoutMs. The attempt runs on its own thread,
     * so it may be called from the main thread.
     */
    public static boolean isInternetAvailable(final long timeoutMs) {
        try {
            URL url = new URL(WebServices.BASE_URL);
            final String host = url.getHost();
            final int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            FutureTask<Boolean> attempt = new FutureTask<>(() -> {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), (int) timeoutMs);
                    return true;
                }
            });
            new Thread(attempt).start();
            return attempt.get(timeoutMs + 1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AppLog.e(TAG, "Server not reachable: " + e.getMessage());
            return false;
        }
    }
}
