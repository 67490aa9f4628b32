/*
 * Drives the register and forgotten-password flows end to end against the backend started in
 * TestSupport. fillForm clicks a Login link, opens the requested ResetAccountActivity from the
 * captured intent, asks for an SMS code, and copies the code the backend recorded for that mobile
 * into the form. The register test then checks the 60-second resend countdown, the start of Main
 * with the signup marker, and that Login finishes once it is handed the register result code. The
 * reset test first submits a wrong code, then the real one, and both tests confirm the new
 * password through backend.users.
 */
package ai.ixtetix.hyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ixtetix.hyk.ui.LoginActivity;
import ai.ixtetix.hyk.ui.MainActivity;
import ai.ixtetix.hyk.ui.ResetAccountActivity;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ResetAccountActivityTest extends TestSupport {
    /** Opens the account screen from Login's link, asks for a code and fills the form with it. */
    private static ResetAccountActivity fillForm(LoginActivity login, int link, String mobile, String pwd)
            throws Exception {
        login.findViewById(link).performClick();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).getNextStartedActivity(); // the same start, so the next one found is the screen's own
        // Robolectric records started activities but does not launch them, so the screen is built
        // directly from the intent Login created, and it sees the same extras Login put in.
        ResetAccountActivity screen = open(ResetAccountActivity.class, request.intent);
        ((EditText) screen.findViewById(R.id.editor_phone_number)).setText(mobile);
        TextView getCode = screen.findViewById(R.id.tv_get_verify_code);
        getCode.performClick();
        // The button is already disabled when the click returns, before the code request has been
        // answered.
        assertFalse(getCode.isEnabled());
        // Sending the code is asynchronous, so this waits for the sent prompt; the backend has
        // stored the code by then, and without the wait backend.codes could still hold nothing for
        // this mobile.
        waitUntil(() -> screen.getString(R.string.prompt_secure_code_send).equals(lastPrompt()));
        ((EditText) screen.findViewById(R.id.editor_verify_code)).setText(backend.codes.get(mobile));
        ((EditText) screen.findViewById(R.id.editor_password)).setText(pwd);
        return screen;
    }

    @Test
    public void registersANewUserOpensMainAndClosesLogin() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        ResetAccountActivity register = fillForm(login, R.id.tv_register, "13700000001", "new-pass");
        TextView getCode = register.findViewById(R.id.tv_get_verify_code);
        // The countdown starts at 60, and one second of looper time moves it to 59, so it ticks on
        // the main looper rather than on wall time.
        assertEquals("Retry in 60 s", getCode.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Retry in 59 s", getCode.getText().toString());

        register.findViewById(R.id.btn_complete).performClick();
        waitUntil(() -> register.getString(R.string.prompt_register_success).equals(lastPrompt()));
        // idle() in waitUntil runs only tasks that are already due, so looper time is pushed on
        // two seconds to let a delayed start of Main run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent main = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("new-pass", backend.users.get("13700000001"));

        // Robolectric does not pass results between activities, so the register screen's result
        // code is handed to Login by hand, and Login must finish on BIZ_TYPE_REGISTER.
        assertEquals(ResetAccountActivity.BIZ_TYPE_REGISTER, shadowOf(register).getResultCode());
        shadowOf(login).receiveResult(new Intent(login, ResetAccountActivity.class),
                shadowOf(register).getResultCode(), null);
        assertTrue(login.isFinishing());
        WebView webView = open(MainActivity.class, main).findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("#/?signup=1"));

        // After the rest of the 60 seconds the countdown ends, and the button is enabled again
        // with its original label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(getCode.isEnabled());
        assertEquals(register.getString(R.string.get_verify_code), getCode.getText().toString());
    }

    @Test
    public void resetsThePasswordAndOpensMain() throws Exception {
        backend.users.put("13700000002", "old-pass");
        LoginActivity login = open(LoginActivity.class, null);
        ResetAccountActivity reset = fillForm(login, R.id.tv_forget_pwd, "13700000002", "reset-pass");

        ((EditText) reset.findViewById(R.id.editor_verify_code)).setText("123");
        reset.findViewById(R.id.btn_complete).performClick();
        assertEquals(reset.getString(R.string.error_code), lastPrompt());
        ((EditText) reset.findViewById(R.id.editor_verify_code)).setText(backend.codes.get("13700000002"));

        reset.findViewById(R.id.btn_complete).performClick();
        Intent main = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Unlike registering, a reset starts Main without PARAM_NEW_USER set.
        assertFalse(main.getBooleanExtra(MainActivity.PARAM_NEW_USER, false));
        assertEquals("reset-pass", backend.users.get("13700000002"));
    }
}
