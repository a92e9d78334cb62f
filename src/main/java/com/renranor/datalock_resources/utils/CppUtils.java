/*
 * Runs the client side of an SRP handshake with a drive and then seals and opens command frames
 * with keys derived from it. For each UUID the calls go in order: initSecurestate or setIdentity
 * resets the state, composeSecureStart, receiveSecureStart stores salt and B, setIdentitySerialNo
 * sets identity and password, generateKey makes a and A, computeMastersecret derives S and K,
 * composeSecureFinish sends PAD(A)|M1, and receiveSecureFinish checks M2. The session-key methods
 * return non-empty hex only once that check has passed. encryptFrame and decryptFrame are static,
 * share no state and take that hex key string plus a 16-bit counter.
 */
package com.renranor.datalock_resources.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The drive's secure session: SRP-6a over the RFC 5054 1024-bit group with SHA-1 (client side), the AES session keys
 * derived from it, and the secure frames [0x80|code][counter 2 bytes][one AES block]. State is kept per UUID.
 */
public class CppUtils {

    private static final BigInteger N = new BigInteger("EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576"
            + "D674DF7496EA81D3383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B"
            + "297BCF1885C529F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
    private static final BigInteger g = BigInteger.valueOf(2);
    private static final int LEN = 128;
    private static final SecureRandom random = new SecureRandom();
    /**
     * One State per UUID; a null UUID is stored under "" because ConcurrentHashMap rejects null
     * keys.
     */
    private static final Map<String, State> states = new ConcurrentHashMap<>();

    private static class State {
        String identity = "*", password = "", stage = "init";
        byte[] salt;
        BigInteger a, A, B, x, S;
        byte[] K, M1;
        boolean verified;
    }

    private static State state(String uuid) {
        // Creates a fresh State on first use, so a method called before initSecurestate works on
        // the defaults: identity "*", empty password, stage "init".
        return states.computeIfAbsent(uuid == null ? "" : uuid, k -> new State());
    }

    public void initSecurestate(String uuid) {
        // Replaces any earlier State, dropping the old keys and the old verification.
        states.put(uuid == null ? "" : uuid, new State());
    }

    public void setIdentity(String identity, String uuid) {
        initSecurestate(uuid);
        state(uuid).identity = identity;
    }

    /** The request argument of SECURE_START. */
    public String composeSecureStart(String uuid) {
        state(uuid).stage = "start";
        return "2A";
    }

    /** secureString: hex of [version][salt 8][B 128]. */
    public void receiveSecureStart(String secureString, String uuid) {
        // Byte 0 (version) is skipped, bytes 1 to 8 are the salt and the rest is B read as
        // unsigned; a 137-byte answer gives an 8-byte salt and a 128-byte B.
        byte[] raw = getStringByte(secureString);
        State st = state(uuid);
        st.salt = Arrays.copyOfRange(raw, 1, 9);
        st.B = new BigInteger(1, Arrays.copyOfRange(raw, 9, raw.length));
        st.stage = "received B";
    }

    public void setIdentitySerialNo(String identity, String deviceId, String uuid) {
        State st = state(uuid);
        st.identity = identity;
        st.password = deviceId;
    }

    public void generateKey(String uuid) {
        State st = state(uuid);
        // a is 256 random bits read as a non-negative number, and A = g^a mod N.
        st.a = new BigInteger(1, randomBytes(32));
        st.A = g.modPow(st.a, N);
        st.stage = "key generated";
    }

    public void computeMastersecret(String uuid) {
        State st = state(uuid);
        // Needs generateKey first (A set); a B that is 0 mod N is refused.
        if (st.B == null || st.A == null || st.B.mod(N).signum() == 0)
            throw new IllegalStateException("SRP: no valid B");
        // u = SHA1(PAD(A)|PAD(B)); u = 0 aborts the handshake.
        BigInteger u = new BigInteger(1, sha1(pad(st.A), pad(st.B)));
        if (u.signum() == 0) throw new IllegalStateException("SRP: u = 0");
        st.x = x(st.salt, st.identity, st.password);
        // S = (B − k·g^x)^(a + u·x) mod N, where mod(N) keeps the base non-negative; K =
        // SHA1(PAD(S)) is 20 bytes.
        BigInteger base = st.B.subtract(k().multiply(g.modPow(st.x, N))).mod(N);
        st.S = base.modPow(st.a.add(u.multiply(st.x)), N);
        st.K = sha1(pad(st.S));
        // Cleared so the session-key methods give "" until the new M2 has been checked.
        st.verified = false;
        st.stage = "master secret";
    }

    /** Hex of PAD(A) | M1 (148 bytes). */
    public String composeSecureFinish(String uuid) {
        State st = state(uuid);
        if (st.K == null) throw new IllegalStateException("SRP: no master secret");
        st.M1 = m1(st.identity, st.salt, st.A, st.B, st.K);
        st.stage = "finish composed";
        // 128 bytes of PAD(A) plus 20 of M1 make 148 bytes, sent as 296 hex characters.
        return AppConstants.bytesToHex(pad(st.A)) + AppConstants.bytesToHex(st.M1);
    }

    /** Checks the drive's M2 (hex); "SUCCESS" when it proves the drive knows the same key, else "FAILURE". */
    public String receiveSecureFinish(String m2Hex, String uuid) {
        State st = state(uuid);
        // The expected M2 is SHA1(PAD(A)|M1|K); without a prior composeSecureFinish M1 is null and
        // the answer is FAILURE.
        st.verified = st.M1 != null && MessageDigest.isEqual(getStringByte(m2Hex), sha1(pad(st.A), st.M1, st.K));
        st.stage = st.verified ? "session open" : "M2 rejected";
        return st.verified ? "SUCCESS" : "FAILURE";
    }

    public String computeSessionKeyIVCMD(int keyIndex, String uuid) {
        return sessionKey(uuid, "CMD", keyIndex);
    }

    public String computeSessionKeyIVRSP(int keyIndex, String uuid) {
        return sessionKey(uuid, "RSP", keyIndex);
    }

    private String sessionKey(String uuid, String direction, int keyIndex) {
        State st = state(uuid);
        if (!st.verified) return "";
        // SHA-256 gives 32 bytes, so the result is 64 hex characters (key then IV), the length
        // decryptFrame checks for.
        return AppConstants.bytesToHex(deriveKeyIV(st.K, direction, keyIndex));
    }

    public void printSecureState(String uuid) {
        AppLog.d("CppUtils", "Secure state (" + uuid + "): " + state(uuid).stage);
    }

    public byte[] getStringByte(String hex) {
        return AppConstants.hexToBytes(hex);
    }

    // ---- SRP formulas shared with the drive side (RFC 5054) ----

    private static byte[] pad(BigInteger v) {
        // toByteArray can add a leading sign byte (129 bytes), which is cut from the front;
        // shorter values are left-padded with zeros, so g = 2 becomes 127 zero bytes then 0x02.
        byte[] b = v.toByteArray();
        if (b.length == LEN) return b;
        byte[] out = new byte[LEN];
        if (b.length > LEN) System.arraycopy(b, b.length - LEN, out, 0, LEN);
        else System.arraycopy(b, 0, out, LEN - b.length, b.length);
        return out;
    }

    private static BigInteger k() {
        // k = SHA1(PAD(N)|PAD(g)), computed again on each call.
        return new BigInteger(1, sha1(pad(N), pad(g)));
    }

    private static BigInteger x(byte[] salt, String identity, String password) {
        // x = SHA1(salt | SHA1(identity ":" password)).
        byte[] inner = sha1((identity + ":" + password).getBytes(StandardCharsets.UTF_8));
        return new BigInteger(1, sha1(salt, inner));
    }

    private static byte[] m1(String identity, byte[] salt, BigInteger A, BigInteger B, byte[] K) {
        byte[] hn = sha1(pad(N)), hg = sha1(pad(g));
        // H(N) XOR H(g), then M1 = SHA1(that | H(identity) | salt | PAD(A) | PAD(B) | K).
        for (int i = 0; i < hn.length; i++) hn[i] ^= hg[i];
        return sha1(hn, sha1(identity.getBytes(StandardCharsets.UTF_8)), salt, pad(A), pad(B), K);
    }

    /** SHA-256(K | direction | keyIndex): AES key (16) | IV (16). */
    private static byte[] deriveKeyIV(byte[] K, String direction, int keyIndex) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(K);
            md.update(direction.getBytes(StandardCharsets.US_ASCII));
            // Only the low 8 bits of keyIndex go into the hash, so indexes 1 and 257 give the same
            // key and IV.
            md.update((byte) keyIndex);
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Secure frames: [0x80|code][ctrHi][ctrLo][AES block] ----

    /** Encrypts logical message m ([code][args...], at most 13 bytes) under key string C = hex(key | IV). */
    public static byte[] encryptFrame(String keyIV, int counter, byte[] m) {
        if (m.length < 1 || m.length > 13) throw new IllegalArgumentException("secure message length " + m.length);
        // Plaintext block: counter high, counter low, length, message, zero fill; 3 + 13 = 16 sets
        // the 13-byte limit.
        byte[] p = new byte[16];
        p[0] = (byte) (counter >> 8);
        p[1] = (byte) counter;
        p[2] = (byte) m.length;
        System.arraycopy(m, 0, p, 3, m.length);
        byte[] out = new byte[19];
        // The header carries the first message byte (the code) with the high bit set; with counter
        // 0x0102 and m = {0x05, 0xAA} the frame starts 85 01 02 and the block before encryption is
        // 01 02 02 05 AA followed by zeros.
        out[0] = (byte) (0x80 | m[0]);
        out[1] = p[0];
        out[2] = p[1];
        System.arraycopy(aes(keyIV, counter, p, true), 0, out, 3, 16);
        return out;
    }

    /** The logical message of a secure frame, or null when the key or counter does not match it. */
    public static byte[] decryptFrame(String keyIV, byte[] frame) {
        // Frames without the high bit, not 19 bytes long, or with a key string that is not 64 hex
        // characters give null.
        if (frame == null || frame.length != 19 || (frame[0] & 0x80) == 0 || keyIV == null || keyIV.length() != 64)
            return null;
        int counter = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
        byte[] p = aes(keyIV, counter, Arrays.copyOfRange(frame, 3, 19), false);
        int n = p[2] & 0xFF;
        // After decryption the counter inside must equal the clear one, the length must be 1 to
        // 13, the first message byte must match the header code and the fill must be zero; a wrong
        // key or counter fails these checks.
        if (p[0] != frame[1] || p[1] != frame[2] || n < 1 || n > 13 || p[3] != (byte) (frame[0] & 0x7F)) return null;
        for (int i = 3 + n; i < 16; i++) if (p[i] != 0) return null;
        return Arrays.copyOfRange(p, 3, 3 + n);
    }

    private static byte[] aes(String keyIV, int counter, byte[] block, boolean encrypt) {
        try {
            byte[] kiv = AppConstants.hexToBytes(keyIV);
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOfRange(kiv, 0, 16), "AES");
            // Per-frame IV: the counter is XORed into the last two bytes of the base IV and that
            // block is encrypted with AES-ECB under the same key, so sealing and opening derive
            // the same IV from the counter alone.
            byte[] z = Arrays.copyOfRange(kiv, 16, 32);
            z[14] ^= (byte) (counter >> 8);
            z[15] ^= (byte) counter;
            Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
            ecb.init(Cipher.ENCRYPT_MODE, key);
            byte[] ivn = ecb.doFinal(z);
            Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
            cbc.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivn));
            return cbc.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}
