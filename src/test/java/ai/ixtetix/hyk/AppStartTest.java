package ai.ixtetix.hyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ixtetix.hyk.ui.LoginActivity;
import ai.ixtetix.hyk.ui.SplashActivity;
import ai.ixtetix.hyk.utils.HttpUtil;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsAndOpensLoginWithoutNetwork() throws Exception {
        IxteTixApp app = (IxteTixApp) RuntimeEnvironment.getApplication();
        assertEquals("1.0.8", IxteTixApp.getVersionName());
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(HttpUtil.getCookies());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(app.getString(R.string.prompt_bad_network),
                ((TextView) toast.getView().findViewById(R.id.tv_prompt)).getText().toString());
    }
}
