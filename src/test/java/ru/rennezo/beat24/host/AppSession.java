package ru.rennezo.beat24.host;

import android.content.DialogInterface;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ru.rennezo.beat24.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * One run of the app from its launcher, driven by a user's actions, one a line (the file in the
 * property {@code start.actions}, else standard input):
 * click ID | type ID TEXT | back | wait SECONDS | row LIST_ID POSITION | menu ID |
 * dialog positive|negative|neutral | home | open | tap ID [X Y] | location LATITUDE LONGITUDE |
 * pick FILE (the gallery or camera hands this file back) |
 * push THEME_ID TEXT (the stub server pushes to demo's registered device) | notification (tap the newest).
 * After each it prints the top activity, its visible texts and the toasts shown, and saves a PNG under target/screens/.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost().touchMode().launch(SplashActivity.class);
        File screens = new File("target/screens");
        show(host, "start", screens);
        String file = System.getProperty("start.actions", "");
        BufferedReader in = new BufferedReader(new InputStreamReader(
                file.isEmpty() ? System.in : new FileInputStream(file), StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "click": host.click(w[1]); break;
                    case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "back": host.back(); break;
                    case "wait": host.waitFor(Double.parseDouble(w[1])); break;
                    case "row": host.row(w[1], Integer.parseInt(w[2])); break;
                    case "menu": host.menu(w[1]); break;
                    case "dialog": host.dialog(w[1].equals("positive") ? DialogInterface.BUTTON_POSITIVE
                            : w[1].equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL);
                        break;
                    case "home": host.home(); break;
                    case "open": host.open(); break;
                    case "pick": host.pick(new File(w[1])); break;
                    case "tap":
                        if (w.length > 2) {
                            String[] xy = w[2].split("\\s+");
                            host.tap(w[1], Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                        } else {
                            host.tap(w[1]);
                        }
                        break;
                    case "location": host.location(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
                    case "push":
                        if (!ru.rennezo.beat24.stubserver.Tariff.push("demo", Integer.parseInt(w[1]), w.length > 2 ? w[2] : "", null)) {
                            System.out.println("! no device registered");
                        }
                        host.settle();
                        break;
                    case "notification": host.tapNotification(); break;
                    default: System.out.println("? " + line); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + line + ": " + e);
            }
            show(host, line, screens);
            if (host.top() == null) {
                System.out.println("(the app has closed)");
                break;
            }
        }
    }

    /** The toasts already printed. */
    private static int toasts;

    private static void show(AppHost host, String action, File screens) {
        System.out.println("> " + action);
        if (host.top() == null) {
            return;
        }
        System.out.println("[" + host.top().getClass().getName() + "] " + host.texts());
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
        if (!host.notifications().isEmpty()) {
            System.out.println("  notifications: " + host.notifications());
        }
        System.out.println("  screen: " + host.screenshot(screens));
    }
}
