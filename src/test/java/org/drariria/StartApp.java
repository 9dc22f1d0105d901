/*
 * Starts the app under Robolectric and shows its first screen as text and as an image. It builds
 * MainActivity and, if that starts another activity, builds that one from the intent. It then
 * prints every visible non-empty text or hint in the view tree and draws the decor view into a PNG
 * at target/start-screen.png. Native graphics mode and the 360×640 dp xhdpi configuration make the
 * drawing produce real pixels at a fixed size.
 */
package org.drariria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.drariria.activities.MainActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the back-end stand-in, then AlarmApp and MainActivity under
 * Robolectric against it, follows the screen MainActivity routes to, prints what it shows and writes
 * target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        System.out.println("Back-end stand-in at " + server.getBaseUrl());
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // MainActivity may route elsewhere, such as to login when no user exists. Only that first
        // started activity is followed.
        if (next != null) {
            // asSubclass throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(c, next).setup().get();
        }
        System.out.println("First screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        print(root);
        // The bitmap takes the decor view's size, which is 720×1280 px for a full 360×640 dp
        // window at xhdpi (2 px per dp).
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private void print(View v) {
        // Returns for views that are not VISIBLE, which skips their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Only an EditText shows its hint, in parentheses after its text. A view with neither
            // text nor hint is not printed.
            String hint = t instanceof EditText && t.getHint() != null ? " (" + t.getHint() + ")" : "";
            if (t.getText().length() > 0 || hint.length() > 0)
                System.out.println("  " + v.getClass().getSimpleName() + ": " + t.getText() + hint);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
