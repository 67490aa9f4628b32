/*
 * Gives the Robolectric tests their shared steps. There is one backend, reached through the proxy
 * properties, and a polling wait that keeps running the main looper while the app's background
 * threads work. Reflection helpers reach private fields, the page's JavaScript bridge, the SDK's
 * expected signature and FileProvider's cache. Helpers that read results (nextStartedActivity,
 * session, lastLoadedUrl) idle the main looper first, because the app posts its callbacks there
 * and Robolectric runs them only when the looper is idled.
 */
package ai.ixtetix.hyk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import backend.Backend;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Shared test steps: the backend stand-in, waiting on the app's threads, its screens and prompts. */
public abstract class TestSupport {
    /**
     * Backend.start returns its first instance on later calls, so users, codes and files that one
     * test adds stay for later tests unless that test removes them.
     */
    protected static Backend backend;

    /** Started before the first Application is created, since HttpUtil keeps its first client. */
    @BeforeClass
    public static void startBackend() throws Exception {
        // The path is relative to the working directory the tests run in.
        backend = Backend.start(new File("target/backend-files"));
    }

    /**
     * Polls up to 400 rounds of 25 ms, about ten seconds of wall time, then fails with an
     * AssertionError. Each round first runs the main looper's due tasks, so callbacks posted from
     * background threads are delivered before the condition is checked on the test thread.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    static Intent nextStartedActivity() throws InterruptedException {
        AtomicReference<Intent> next = new AtomicReference<>();
        waitUntil(() -> {
            // Each call takes the intent off the application's queue, so the one found is kept in
            // next for the return value.
            next.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // and can be clicked.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Reads a private field of the app's own object. */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static String lastPrompt() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the text of the tv_prompt view inside the latest toast's custom view, so it works
        // only for toasts that carry that layout; it returns null when no toast has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_prompt)).getText().toString();
    }

    /** Calls a method of the page bridge that MainActivity registered, as the page's JavaScript would. */
    static Object js(Activity main, String method, Object... args) throws Exception {
        WebView webView = main.findViewById(R.id.webview);
        Object bridge = shadowOf(webView).getJavascriptInterface("IxteTixJsBridge");
        // Takes the first declared method with this name and argument count, so overloads with the
        // same count are not told apart; setAccessible lets non-public bridge methods be called
        // too.
        for (Method candidate : bridge.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                candidate.setAccessible(true);
                return candidate.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static String lastLoadedUrl(Activity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** A stand-in WeChat: package com.tencent.mm with the signing certificate and SDK version the SDK checks. */
    static void installWechat() throws Exception {
        // The signature string is read from the SDK's own private constant, so the installed
        // package matches whatever the SDK compares against without copying the value here.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        // UtilsTest sends the same number as _mmessage_sdkVersion in its reply intent.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** FileProvider caches its roots in a static field, while each Robolectric test has new folders. */
    static void forgetFileProviderRoots() throws Exception {
        // Clearing the static map makes the next FileProvider lookup build its roots again from
        // the current test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs a SessionManager call and waits for its answer. */
    static boolean session(Consumer<SessionManager.ResultCallback> call) throws InterruptedException {
        // The callback may run on another thread, so the status travels through an
        // AtomicReference; null means no answer yet, and the message is dropped.
        AtomicReference<Boolean> status = new AtomicReference<>();
        call.accept((ok, message) -> status.set(ok));
        waitUntil(() -> status.get() != null);
        return status.get();
    }
}
