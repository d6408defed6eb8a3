package start;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the app under Robolectric against the stand-in server; prints the screen and saves it as target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.launch();
        // The property -Dsettle sets the quiet time in milliseconds; the default is 3000.
        Activity activity = AppHost.settle(Long.getLong("settle", 3000));
        View screen = AppHost.screen();
        StringBuilder out = new StringBuilder("activity: " + activity.getClass().getName() + "\n");
        AppHost.describe(screen, out);
        System.out.println(out);
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        AppHost.savePng(screen, "target/screen.png");
    }
}
