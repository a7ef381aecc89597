package com.mivorio.dev674155.app715704;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (surefire's default includes skip it): starts the app like a user would.
 *   mvn -q test -Dtest=StartApp [-Dapp.page=Audio233690] [-Dapp.seconds=5] [-Dapp.screenshot=target/screen.png]
 * Launches the manifest's LAUNCHER activity (and, with app.page, taps that row of the home list),
 * keeps it resumed, prints the screen, saves a PNG. The local server of the remote tracks runs meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        try (TestServer server = new TestServer()) {
            String page = System.getProperty("app.page");
            show(page == null ? AppLauncher.launch().get() : AppLauncher.open(page).get());
        }
    }

    private static void show(Activity activity) throws Exception {
        // the activity stays resumed while the (virtual) main-looper clock runs for app.seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("app.seconds", 1)));

        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getComponentName().flattenToShortString()
                + " resumed, title: " + activity.getTitle());
        dump(decor, "");

        File png = new File(System.getProperty("app.screenshot", "target/screenshots/"
                + activity.getClass().getSimpleName() + ".png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + ": " + png);
    }

    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // id without a resource name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        line.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
