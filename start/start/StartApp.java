/*
 * Brings up WelcomeActivity through its whole Robolectric lifecycle with BackEnd running, prints
 * the visible text of its views and saves a 480 by 800 PNG of the screen. Native graphics mode
 * makes drawing produce real pixels. BackEnd is stopped in finally, so it goes down even when
 * building or drawing throws.
 */
package start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solralio.way2wl.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.BackEnd;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, here on Robolectric: the manifest's application and its
 * launcher activity, with the back-end stand-in up. Prints what the screen shows and saves a
 * picture of it. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackEnd.start();
        try {
            Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            // Fifty rounds of running the main looper's queued work, each followed by a 20 ms
            // sleep, give about a second for answers from other threads to post back before the
            // screen is read.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getTitle());
            print(root);
            // Measuring and laying out at exactly 480 by 800 makes the view tree match the bitmap
            // it draws into.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The screen.png system property chooses the file, and without it the picture goes to
            // target/screen.png.
            String file = System.getProperty("screen.png", "target/screen.png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Picture: " + file);
        } finally {
            BackEnd.stop();
        }
    }

    /**
     * Walks the tree depth first, and a view that is not VISIBLE hides its whole subtree. Button
     * is checked before TextView because a Button is also a TextView, and text views with empty
     * text print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
