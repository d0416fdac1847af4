package tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.StubServer;

/**
 * The start command (start.sh): boots the stand-in server on loopback, lets the app load its
 * organisation from it, starts one activity under Robolectric with the real Application class,
 * prints the view tree (class, #id, text) and, with -Dlaunch.screenshot=file.png, writes a PNG
 * (native graphics: x86 only).
 * Arguments: [activity class] [KEY=VALUE string extras...]; the default activity is the launcher.
 */
public final class LaunchActivity {
    public static void main(String[] args) throws Exception {
        System.setProperty("launch.args", String.join("\u0001", args));
        StubServer server = StubServer.start();
        System.out.println("Stand-in server at " + server.getUrl());
        Result result = new JUnitCore().run(Request.method(Launcher.class, "launch"));
        server.stop();
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Not a test of the suite: surefire only runs classes named *Test. */
    @RunWith(RobolectricTestRunner.class)
    public static class Launcher {
        @Test
        public void launch() throws Exception {
            String joined = System.getProperty("launch.args", "");
            String[] args = joined.isEmpty() ? new String[0] : joined.split("\u0001");
            ApplicationLevel.getInstance().refreshOrgConfig();
            String name = args.length > 0 && !args[0].contains("=") ? args[0]
                    : "com.galridex.reader.home.activities.HomeActivity";
            Intent intent = new Intent().setClassName("com.swadcooking.android", name);
            for (String arg : args) {
                int eq = arg.indexOf('=');
                if (eq > 0) {
                    intent.putExtra(arg.substring(0, eq), arg.substring(eq + 1));
                }
            }
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup()) {
                for (int i = 0; i < 20; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
                Activity activity = controller.get();
                View root = activity.getWindow().getDecorView();
                int w = 1080, h = 1920;
                root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, w, h);
                System.out.println("Started " + type.getName() + " (title: " + activity.getTitle() + ")");
                dump(root, 0, activity.getResources());
                String png = System.getProperty("launch.screenshot");
                if (png != null) {
                    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    try (OutputStream out = new FileOutputStream(png)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("Screenshot written to " + png);
                }
            }
        }

        private static void dump(View v, int depth, Resources res) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) line.append("  ");
            line.append(v.getClass().getSimpleName());
            if (v.getId() != View.NO_ID) {
                try {
                    line.append(" #").append(res.getResourceEntryName(v.getId()));
                } catch (Resources.NotFoundException e) {
                    line.append(" #").append(Integer.toHexString(v.getId()));
                }
            }
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                line.append(" \"").append(((TextView) v).getText()).append('"');
            }
            if (v.getVisibility() != View.VISIBLE) line.append(" (hidden)");
            System.out.println(line);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, res);
            }
        }
    }
}
