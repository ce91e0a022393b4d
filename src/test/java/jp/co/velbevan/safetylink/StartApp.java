package jp.co.velbevan.safetylink;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part. Runs the stub server, starts the launcher activity (Login) as
 * Android would, follows the activity it starts in turn (the language screen on a first start),
 * then prints the visible texts of the screen in front and saves it to target/screen.png (where
 * Robolectric can draw it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    // Robolectric's real (native) drawing exists for x86-64 Linux only; elsewhere no PNG is made.
    private static final boolean DRAWS = System.getProperty("os.arch").matches("amd64|x86_64");

    static {
        if (DRAWS) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
    }

    @Test
    public void start() throws Exception {
        try (StubServer server = new StubServer()) {
            System.out.println("Stub server (type it as the server URL): " + server.url);
            Activity activity = Robolectric.buildActivity(Login.class).setup().get();
            android.content.Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                activity = (Activity) Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            printTexts(root);
            if (!DRAWS) {
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screen.png");
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
