/*
 * One screen serves two flows chosen by the PARAM_BIZ_TYPE extra: password reset and new-account
 * registration. The user first requests a verification code through SessionManager.getSecureCode,
 * which locks the request link and starts a one-second countdown on mHandler. onComplete then
 * checks the phone, a four-character code and the password, and calls either resetAccount or
 * register. Results come back through AccountRunnable on the UI thread, and success ends in
 * goToMain, which opens MainActivity and reports BIZ_TYPE_REGISTER so the login screen also
 * closes.
 */
package ai.ixtetix.hyk.ui;

import ai.ixtetix.hyk.R;
import ai.ixtetix.hyk.SessionManager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class ResetAccountActivity extends Activity {
    private static final String LOG_TAG = "ResetAccountActivity";

    /**
     * The two mode values double as activity result codes: BIZ_TYPE_REGISTER is returned after
     * MainActivity opens, BIZ_TYPE_RESET otherwise.
     */
    public static final int BIZ_TYPE_RESET = 0;
    public static final int BIZ_TYPE_REGISTER = 1;

    public static final String PARAM_BIZ_TYPE = "param.biz.type";

    /**
     * Seconds left before a new code may be requested; counts down from 60 and is set back to 60
     * when the countdown ends.
     */
    private int mTimerCounter = 60;
    private EditText mPhoneNumEditor;
    private EditText mPasswordEditor;
    private EditText mSecCodeEditor;
    private int mBizType = BIZ_TYPE_RESET;
    private Dialog mProgressDialog = null;
    /**
     * Result code handed to setResult; stays BIZ_TYPE_RESET unless goToMain runs.
     */
    private int mResultCode = BIZ_TYPE_RESET;
    private boolean mPwdHidden = true;
    /**
     * Runs the countdown ticks and the delayed jump after registration; onDestroy clears it.
     */
    private Handler mHandler = new Handler();

    /**
     * Get-code link; disabled while a request is pending and for the whole countdown.
     */
    TextView mTvVerifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "onCreate");

        // Same status bar setup as the login screen, except the bar takes the action bar color
        // instead of being transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //绘制系统栏背景
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //取消半透明状态栏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置状态栏图标是黑色还是白色
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            //设置状态栏颜色
            getWindow().setStatusBarColor(getResources().getColor(R.color.actionbar_bg, null));
        }

        setContentView(R.layout.activity_reset_account);

        Intent intent = getIntent();
        if(intent != null) {
            // A missing intent or a missing extra leaves the screen in reset mode.
            mBizType = intent.getIntExtra(PARAM_BIZ_TYPE, BIZ_TYPE_RESET);
        }

        // The title follows the mode: forget-password for reset, register for any other value.
        initCustomActionBar((mBizType == BIZ_TYPE_RESET) ?
                                    R.string.forget_password : R.string.register);

        mPhoneNumEditor = findViewById(R.id.editor_phone_number);
        mPasswordEditor = findViewById(R.id.editor_password);
        mTvVerifyCode = findViewById(R.id.tv_get_verify_code);
        mSecCodeEditor = findViewById(R.id.editor_verify_code);
    }

    /**
     * Replaces the action bar with the inflated actionbar layout, stretched to full width and
     * height and showing only the custom view; does nothing when the theme has no action bar.
     */
    private void initCustomActionBar(int titleResId) {
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        LayoutInflater inflater = LayoutInflater.from(this);
        View customActionBarView = inflater.inflate(R.layout.actionbar, null);

        TextView tvTitle = customActionBarView.findViewById(R.id.tv_title);
        tvTitle.setText(titleResId);

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setCustomView(customActionBarView, layoutParams);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");

        // Drops pending countdown ticks and the delayed goToMain, so they cannot touch views or
        // start MainActivity after this activity is gone.
        mHandler.removeCallbacksAndMessages(null);

        setResult(mResultCode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void onViewClick(View view) {
        switch(view.getId()) {

            // The back icon in the custom action bar behaves like the system back key.
            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.tv_get_verify_code:
                // Get secure code
                getVerifyCode();
                break;

            case R.id.btn_complete:
                // Check input, then reset password or register
                onComplete();
                break;
            case R.id.iv_toggle_visible:
                ImageView toggleView = findViewById(R.id.iv_toggle_visible);
                if (mPwdHidden) {
                    toggleView.setImageResource(R.drawable.pwd_visible);
                    mPasswordEditor.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else {
                    toggleView.setImageResource(R.drawable.pwd_invisible);
                    mPasswordEditor.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Same toggle as on the login screen: flip the flag, then put the cursor back at
                // the end of the text.
                mPwdHidden = !mPwdHidden;
                int len = mPasswordEditor.getText().toString().length();
                mPasswordEditor.setSelection(len);
                break;
        }
    }

    /**
     * newUser adds the PARAM_NEW_USER extra. The result is BIZ_TYPE_REGISTER in both modes, so
     * LoginActivity also finishes.
     */
    private void goToMain(boolean newUser) {
        // Jump to main interface
        Intent intent = new Intent(this, MainActivity.class);
        if(newUser) {
            intent.putExtra(MainActivity.PARAM_NEW_USER, true);
        }
        startActivity(intent);

        mResultCode = BIZ_TYPE_REGISTER;
        setResult(mResultCode);
        finish();
    }

    private void getVerifyCode() {
        String phoneNumber = mPhoneNumEditor.getText().toString();
        // Same phone rule as login: at least 11 characters, the first one '1'.
        if (phoneNumber.length() < 11 || phoneNumber.charAt(0) != '1') {
            // Check phone number
            PopupDialogBuilder.showToastExt(this, R.drawable.warn, R.string.prompt_write_phone);
            mPhoneNumEditor.requestFocus();
            return;
        }

        mTvVerifyCode.setEnabled(false);
        // The result is moved to the UI thread before any view is touched.
        SessionManager.getSecureCode(phoneNumber, new SessionManager.ResultCallback() {
            @Override
            public void onResult(boolean success, String content) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The button is disabled when the code is requested, so a second request
                        // or countdown cannot start while one is pending or running. The label
                        // shows 60 first.
                        if(success) {

                            // Tick trace: 60 is shown now; after 1 s the counter drops to 59 and
                            // is shown, and so on; when a tick takes it from 1 to 0, the label
                            // reverts, the counter returns to 60 and the link is re-enabled, about
                            // 60 s after the code was sent.
                            mTvVerifyCode.setText(String.format(getString(R.string.retry_format),
                                    mTimerCounter));
                            mTvVerifyCode.setEnabled(false);
                            mTvVerifyCode.setTextColor(getResources().getColor(R.color.disabled_text));

                            // Count down once a second before a new code may be requested
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(--mTimerCounter > 0) {
                                        mTvVerifyCode.setText(String.format(getString(R.string.retry_format),
                                                mTimerCounter));

                                        // Re-posts this same runnable, so each tick schedules the
                                        // next one.
                                        mHandler.postDelayed(this, 1000);
                                    } else {
                                        mTvVerifyCode.setText(R.string.get_verify_code);
                                        // Reset before re-enabling, so the next successful request
                                        // starts again from 60.
                                        mTimerCounter = 60;
                                        mTvVerifyCode.setEnabled(true);
                                        mTvVerifyCode.setTextColor(
                                                getResources().getColor(R.color.enabled_text));
                                    }
                                }
                            }, 1000);

                            PopupDialogBuilder.showToast(ResetAccountActivity.this,
                                    R.string.prompt_secure_code_send);

                        } else {
                            // Get secure code failed
                            mTvVerifyCode.setEnabled(true);
                            // On failure the link is re-enabled at once so the user can retry, and
                            // the message from SessionManager is shown.
                            PopupDialogBuilder.showToastExt(ResetAccountActivity.this, R.drawable.warn, content);
                        }
                    }
                });
            }
        });
    }

    private void onComplete() {
        Log.d(LOG_TAG, "resetAccount");

        String phoneNumber = mPhoneNumEditor.getText().toString();
        if(phoneNumber.length() < 11 || phoneNumber.charAt(0) != '1') {
            // Check phone number
            PopupDialogBuilder.showToastExt(this, R.drawable.warn, R.string.prompt_write_phone);
            mPhoneNumEditor.requestFocus();
            return;
        }

        String secCode = mSecCodeEditor.getText().toString();
        // The code must be exactly 4 characters; for example, "123" and "12345" are rejected. Its
        // content is not checked to be digits.
        if (secCode.length() != 4) {
            // Check secure code
            PopupDialogBuilder.showToastExt(this,R.drawable.warn, R.string.error_code);
            mSecCodeEditor.requestFocus();
            return;
        }

        String password = mPasswordEditor.getText().toString();
        // An empty password gets the write-password prompt; 1 to 5 characters get the length
        // prompt.
        if (password.length() < 6) {
            // Check password length
            int promptId = (password.length() < 1) ? R.string.prompt_write_password :
                    R.string.prompt_password;
            PopupDialogBuilder.showToastExt(this, R.drawable.warn, promptId);
            mPasswordEditor.requestFocus();
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        animation.setInterpolator(new LinearInterpolator());
        // The spinner text is registering in register mode and logging for reset, since a
        // successful reset goes straight to MainActivity.
        mProgressDialog = PopupDialogBuilder.getDialog(this,
                                                R.drawable.loading,
                                                animation,
                                                (mBizType == BIZ_TYPE_REGISTER) ?
                                                    R.string.prompt_registering :
                                                    R.string.prompt_logging);
        mProgressDialog.setCancelable(false);

        SessionManager.ResultCallback callback = new SessionManager.ResultCallback() {
            @Override
            public void onResult(boolean result, String content) {
                runOnUiThread(new AccountRunnable(result, content));
            }
        };


        // Both calls share one callback; AccountRunnable tells the outcomes apart by mBizType.
        if (mBizType == BIZ_TYPE_RESET) {
            // Reset password
            SessionManager.resetAccount(phoneNumber, secCode, password, callback);

        } else {
            // Register user
            SessionManager.register(phoneNumber, secCode, password, callback);
        }

        mProgressDialog.show();
    }

    /**
     * Applies the account result on the UI thread, always dismissing the spinner first.
     */
    private class AccountRunnable implements Runnable {
        boolean mSuccess;
        String mMessageContent;

        AccountRunnable(boolean success, String messageContent ) {
            mSuccess = success;
            mMessageContent = messageContent;
        }

        @Override
        public void run() {
            mProgressDialog.dismiss();

            if(mSuccess) {
                // After registration the success toast gets 2000 ms before goToMain(true) marks
                // MainActivity as a new user; a reset jumps at once with no flag.
                if(mBizType == BIZ_TYPE_REGISTER) {
                    // Register success
                    PopupDialogBuilder.showToastExt(
                            ResetAccountActivity.this, R.drawable.warn, R.string.prompt_register_success);

                    // Posted on mHandler so that onDestroy can cancel it if the screen closes
                    // during the wait.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToMain(true);
                        }
                    }, 2000);
                } else {
                    // Reset password success, jump to main interface
                    goToMain(false);
                }
            } else {
                // Reset password or register failed
                PopupDialogBuilder.showToastExt(ResetAccountActivity.this, R.drawable.warn, mMessageContent);
            }
        }
    }
}
