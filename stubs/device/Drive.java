/*
 * Plays a BLE peripheral on Robolectric's Bluetooth shadows. install() hooks the shadow device's
 * GATT connection so that attach() serves a one-service GATT table and puts a Link in place of the
 * app's callback; the Link passes connection, discovery and write events on to the app's callback
 * on the main looper. Each write to the write characteristic goes through frame(). It answers
 * plain commands directly, runs the SRP exchange that derives the session's AES keys, and decrypts
 * counter-checked secure frames, which secure() then applies to the public drive fields. Each
 * reply goes back as a notification, followed by a status report once reporting has started, but
 * only when that report, ignoring attempts left, has changed. Scan results appear only when the
 * test calls advertise(), and while away is set a connection request is held until the next
 * advertise().
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * STAND-IN for the encrypted USB drive, a device that can't be had here. A plain-Java BLE peripheral
 * played on Robolectric's Bluetooth shadows (use it inside the Robolectric sandbox): it advertises under
 * its name, accepts the app's connection, offers the drive's GATT service, plays the SRP-6a server side
 * (drive id as password), decrypts each secure command, answers it from the drive state below and sends
 * a status report after each change. Wire protocol: the one the app's
 * BluetoothScanQueueService speaks. The SRP and frame crypto here are written independently of the app's code.
 */
@SuppressWarnings("deprecation")
public final class Drive {
  static final UUID SERVICE = UUID.fromString("8d2f0001-6b1c-4d3e-9f5a-2a7c1e4b0d10");
  static final UUID WRITE = UUID.fromString("8d2f0002-6b1c-4d3e-9f5a-2a7c1e4b0d10");
  static final UUID NOTIFY = UUID.fromString("8d2f0003-6b1c-4d3e-9f5a-2a7c1e4b0d10");
  static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  static final BigInteger N = new BigInteger("EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576"
      + "D674DF7496EA81D3383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982"
      + "559B297BCF1885C529F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
  static final BigInteger G = BigInteger.valueOf(2);
  static final int KEY_INDEX = 1, ATTEMPTS = 10;
  static final byte[] NOOP = {0x31, 0x41, 0x59, 0x26, 0x53, 0x58, (byte) 0xE4, 0x75};
  /** Admin password of a drive that has none set (new or wiped), as the app presents it then. */
  static final String FACTORY_ADMIN = "11223344";

  // Drive state; tests read and preset it directly. "" = no password.
  final String address, deviceId, serial, firmware = "2.1.0,B1";
  public String name, packageDescription = "1,DL Plus";
  public String password = "", adminPassword = "", recoveryPin = "", selfDestructPin = "";
  public boolean locked, readOnly, stepAway, remoteEnforced = true;
  public int inactivityMinutes, attemptsLeft = ATTEMPTS, dekPurgeDelay, keypadCounter = -1;
  public byte[] appData = {0, 0};
  /** Command codes of every frame received, in order (secure ones without their 0x80 bit). */
  public final List<Integer> commands = new ArrayList<>();

  private final Handler main = new Handler(Looper.getMainLooper());
  private final SecureRandom random = new SecureRandom();
  private BluetoothDevice device;
  private Link link;
  /** Out of range or unplugged: it neither advertises nor answers; a connection asked for meanwhile waits. */
  public boolean away;
  private BluetoothGatt waiting;

  public Drive(String name, String address, String deviceId, String serial) {
    this.name = name;
    this.address = address;
    this.deviceId = deviceId;
    this.serial = serial;
  }

  /** Registers the drive with the adapter (inside the sandbox, after the app's Bluetooth is set up or not). */
  public Drive install() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    device = adapter.getRemoteDevice(address); // cached: the app gets this very object
    shadowOf(device).setName(name);
    shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
    shadowOf(device).setGattConnectionInterceptor(this::attach);
    return this;
  }

