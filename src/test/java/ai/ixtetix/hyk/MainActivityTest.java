/*
 * Exercises the main screen: the page it loads with a Referer header and the session cookie, the
 * back arrow, and the offline error page with refresh. It also covers double Back to leave with
 * cache cleanup on destroy, and the JavaScript bridge methods the page calls. js(main, name, args)
 * invokes a bridge method as the page would. After each view-changing call the tests idle the main
 * looper before checking views. logIn seeds a user on the test backend and logs in before the
 * screen opens.
 */
package ai.ixtetix.hyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ixtetix.hyk.ui.LoginActivity;
import ai.ixtetix.hyk.ui.MainActivity;
import ai.ixtetix.hyk.utils.HttpUtil;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {
    /**
     * Page the screen loads first and returns to when there is no history left.
     */
    private static final String HOME = "https://cdn.shop.example/activity/mall/dist/index.html#/";

    private static void logIn(String mobile) throws Exception {
        backend.users.put(mobile, "secret");
        assertTrue(session(callback -> SessionManager.login(mobile, "secret", callback)));
    }

    /**
     * The back arrow, logo, title and right button live in the action bar's custom view, not the
     * activity layout, so they are looked up there.
     */
    private static View bar(Activity main, int id) {
        return main.getActionBar().getCustomView().findViewById(id);
    }

    @Test
    public void showsTheHomePageAndGoesBack() throws Exception {
        logIn("13600000001");
        MainActivity main = open(MainActivity.class, null);
        WebView webView = main.findViewById(R.id.webview);
        assertEquals(HOME, lastLoadedUrl(main));
        assertEquals("http://www.shop.example", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals(View.INVISIBLE, bar(main, R.id.iv_back).getVisibility());
        // Logging in must also copy the session cookie into the WebView's CookieManager for the
        // service host, so page requests carry JSESSIONID.
        assertTrue(CookieManager.getInstance().getCookie("www.service.example").contains("JSESSIONID="));

        // Back handling order: a back URL set by the page is loaded first and then used up. After
        // that the WebView's own history is used while canGoBack is true. With neither, home is
        // reloaded.
        js(main, "loadUrl", "https://cdn.shop.example/goods/1");
        js(main, "loadUrl", "https://cdn.shop.example/goods/2");
        shadowOf(webView).setCanGoBack(true);
        js(main, "setBackUrl", "https://cdn.shop.example/list");
        bar(main, R.id.iv_back).performClick();
        assertEquals("https://cdn.shop.example/list", lastLoadedUrl(main));
        bar(main, R.id.iv_back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        bar(main, R.id.iv_back).performClick();
        assertEquals(HOME, lastLoadedUrl(main));
    }

    @Test
    public void showsTheErrorPageAndRefreshes() {
        // PARAM_SHOW_BADNET opens straight into the error view with the WebView and action bar
        // hidden; refresh swaps the views back and reloads home.
        MainActivity main = open(MainActivity.class,
                new Intent().putExtra(MainActivity.PARAM_SHOW_BADNET, true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.error_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.webview).getVisibility());
        assertFalse(main.getActionBar().isShowing());

        main.findViewById(R.id.btn_refresh).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.error_view).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.webview).getVisibility());
        assertEquals(HOME, lastLoadedUrl(main));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesAndDestroyClearsTheCache() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The first Back only prompts. After 2.1 s, past the two-second window, the next Back
        // counts as a first one again. Only a second Back inside the window finishes the screen.
        main.onBackPressed();
        assertEquals(main.getString(R.string.prompt_exit), lastPrompt());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // Mounting external storage gives getExternalCacheDir a folder; destroy must delete the
        // files in it, shown by a planted file vanishing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File cached = new File(main.getExternalCacheDir(), "old.png");
        assertTrue(cached.createNewFile());
        controller.pause().stop().destroy();
        assertFalse(cached.exists());
    }

    @Test
    public void bridgeNavigationAndSession() throws Exception {
        logIn("13600000002");
        MainActivity main = open(MainActivity.class, null);
        assertEquals("1.0.8", js(main, "getAppVersion"));
        assertEquals(true, js(main, "copyText", "invite code 42"));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Logout with a live session ends it on the server, drops the local cookie, opens login
        // and finishes main.
        js(main, "logout");
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(backend.sessions.containsValue("13600000002"));
        assertFalse(HttpUtil.isCookieExist());

        // A second logout with no session shows the server's error text as a prompt and keeps the
        // screen open.
        MainActivity again = open(MainActivity.class, null);
        js(again, "logout");
        waitUntil(() -> "Not logged in".equals(lastPrompt()));
        assertFalse(again.isFinishing());

        // openLogin drops the cookie even though the session is live again, so login starts
        // without it.
        logIn("13600000002");
        js(again, "openLogin");
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertFalse(HttpUtil.isCookieExist());
    }

    @Test
    public void bridgeSetsTheActionBar() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        js(main, "showActionBar", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.getActionBar().isShowing());
        js(main, "showActionBar", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getActionBar().isShowing());

        // Passing the app's own name shows the logo instead of title text; any other title hides
        // the logo and shows the text.
        js(main, "setActionBarTitle", main.getString(R.string.app_name));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar(main, R.id.iv_logo).getVisibility());
        assertEquals(View.INVISIBLE, bar(main, R.id.tv_title).getVisibility());
        js(main, "setActionBarTitle", "My team");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, bar(main, R.id.iv_logo).getVisibility());
        assertEquals("My team", ((TextView) bar(main, R.id.tv_title)).getText().toString());

        // The int passed is used as an ARGB colour for the window's background.
        js(main, "setBackground", 0xFF00FF00);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF00FF00, ((ColorDrawable) main.getWindow().getDecorView().getBackground()).getColor());

        TextView right = (TextView) bar(main, R.id.tv_right);
        // Each setter fills the right button with its string resource and shows it. Only
        // team_manage and goods_share also put an icon above the text. A click calls the given
        // callback as javascript:name().
        String[][] buttons = {{"setRightActionBarTeam", "team_manage"}, {"setRightActionBarShare", "goods_share"},
                {"setRightActionBarSave", "save"}, {"setRightActionBarReTransmit", "retransmit"}};
        for (String[] button : buttons) {
            js(main, button[0], "onRight");
            shadowOf(Looper.getMainLooper()).idle();
            int text = main.getResources().getIdentifier(button[1], "string", main.getPackageName());
            assertEquals(main.getString(text), right.getText().toString());
            assertEquals(View.VISIBLE, right.getVisibility());
            assertEquals(text == R.string.team_manage || text == R.string.goods_share,
                    right.getCompoundDrawables()[1] != null);
        }
        right.performClick();
        assertEquals("javascript:onRight()", lastLoadedUrl(main));
        // The button is hidden with INVISIBLE, so it keeps its space in the bar.
        js(main, "setRightActionBarNull");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, right.getVisibility());

        js(main, "showBackBtn");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar(main, R.id.iv_back).getVisibility());
        js(main, "hideBackBtn");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, bar(main, R.id.iv_back).getVisibility());
    }

    @Test
    public void specialLinksStartTheirApps() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        WebView webView = main.findViewById(R.id.webview);
        // shouldOverrideUrlLoading returns true for links the app handles itself. Pay and tel
        // links become ACTION_VIEW intents. The launchApp link starts WeChat's launcher only when
        // it is installed and otherwise starts nothing. A plain https link returns false, so the
        // WebView loads it.
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", pay.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:4001234567"));
        assertEquals("tel:4001234567", shadowOf(main).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://launchApp"));
        assertNull(shadowOf(main).getNextStartedActivity());
        installWechat();
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://launchApp"));
        assertEquals("com.tencent.mm.ui.LauncherUI",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://cdn.shop.example/goods/3"));
    }
}
