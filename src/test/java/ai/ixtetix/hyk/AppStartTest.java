/*
 * Checks where the splash screen routes on start. A logged-out user goes to login and a live saved
 * session goes to main. With a saved session but the server unreachable, the user gets a
 * bad-network prompt and then main with its error page, or login once the cookie is removed.
 * Network failure comes from pointing the http.proxyPort system property at a local port that
 * either refuses connections or never answers. routeFromSplash returns the Intent the splash
 * started, so each test reads only the target class.
 */
package ai.ixtetix.hyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ixtetix.hyk.ui.LoginActivity;
import ai.ixtetix.hyk.ui.MainActivity;
import ai.ixtetix.hyk.ui.SplashActivity;
import ai.ixtetix.hyk.utils.HttpUtil;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends TestSupport {
    private static Intent routeFromSplash() throws Exception {
        open(SplashActivity.class, null);
        return nextStartedActivity();
    }

    @Test
    public void startsAndOpensLoginWhenLoggedOut() throws Exception {
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals("1.0.8", IxteTixApp.getVersionName());
        // Clears any saved session first, so the route depends only on this test's state.
        session(SessionManager::logout);

        assertEquals(LoginActivity.class.getName(), routeFromSplash().getComponent().getClassName());
    }

    @Test
    public void opensMainWhenTheSavedSessionIsLive() throws Exception {
        backend.users.put("13800000001", "secret1");
        assertTrue(session(callback -> SessionManager.login("13800000001", "secret1", callback)));

        assertEquals(MainActivity.class.getName(), routeFromSplash().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkShowsThePromptThenMainErrorPageOrLogin() throws Exception {
        backend.users.put("13800000002", "secret2");
        assertTrue(session(callback -> SessionManager.login("13800000002", "secret2", callback)));
        String proxyPort = System.getProperty("http.proxyPort");
        // Binding port 0 picks a free port, and closing the socket at the end of the try leaves
        // that port refusing connections, so requests sent through the proxy fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            Intent next = routeFromSplash();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.prompt_bad_network), lastPrompt());
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            MainActivity main = open(MainActivity.class, next);
            assertEquals(View.VISIBLE, main.findViewById(R.id.error_view).getVisibility());

            // With the cookie gone the splash no longer treats the user as logged in, so even
            // without network it routes to login.
            HttpUtil.removeCookie();
            assertEquals(LoginActivity.class.getName(), routeFromSplash().getComponent().getClassName());
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    @Test
    public void splashLeftBeforeTheCheckAnswersOpensNothing() throws Exception {
        String proxyPort = System.getProperty("http.proxyPort");
        ActivityController<SplashActivity> splash;
        // Unlike the closed port above, this socket stays open while the splash starts and is
        // finished, so the check hangs. Closing it afterwards lets the check fail late, after the
        // activity is gone.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            splash = Robolectric.buildActivity(SplashActivity.class).setup().pause().resume();
            splash.get().finish(); // what Back does to it before Android 12
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
        // Waits up to 400 × 25 ms = 10 s for the splash's handler to queue a message with what 1,
        // then idles the main looper so it is handled. A finished splash must then show no prompt
        // and start no screen.
        Handler handler = (Handler) field(splash.get(), "mHandler");
        for (int i = 0; i < 400 && !handler.hasMessages(1); i++) {
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastPrompt());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
