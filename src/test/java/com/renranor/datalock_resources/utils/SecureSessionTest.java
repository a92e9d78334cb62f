/*
 * Runs CppUtils' SRP-6a client against a drive side built in this test, and checks the AES frames
 * of CppUtils.encryptFrame and decryptFrame. runClient makes the client calls in the order the
 * handshake needs: identity, the drive's salt and B, the drive id as password, key generation,
 * master secret, then the combined A and M1 message. Drive.finish then checks M1 and computes M2,
 * which the client accepts or refuses. Each client call takes a uuid string, and the test runs two
 * sessions through one CppUtils under different uuids. The frame test checks the frame layout and
 * expects a changed counter, key or byte to be refused.
 */
package com.renranor.datalock_resources.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SRP-6a session against a drive side written here from RFC 5054, and the secure frames. */
@RunWith(RobolectricTestRunner.class)
public class SecureSessionTest {

    static final BigInteger N = new BigInteger("EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF74"
            + "96EA81D3383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C5"
            + "29F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
    static final BigInteger G = BigInteger.valueOf(2);

    /**
     * Big-endian value left-padded with zeros to 128 bytes; only the low 128 bytes are kept, which
     * drops the extra sign byte toByteArray can add. For example, 2 gives 127 zero bytes followed
     * by 0x02.
     */
    static byte[] pad(BigInteger v) {
        byte[] raw = v.toByteArray(), out = new byte[128];
        int n = Math.min(raw.length, 128);
        System.arraycopy(raw, raw.length - n, out, 128 - n, n);
        return out;
    }

    /**
     * Hashes the parts in order, as one concatenated input.
     */
    static byte[] h(String alg, byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance(alg);
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }

    /**
     * Uppercase, two hex digits per byte, so an n-byte array gives 2n characters.
     */
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    /** The drive's side of one session, with its id as the SRP password. */
    static class Drive {
        /**
         * Eight fresh random bytes per Drive, so each session has its own verifier.
         */
        final byte[] salt = new byte[8];
        final BigInteger v, b, B;
        byte[] K, M2;
        boolean m1Accepted;

        /**
         * x = H(salt | H("*:" + id)) makes the username "*" and the password the drive id; then v
         * = g^x, and B = k*v + g^b mod N with k = H(pad N | pad G).
         */
        Drive(String driveId) throws Exception {
            new SecureRandom().nextBytes(salt);
            BigInteger x = new BigInteger(1, h("SHA-1", salt, h("SHA-1", ("*:" + driveId).getBytes(StandardCharsets.US_ASCII))));
            v = G.modPow(x, N);
            b = new BigInteger(1, new SecureRandom().generateSeed(32));
            BigInteger k = new BigInteger(1, h("SHA-1", pad(N), pad(G)));
            B = k.multiply(v).add(G.modPow(b, N)).mod(N);
        }

        /**
         * 137 bytes as hex (274 chars): a leading 1, the 8-byte salt, then B padded to 128 bytes.
         */
        String secureString() {
            byte[] s = new byte[137];
            s[0] = 1;
            System.arraycopy(salt, 0, s, 1, 8);
            System.arraycopy(pad(B), 0, s, 9, 128);
            return hex(s);
        }

        /**
         * aM1 is 148 bytes: padded A (128), then M1 (20). The method computes u = H(A | B), S = (A
         * * v^u)^b mod N and K = H(pad S), and checks M1 against H(H(N) xor H(g) | H("*") | salt |
         * A | B | K). M2 = H(A | M1 | K) is made even when M1 is refused, so a wrong client gets
         * an M2 it can't match.
         */
        void finish(byte[] aM1) throws Exception {
            byte[] padA = Arrays.copyOfRange(aM1, 0, 128), m1 = Arrays.copyOfRange(aM1, 128, 148);
            BigInteger A = new BigInteger(1, padA);
            BigInteger u = new BigInteger(1, h("SHA-1", padA, pad(B)));
            K = h("SHA-1", pad(A.multiply(v.modPow(u, N)).modPow(b, N)));
            byte[] hn = h("SHA-1", pad(N)), hg = h("SHA-1", pad(G));
            for (int i = 0; i < 20; i++) hn[i] ^= hg[i];
            byte[] expected = h("SHA-1", hn, h("SHA-1", "*".getBytes(StandardCharsets.US_ASCII)), salt, padA, pad(B), K);
            m1Accepted = Arrays.equals(expected, m1);
            M2 = h("SHA-1", padA, m1, K);
        }
    }

    /**
     * The client's order of steps; the identity is set again with the drive id as password only
     * after B and the salt have been received.
     */
    private static String runClient(CppUtils client, String uuid, Drive drive, String driveId) {
        client.setIdentity("*", uuid);
        client.receiveSecureStart(drive.secureString(), uuid);
        client.setIdentitySerialNo("*", driveId, uuid);
        client.generateKey(uuid);
        client.computeMastersecret(uuid);
        return client.composeSecureFinish(uuid);
    }

    @Test
    public void clientAndDriveReachTheSameKeyUnlessTheDriveIdIsWrong() throws Exception {
        CppUtils client = new CppUtils();
        Drive drive = new Drive("AB12CD34");
        String am1 = runClient(client, "AA:BB:CC:00:00:01", drive, "AB12CD34");
        // 296 hex chars = 148 bytes = 128 for A plus 20 for M1, the layout Drive.finish splits.
        assertEquals(296, am1.length());
        drive.finish(client.getStringByte(am1));
        assertEquals(true, drive.m1Accepted);
        assertEquals("SUCCESS", client.receiveSecureFinish(hex(drive.M2), "AA:BB:CC:00:00:01"));
        // The expected command and response IVs are SHA-256(K | "CMD" or "RSP" | index byte), here
        // with index 3, compared as hex.
        byte[] cmd = h("SHA-256", drive.K, "CMD".getBytes(StandardCharsets.US_ASCII), new byte[]{3});
        byte[] rsp = h("SHA-256", drive.K, "RSP".getBytes(StandardCharsets.US_ASCII), new byte[]{3});
        assertEquals(hex(cmd), client.computeSessionKeyIVCMD(3, "AA:BB:CC:00:00:01"));
        assertEquals(hex(rsp), client.computeSessionKeyIVRSP(3, "AA:BB:CC:00:00:01"));

        // The drive is made with the right id but the client is given one that differs in the last
        // character, so its x, and thus its M1, differ.
        drive = new Drive("AB12CD34");
        am1 = runClient(client, "AA:BB:CC:00:00:02", drive, "AB12CD35");
        drive.finish(client.getStringByte(am1));
        assertFalse(drive.m1Accepted);
        assertEquals("FAILURE", client.receiveSecureFinish(hex(drive.M2), "AA:BB:CC:00:00:02"));
        // After a FAILURE, the IV derivation for that uuid is expected to give an empty string.
        assertEquals("", client.computeSessionKeyIVCMD(1, "AA:BB:CC:00:00:02"));
    }

    @Test
    public void aSecureFrameSurvivesAndAWrongCounterOrKeyDoesNot() {
        // Two 32-byte keys as hex that differ only in their first byte.
        String key = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F";
        String other = "100102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F";
        // Eleven bytes: code 0x17, a 0x00 byte, then nine ASCII characters.
        byte[] message = {0x17, 0x00, 'p', 'a', 's', 's', 'w', 'o', 'r', 'd', '1'};
        byte[] frame = CppUtils.encryptFrame(key, 7, message);
        // 19 bytes = 3 header bytes plus one 16-byte AES block; the first byte is 0x80 | 0x17 =
        // 0x97.
        assertEquals(19, frame.length);
        assertEquals((byte) 0x97, frame[0]);
        assertFalse(new String(frame, StandardCharsets.ISO_8859_1).contains("password"));
        assertArrayEquals(message, CppUtils.decryptFrame(key, frame));

        byte[] wrongCounter = frame.clone();
        // Byte 2 holds the counter's low byte; changing 7 to 8 in the header alone must make
        // decryption refuse the frame.
        wrongCounter[2] = 8;
        assertNull(CppUtils.decryptFrame(key, wrongCounter));
        assertNull(CppUtils.decryptFrame(other, frame));
        byte[] damaged = frame.clone();
        damaged[10] ^= 1;
        assertNull(CppUtils.decryptFrame(key, damaged));
        // A frame actually built with counter 8 decodes, so it was the header disagreeing with the
        // sealed counter that was refused.
        assertNotNull(CppUtils.decryptFrame(key, CppUtils.encryptFrame(key, 8, message)));
    }
}
