/*
 * Robolectric host launcher (the app's host here, in place of a phone): starts the app as Android
 * would, IxteTixApp from the manifest and then the launcher SplashActivity, and opens each screen the
 * app starts, printing its name and the prompts it shows. The backend stand-in serves the files in
 * target/backend-files. Run it with the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import ai.ixtetix.hyk.R;
import ai.ixtetix.hyk.ui.SplashActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import backend.Backend;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final long QUIET_MILLIS = 5000;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start(new File("target/backend-files"));
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        int toasts = 0;
        long lastChange = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastChange < QUIET_MILLIS) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                Toast toast = ShadowToast.getLatestToast();
                TextView prompt = toast.getView().findViewById(R.id.tv_prompt);
                System.out.println("prompt: " + prompt.getText());
                lastChange = System.currentTimeMillis();
            }
            // Robolectric only records the intents passed to startActivity and does not launch
            // them as Android would, so each recorded intent naming a component is built and set
            // up here by hand.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(cls, next).setup().get();
                System.out.println("screen: " + screen.getClass().getSimpleName());
                lastChange = System.currentTimeMillis();
            }
        }
    }
}