  /** Posts one advertisement to every running scan (unless connected or away). */
  public void advertise() {
    if (isConnected() || away) return;
    if (waiting != null) { // back in range: the connection the app asked for meanwhile is made now
      BluetoothGatt g = waiting;
      waiting = null;
      if (!shadowOf(g).isClosed()) {
        attach(g);
        return;
      }
    }
    // Each call produces a single scan result with a fixed RSSI of -55, whereas a real peripheral
    // keeps advertising on its own and scans report the measured signal strength; results here
    // arrive only as often as the test calls advertise().
    ScanResult r = new ScanResult(device, ScanRecord.parseFromBytes(advertisement(name)), -55,
        SystemClock.elapsedRealtimeNanos());
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    for (ShadowBluetoothLeScanner.ScanParams p : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
      ScanCallback cb = p.scanCallback();
      if (cb != null && (p.scanFilters().isEmpty() || p.scanFilters().stream().anyMatch(f -> f.matches(r)))) {
        // Results always carry CALLBACK_TYPE_ALL_MATCHES and go to every active scan whose filters
        // match, without regard to the callback type set in that scan's ScanSettings, which
        // Android honours.
        main.post(() -> cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r));
      }
    }
  }

  public boolean isConnected() {
    return link != null && link.connected && !shadowOf(link.gatt).isClosed();
  }

  /** The drive drops the link (out of range, unplugged). */
  public void dropConnection() {
    if (isConnected()) shadowOf(link.gatt).notifyDisconnection(address);
  }

  /** Status report as the drive sends it now: [05][status][state][rm][attemptsLeft][minutes]. */
  private byte[] statusReport() {
    boolean blank = password.isEmpty() && adminPassword.isEmpty();
    int state = (locked && !password.isEmpty() ? 1 : 0) | (blank ? 2 : 0) | (password.isEmpty() ? 0 : 4)
        | (readOnly ? 8 : 0) | (stepAway ? 16 : 0) | (inactivityMinutes > 0 ? 32 : 0)
        | (link != null && link.authenticated ? 64 : 0);
    return new byte[] {5, 0, (byte) state, (byte) (remoteEnforced ? 1 : 0), (byte) attemptsLeft, (byte) inactivityMinutes};
  }

  /** Wipes the drive: passwords, pins, settings (name, serial, id and firmware stay). */
  private void wipe() {
    password = adminPassword = recoveryPin = selfDestructPin = "";
    locked = readOnly = stepAway = false;
    inactivityMinutes = dekPurgeDelay = 0;
    keypadCounter = -1;
    attemptsLeft = ATTEMPTS;
    appData = new byte[] {0, 0};
    if (link != null) link.authenticated = false;
  }

  private void attach(BluetoothGatt gatt) {
    if (away) {
      waiting = gatt;
      return;
    }
    BluetoothGattService svc = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(WRITE,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(NOTIFY,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    n.addDescriptor(new BluetoothGattDescriptor(CCCD,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    svc.addCharacteristic(w);
    svc.addCharacteristic(n);
    ShadowBluetoothGatt sg = shadowOf(gatt);
    sg.addDiscoverableService(svc);
    sg.allowCharacteristicNotification(n);
    link = new Link(gatt, sg.getGattCallback(), n);
    sg.setGattCallback(link);
    // The connection is reported at once, with no connect delay and no failure outcome as on real
    // hardware; the service added above is what the shadow returns when the app discovers
    // services.
    sg.notifyConnection(address);
  }

  /** One connection: wraps the app's callback, answers writes, holds the session. */
  private final class Link extends BluetoothGattCallback {
    final BluetoothGatt gatt;
    final BluetoothGattCallback app;
    final BluetoothGattCharacteristic notifyCh;
    boolean connected, notifying, open, reporting, authenticated;
    ByteArrayOutputStream srpBuf = new ByteArrayOutputStream(), argBuf = new ByteArrayOutputStream();
    byte[] response = new byte[0], salt, bigB, key, kc, ivc, kr, ivr;
    BigInteger v, b;
    int cmdCtr, statusCtr;
    byte[] lastReport;

    Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic n) {
      this.gatt = gatt;
      this.app = app;
      this.notifyCh = n;
    }

    void deliver(Runnable r) {
      main.post(() -> {
        if (!shadowOf(gatt).isClosed()) r.run();
      });
    }

    /** Notifies value, then (once the app has taken it in) the next one, as over a real link. */
    void send(byte[] value, byte[] then) {
      if (!notifying || !connected) return;
      deliver(() -> {
        notifyCh.setValue(value);
        app.onCharacteristicChanged(gatt, notifyCh, value);
        if (then != null) send(then, null);
      });
    }

    /** The status report when the state it carries changed (attempts left travel in the replies), else null. */
    byte[] changedReport() {
      byte[] r = statusReport(), key = r.clone();
      key[4] = 0;
      if (lastReport != null && Arrays.equals(key, lastReport)) return null;
      lastReport = key;
      return r;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      byte[] in = shadowOf(g).getLatestWrittenBytes().clone();
      deliver(() -> app.onCharacteristicWrite(g, c, status));
      if (c.getUuid().equals(WRITE) && in.length > 0) {
        synchronized (Drive.this) {
          byte[] out = frame(in);
          send(out, reporting ? changedReport() : null);
        }
      }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
      if (d.getUuid().equals(CCCD) && d.getCharacteristic() == notifyCh) {
        notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      }
      deliver(() -> app.onDescriptorWrite(g, d, status));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int st, int s) {
      connected = s == BluetoothProfile.STATE_CONNECTED;
      open = reporting = authenticated = false; // a session lasts one connection
      if (!connected) {
        notifying = false;
        if (stepAway && !password.isEmpty()) locked = true; // step-away auto-lock: the phone is gone
      }
      deliver(() -> app.onConnectionStateChange(g, st, s));
    }

    /**
     * Only connection state, service discovery, characteristic and descriptor writes and
     * notifications reach the app's callback; the other BluetoothGattCallback events, such as MTU
     * changes or read results, fall to the empty base methods here, while a real link delivers
     * them to the app.
     */
    @Override public void onServicesDiscovered(BluetoothGatt g, int st) { deliver(() -> app.onServicesDiscovered(g, st)); }

    // ---- frames ----

    byte[] frame(byte[] in) {
      int code = in[0] & 0x7F;
      commands.add(code);
      if ((in[0] & 0x80) == 0) return plain(code, in);
      byte[] m = open && in.length == 19 ? decrypt(in) : null;
      int ctr = ((in[1] & 0xFF) << 8) | (in[2] & 0xFF);
      if (m == null || ctr < cmdCtr) return new byte[] {(byte) code, 0x0E, 0, 0};
      cmdCtr = ctr;
      return encrypt(secure(code, Arrays.copyOfRange(m, 1, m.length)));
    }

    byte[] plain(int code, byte[] in) {
      switch (code) {
        case 0x01: return reply(code, 0, 0, ascii(packageDescription));
        case 0x02: return reply(code, Arrays.equals(Arrays.copyOfRange(in, 1, in.length), NOOP) ? 0 : 1, 0);
        case 0x03: return reply(code, 0, 0, ascii(firmware));
        case 0x04: return reply(code, 0, 0, ascii(deviceId));
        case 0x10: return secureStart();
        case 0x11: srpBuf.write(in, 1, in.length - 1); return reply(code, 0, 0);
        case 0x12: return secureFinish(in);
        case 0x13: {
          int off = in.length >= 3 ? ((in[1] & 0xFF) << 8) | (in[2] & 0xFF) : 0;
          int from = Math.min(off, response.length);
          return reply(code, 0, 0, Arrays.copyOfRange(response, from, Math.min(from + 16, response.length)));
        }
        case 0x14: {
          if (!open) return reply(code, 3, 0);
          byte[] p = new byte[13];
          p[1] = KEY_INDEX;
          p[3] = (byte) statusCtr;
          p[4] = (byte) cmdCtr;
          System.arraycopy(Arrays.copyOf(sha("SHA-1", key), 8), 0, p, 5, 8);
          reporting = true; // the session is open: status reports from now on, the first right after this reply
          return reply(code, 0, 0, p);
        }
        default: return reply(code, 1, 0);
      }
    }

    byte[] secureStart() {
      salt = new byte[8];
      random.nextBytes(salt);
      BigInteger x = num(sha("SHA-1", salt, sha("SHA-1", ascii("*:" + deviceId))));
      v = G.modPow(x, N);
      byte[] rb = new byte[32];
      random.nextBytes(rb);
      b = num(rb);
      BigInteger k = num(sha("SHA-1", pad(N), pad(G)));
      bigB = pad(k.multiply(v).add(G.modPow(b, N)).mod(N));
      ByteArrayOutputStream s = new ByteArrayOutputStream();
      s.write(1);
      s.writeBytes(salt);
      s.writeBytes(bigB);
      response = s.toByteArray();
      srpBuf.reset();
      return reply(0x10, 0, 0, Arrays.copyOf(response, 16));
    }

    byte[] secureFinish(byte[] in) {
      byte[] am = srpBuf.toByteArray();
      srpBuf.reset();
      if (v == null || am.length != 144 || in.length < 9) return reply(0x12, 3, 0);
      am = Arrays.copyOf(am, 148);
      System.arraycopy(in, 5, am, 144, 4);
      BigInteger a = num(Arrays.copyOf(am, 128));
      byte[] m1 = Arrays.copyOfRange(am, 128, 148);
      if (a.mod(N).signum() == 0) return reply(0x12, 3, 0);
      BigInteger u = num(sha("SHA-1", pad(a), bigB));
      BigInteger s = a.multiply(v.modPow(u, N)).modPow(b, N);
      byte[] k = sha("SHA-1", pad(s));
      byte[] hn = sha("SHA-1", pad(N)), hg = sha("SHA-1", pad(G));
      for (int i = 0; i < hn.length; i++) hn[i] ^= hg[i];
      byte[] expect = sha("SHA-1", hn, sha("SHA-1", ascii("*")), salt, pad(a), bigB, k);
      if (!MessageDigest.isEqual(expect, m1)) return reply(0x12, 3, 0);
      key = k;
      response = sha("SHA-1", pad(a), m1, k);
      byte[] dc = sha("SHA-256", k, ascii("CMD"), new byte[] {KEY_INDEX});
      byte[] dr = sha("SHA-256", k, ascii("RSP"), new byte[] {KEY_INDEX});
      kc = Arrays.copyOf(dc, 16); ivc = Arrays.copyOfRange(dc, 16, 32);
      kr = Arrays.copyOf(dr, 16); ivr = Arrays.copyOfRange(dr, 16, 32);
      open = true;
      reporting = authenticated = false;
      cmdCtr = statusCtr = 0;
      argBuf.reset();
      lastReport = null;
      return reply(0x12, 0, 0, Arrays.copyOf(response, 16));
    }

    // ---- secure commands: a = args after the code ----

    byte[] secure(int code, byte[] a) {
      int arg0 = a.length > 0 ? a[0] & 0xFF : 0;
      String text = "";
      if (code == 0x11) {
        argBuf.writeBytes(a);
        return reply(code, 0, 0);
      }
      if (code == 0x16 || code == 0x17 || code == 0x19 || code == 0x1A || (code >= 0x26 && code <= 0x29)) {
        argBuf.write(a, Math.min(1, a.length), Math.max(0, a.length - 1));
        text = new String(argBuf.toByteArray(), StandardCharsets.UTF_8);
        argBuf.reset();
      }
      boolean admin = (arg0 & 2) != 0;
      switch (code) {
        case 0x15: return reply(code, 0, 0, new byte[] {1});
        case 0x16:
        case 0x17: {
          String want = admin ? (adminPassword.isEmpty() ? FACTORY_ADMIN : adminPassword) : password;
          if (want.isEmpty() || !want.equals(text)) {
            if (want.isEmpty()) return reply(code, 4, attemptsLeft);
            if (--attemptsLeft <= 0) wipe(); // too many wrong passwords: the drive wipes itself
            return reply(code, 4, attemptsLeft);
          }
          attemptsLeft = ATTEMPTS;
          authenticated = true;
          if (code == 0x17) locked = false;
          return reply(code, 0, attemptsLeft);
        }
        case 0x18:
          if (!password.isEmpty()) locked = true;
          authenticated = false;
          return reply(code, 0, 0);
        case 0x19:
          if (text.isEmpty()) return reply(code, 2, 0);
          name = text;
          return reply(code, 0, 0);
        case 0x1A:
          if (text.isEmpty()) return reply(code, 2, 0);
          if (admin) { // admin password: set when none yet, else needs an authenticated session
            if (!adminPassword.isEmpty() && !authenticated) return reply(code, 2, 0);
            adminPassword = text;
          } else if ((arg0 & 4) != 0) { // change: the session has shown the old (or the admin) password
            if (!authenticated) return reply(code, 2, 0);
            password = text;
          } else { // create: only with no user password; an admin-provisioned drive needs the admin's auth
            if (!password.isEmpty() || (!adminPassword.isEmpty() && !authenticated)) return reply(code, 2, 0);
            password = text;
            locked = true;
          }
          attemptsLeft = ATTEMPTS;
          return reply(code, 0, 0);
        case 0x1B: readOnly = arg0 != 0; return reply(code, 0, 0);
        case 0x1C: return reply(code, 0, 0, new byte[] {(byte) inactivityMinutes});
        case 0x1D: inactivityMinutes = arg0; return reply(code, 0, 0, new byte[] {(byte) inactivityMinutes});
        case 0x1E: stepAway = arg0 != 0; return reply(code, 0, 0);
        case 0x1F: {
          byte[] s = ascii(serial);
          return reply(code, 0, s.length > 9 ? 1 : 0, Arrays.copyOf(s, Math.min(9, s.length)));
        }
        case 0x20: {
          byte[] s = ascii(serial);
          return reply(code, 0, 0, Arrays.copyOfRange(s, Math.min(9, s.length), Math.min(18, s.length)));
        }
        case 0x21: return reply(code, 0, 0, new byte[] {2, appData[0], appData[1]});
        case 0x22:
          if (a.length < 2) return reply(code, 1, 0);
          appData = new byte[] {a[0], a[1]};
          return reply(code, 0, 0);
        case 0x23: remoteEnforced = arg0 != 0; return reply(code, 0, 0);
        case 0x24:
          if (a.length < 2) return reply(code, 1, 0);
          dekPurgeDelay = ((a[0] & 0xFF) << 8) | (a[1] & 0xFF);
          return reply(code, 0, 0, new byte[] {a[0], a[1]});
        case 0x25:
          if (a.length < 2) return reply(code, 1, 0);
          keypadCounter = (short) (((a[0] & 0xFF) << 8) | (a[1] & 0xFF));
          return reply(code, 0, 0);
        case 0x26: recoveryPin = text; return reply(code, 0, 0);
        case 0x27: selfDestructPin = text; return reply(code, 0, 0);
        case 0x28:
        case 0x29:
          if (!deviceId.equals(text)) return reply(code, code == 0x28 ? 2 : 4, 0);
          wipe();
          return reply(code, 0, 0);
        default: return reply(code, 1, 0);
      }
    }

    // ---- secure frame: [0x80|code][counter hi][lo] + AES((counter, length, message, zeros) XOR counter's IV) ----

    byte[] encrypt(byte[] m) {
      int ctr = ++statusCtr & 0xFFFF;
      byte[] p = new byte[16];
      p[0] = (byte) (ctr >> 8);
      p[1] = (byte) ctr;
      p[2] = (byte) m.length;
      System.arraycopy(m, 0, p, 3, m.length);
      byte[] ivn = ivFor(kr, ivr, ctr);
      for (int i = 0; i < 16; i++) p[i] ^= ivn[i];
      byte[] out = new byte[19];
      out[0] = (byte) (0x80 | m[0]);
      out[1] = (byte) (ctr >> 8);
      out[2] = (byte) ctr;
      System.arraycopy(aes(Cipher.ENCRYPT_MODE, kr, p), 0, out, 3, 16);
      return out;
    }

    byte[] decrypt(byte[] in) {
      int ctr = ((in[1] & 0xFF) << 8) | (in[2] & 0xFF);
      byte[] p = aes(Cipher.DECRYPT_MODE, kc, Arrays.copyOfRange(in, 3, 19));
      byte[] ivn = ivFor(kc, ivc, ctr);
      for (int i = 0; i < 16; i++) p[i] ^= ivn[i];
      int n = p[2] & 0xFF;
      if (p[0] != in[1] || p[1] != in[2] || n < 1 || n > 13 || p[3] != (in[0] & 0x7F)) return null;
      for (int i = 3 + n; i < 16; i++) if (p[i] != 0) return null;
      return Arrays.copyOfRange(p, 3, 3 + n);
    }
  }

  static byte[] ivFor(byte[] k, byte[] iv, int ctr) {
    byte[] z = iv.clone();
    z[14] ^= (byte) (ctr >> 8);
    z[15] ^= (byte) ctr;
    return aes(Cipher.ENCRYPT_MODE, k, z);
  }

  static byte[] aes(int mode, byte[] k, byte[] block) {
    try {
      Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
      c.init(mode, new SecretKeySpec(k, "AES"));
      return c.doFinal(block);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static byte[] reply(int code, int status, int b2, byte[]... payload) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(code);
    o.write(status);
    o.write(b2);
    o.write(0);
    for (byte[] p : payload) o.writeBytes(p);
    return o.toByteArray();
  }

  static byte[] sha(String alg, byte[]... parts) {
    try {
      MessageDigest d = MessageDigest.getInstance(alg);
      for (byte[] p : parts) d.update(p);
      return d.digest();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static byte[] pad(BigInteger x) {
    byte[] b = x.toByteArray(), r = new byte[128];
    int n = Math.min(b.length, 128);
    System.arraycopy(b, b.length - n, r, 128 - n, n);
    return r;
  }

  static BigInteger num(byte[] b) {
    return new BigInteger(1, b);
  }

  static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /** Flags, complete local name, the drive's 128-bit service UUID. */
  private static byte[] advertisement(String name) {
    byte[] n = ascii(name);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.writeBytes(new byte[] {2, 0x01, 0x06});
    b.write(n.length + 1);
    b.write(0x09);
    b.writeBytes(n);
    b.write(17);
    b.write(0x07);
    long lo = SERVICE.getLeastSignificantBits(), hi = SERVICE.getMostSignificantBits();
    for (int i = 0; i < 8; i++) b.write((int) (lo >>> (8 * i)));
    for (int i = 0; i < 8; i++) b.write((int) (hi >>> (8 * i)));
    return b.toByteArray();
  }
}
