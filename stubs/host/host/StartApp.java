// The host's part: runs the app's launcher under Robolectric against the API replacement, follows the
// activities it starts as the system would, prints the visible texts of the screen and writes a PNG of it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.evtevik.android.ActivitySplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Runs the main looper, its clock keeping pace with real time, until done holds or ms pass. */
    public static boolean settle(long ms, BooleanSupplier done) {
        long last = System.currentTimeMillis(), end = last + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - last));
            last = System.currentTimeMillis();
            if (done != null && done.getAsBoolean()) {
                return true;
            }
            if (last >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void settle(long ms) {
        settle(ms, null);
    }

    /** Starts each activity that was asked for, as the system would; returns the last one started. */
    public static Activity follow(Activity current) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(c, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return current;
    }

    /** Draws the view once, as the screen would; the host draws no frames by itself. */
    public static void frame(View v) {
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A finger pulls the swipe layout down; its spinner's animation then ends in the next drawn frames. */
    public static void pull(ViewGroup swipe) {
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 800; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
        for (int i = 0; i < swipe.getChildCount(); i++) {
            Animation spin = swipe.getChildAt(i).getAnimation();
            if (spin != null) {
                spin.setDuration(0);
            }
        }
        frame(swipe);
        frame(swipe);
    }

    /** The texts of the shown text views under v, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    public static void png(Activity a, String path) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        ApiServer.ensureStarted();
        Activity a = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        settle(Long.getLong("start.wait", 4000));
        a = follow(a);
        settle(2000);
        System.out.println("Screen: " + a.getClass().getSimpleName());
        for (String text : texts(a.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        String path = System.getProperty("start.png", "target/start.png");
        png(a, path);
        System.out.println("Picture: " + path);
    }
}
