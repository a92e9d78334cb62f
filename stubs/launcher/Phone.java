package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.renranor.datalock_plus.LoginActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import device.Drive;
import server.WebServiceStandIn;

/**
 * Stand-in for the phone around the app under Robolectric (not part of the app): it plays the
 * operating system's part (starts and finishes activities, binds and ends the service, ends the app
 * when it kills its process, answers the Bluetooth consent request), the browser's part for the SSO
 * page (fetches it and hands the redirect back as the deep link) and the user's eyes (prints each
 * screen it reaches).
 */
public final class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    public final List<String> browsed = new ArrayList<>();
    public final WebServiceStandIn server;
    /** The drives near the phone: two of the account of user@example.com (one locked with a password,
     *  one blank) and one of another account; as in stubs/server/data.properties. */
    private final List<Drive> drives = new ArrayList<>();
    private long clock;
    /** What the user answers when the app asks to turn Bluetooth on. */
    public boolean allowBluetooth = true;
    private final boolean print;
    private String lastScreen = "";

    public Phone(boolean print) throws java.io.IOException {
        this.print = print;
        server = WebServiceStandIn.start(8080, java.nio.file.Paths.get("stubs/server/data.properties"));
        // as on a phone, bindService creates the app's service and the last unbind destroys it
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT");
        Drive d1 = new Drive("DataLock Plus 01", "00:11:22:33:44:01", "DL000001", "DLP000000001").install();
        d1.password = "Drive#0101";
        d1.adminPassword = "Adm1n#Drive01";
        d1.locked = true;
        drives.add(d1);
        drives.add(new Drive("DataLock Plus 02", "00:11:22:33:44:02", "DL000002", "DLP000000002").install());
        drives.add(new Drive("DataLock Plus 03", "00:11:22:33:44:03", "DL000003", "DLP000000003").install());
    }

    public Drive drive(int number) {
        return drives.get(number - 1);
    }

    /** Switches the phone off: the activities end, the web service stops. */
    public void close() {
        endScreens();
        server.stop();
    }

    /** Taps the app's icon. */
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(app, "com.renranor.datalock_plus.SplashActivity");
        start(intent);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper for about {@code ms} of the app's time, doing the phone's work in between. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            step();
        }
    }

    /** Runs until the condition holds; false when {@code ms} of the app's time pass first. */
    public boolean until(BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms; t += 50) {
            if (condition.getAsBoolean()) return true;
            step();
        }
        return condition.getAsBoolean();
    }

    private void step() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        if ((clock += 50) % 1000 == 0) drives.forEach(Drive::advertise);
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            start(next);
        }
        boolean topGone = false;
        for (java.util.Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> c = it.next();
            if (!c.get().isFinishing()) continue;
            boolean isTop = c == stack.peek();
            it.remove();
            (isTop ? c.pause().stop() : c).destroy(); // a finished activity below the top ends too
            topGone |= isTop;
        }
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) end();
        if (topGone && !stack.isEmpty()) stack.peek().restart().resume();
        String screen = screen();
        if (print && !screen.equals(lastScreen)) System.out.println("== " + screen);
        lastScreen = screen;
    }

    /** Every screen ends, the top one first. */
    public void endScreens() {
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
    }

    /** The phone's Bluetooth stack ends every running scan (Bluetooth switched off, or the app's process gone). */
    public void endScans() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (ShadowBluetoothLeScanner.ScanParams p : shadowOf(scanner).getActiveScans()) scanner.stopScan(p.scanCallback());
    }

    /** The app killed its process: the system ends what is left of it (screens, service, its scans and links),
     *  and the next start is a new process, with the app's start-up state anew. */
    private void end() {
        endScreens();
        new ArrayList<>(shadowOf(app).getBoundServiceConnections()).forEach(app::unbindService);
        endScans();
        shadowOf(Looper.getMainLooper()).idle(); // the service's end, posted by the last unbind
        ShadowProcess.clearKilledProcesses();
        LoginActivity.token = null;
        app.onCreate();
    }

    private void start(Intent intent) {
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(allowBluetooth);
            shadowOf(top()).receiveResult(intent, allowBluetooth ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            return;
        }
        if (intent.getComponent() == null && intent.getData() != null && intent.getData().getScheme().startsWith("http")) {
            browse(intent.getData().toString());
            return;
        }
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) return;
            intent.setClassName(app, info.activityInfo.name);
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty() && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                endScreens();
            } else if (!stack.isEmpty()) {
                stack.peek().pause().stop();
            }
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The browser: the SSO page redirects to the app's deep link, which opens the app again. */
    private void browse(String url) {
        browsed.add(url);
        if (print) System.out.println("-- browser opens " + url);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            String location = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : null;
            c.disconnect();
            if (location != null && !location.startsWith("http")) {
                start(new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE));
            }
        } catch (java.io.IOException e) {
            if (print) System.out.println("-- browser: " + e);
        }
    }

    /** The top activity's name and visible texts, then the showing dialog's and the last toast. */
    public String screen() {
        StringBuilder b = new StringBuilder(top() == null ? "(no screen)" : top().getClass().getSimpleName());
        if (top() != null) texts(top().getWindow().getDecorView(), b);
        Dialog dialog = dialog();
        if (dialog != null) {
            b.append(" || dialog:");
            texts(dialog.getWindow().getDecorView(), b);
        }
        if (ShadowToast.getTextOfLatestToast() != null) b.append(" || toast: ").append(ShadowToast.getTextOfLatestToast());
        return b.toString();
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void texts(View v, StringBuilder b) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            TextView t = (TextView) v; // a password field shows dots, as on a phone
            b.append(" | ").append(t.getTransformationMethod() instanceof PasswordTransformationMethod
                    ? "\u2022".repeat(t.length()) : t.getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
        }
    }

    /** A view of the showing dialog, else of the top screen, by id name or by its text. */
    public View find(String idOrText) {
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        Dialog dialog = dialog();
        for (View root : dialog != null ? new View[] {dialog.getWindow().getDecorView(), top().getWindow().getDecorView()}
                : new View[] {top().getWindow().getDecorView()}) {
            View v = id != 0 ? root.findViewById(id) : null;
            if (v == null) v = byText(root, idOrText);
            if (v != null) return v;
        }
        throw new IllegalStateException("no view " + idOrText + " on " + screen());
    }

    private static View byText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
        if (!(v instanceof TextView) && text.equalsIgnoreCase(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void type(String id, String text) {
        ((TextView) find(id)).setText(text);
    }

    /** Taps the view; a tap on a text that takes no taps lands on the nearest ancestor that does (e.g. a list row). */
    public void click(String idOrText) {
        View v = find(idOrText);
        while (!v.isClickable() && v.getParent() instanceof View && ((View) v.getParent()).getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        run(100);
    }

    public void menu(String id) {
        int item = app.getResources().getIdentifier(id, "id", app.getPackageName());
        View bar = top().findViewById(app.getResources().getIdentifier("toolbar", "id", app.getPackageName()));
        // the screens' menus live on their own toolbars, not on the action bar
        if (!(bar instanceof androidx.appcompat.widget.Toolbar)
                || !((androidx.appcompat.widget.Toolbar) bar).getMenu().performIdentifierAction(item, 0)) {
            shadowOf(top()).clickMenuItem(item);
        }
        run(100);
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.onBackPressed();
        else top().onBackPressed();
        run(100);
    }
}
