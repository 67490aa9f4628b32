/*
 * Drives the login screen through its checks in order: phone format, then an empty password, then
 * password length, then server replies. The replies cover an unreadable answer, a wrong password
 * and success, which opens main and finishes the login screen. The second test covers the icon
 * that shows or hides the password and the clear icon drawn at the right end of a focused field.
 */
package ai.ixtetix.hyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.ixtetix.hyk.enums.HttpError;
import ai.ixtetix.hyk.ui.LoginActivity;
import ai.ixtetix.hyk.ui.MainActivity;

import android.os.SystemClock;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends TestSupport {
    @Test
    public void checksTheInputThenLogsIn() throws Exception {
        backend.users.put("13900000001", "right-pass");
        LoginActivity login = open(LoginActivity.class, null);
        EditText phone = login.findViewById(R.id.editor_phone_number);
        EditText password = login.findViewById(R.id.editor_password);

        // Ten digits, and eleven digits starting with 2, both get the phone prompt; eleven digits
        // starting with 1 pass to the password checks.
        phone.setText("1390000000");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.prompt_write_phone), lastPrompt());
        phone.setText("23900000001");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.prompt_write_phone), lastPrompt());

        phone.setText("13900000001");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.prompt_write_password), lastPrompt());
        // Five characters gets the length prompt, and only after the empty-password prompt, so the
        // empty check runs first.
        password.setText("12345");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.prompt_password), lastPrompt());

        password.setText("right-pass");
        // An HTML page instead of the expected reply must surface as DATA_ERROR's message; the
        // finally clears it so the later clicks reach the real login.
        backend.maintenancePage = "<html>Back soon</html>";
        try {
            login.findViewById(R.id.btn_login).performClick();
            waitUntil(() -> HttpError.DATA_ERROR.getMessage().equals(lastPrompt()));
        } finally {
            backend.maintenancePage = null;
        }

        password.setText("wrong-pass");
        login.findViewById(R.id.btn_login).performClick();
        // A failed login shows the server's own message text as the prompt.
        waitUntil(() -> "Wrong password".equals(lastPrompt()));

        password.setText("right-pass");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void togglesThePasswordAndClearsAField() {
        LoginActivity login = open(LoginActivity.class, null);
        EditText password = login.findViewById(R.id.editor_password);
        password.setText("secret");

        login.findViewById(R.id.iv_toggle_visible).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        // Making the password visible keeps the cursor at the end: 6 for the six-character text.
        assertEquals(6, password.getSelectionStart());
        login.findViewById(R.id.iv_toggle_visible).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        assertNull(password.getCompoundDrawables()[2]);
        password.requestFocus();
        assertNotNull(password.getCompoundDrawables()[2]);
        // An ACTION_UP one pixel inside the right padding lands on the clear icon; it must empty
        // the field and remove the icon.
        long now = SystemClock.uptimeMillis();
        password.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                password.getWidth() - password.getPaddingRight() - 1, password.getHeight() / 2f, 0));
        assertEquals("", password.getText().toString());
        assertNull(password.getCompoundDrawables()[2]);
    }
}
