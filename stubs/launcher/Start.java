package launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric, its host here, on a phone played by {@link Phone}
 * with the stand-ins of the web service and the drives. Reads the user's actions from standard
 * input, one a line: {@code type ID TEXT}, {@code click ID-OR-TEXT}, {@code menu ID}, {@code back},
 * {@code wait SECONDS}, {@code launch} (taps the app's icon), {@code quit}; prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void phone() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        Phone phone = new Phone(true);
        phone.launch();
        for (String line; !"quit".equals(line = lines.poll(0, TimeUnit.MILLISECONDS)); ) {
            if (line == null) {
                phone.run(200);
                continue;
            }
            System.out.println("> " + line);
            String[] w = line.trim().split(" ", 3);
            try {
                switch (w[0]) {
                    case "type": phone.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "click": phone.click(line.trim().substring(6)); break;
                    case "menu": phone.menu(w[1]); break;
                    case "back": phone.back(); break;
                    case "launch": phone.launch(); break;
                    case "wait": phone.run((long) (Double.parseDouble(w[1]) * 1000)); break;
                    default: System.out.println("?? type|click|menu|back|wait|launch|quit");
                }
            } catch (RuntimeException e) {
                System.out.println("!! " + e.getMessage());
            }
        }
        phone.close();
    }
}
