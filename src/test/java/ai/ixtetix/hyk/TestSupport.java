package ai.ixtetix.hyk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Shared test steps: the backend stand-in, waiting on the app's threads, its screens and prompts. */
final class TestSupport {
    private TestSupport() {
    }

    /** Started before the first Application is created, since HttpUtil keeps its first client. */
    static Backend backend() throws Exception {
        return Backend.start(new File("target/backend-files"));
    }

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
            next.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String lastPrompt() {
        Toast toast = ShadowToast.getLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.tv_prompt)).getText().toString();
    }

    /** Runs a SessionManager call and waits for its answer. */
    static boolean session(Consumer<SessionManager.ResultCallback> call) throws InterruptedException {
        AtomicReference<Boolean> status = new AtomicReference<>();
        call.accept((ok, message) -> status.set(ok));
        waitUntil(() -> status.get() != null);
        return status.get();
    }
}
