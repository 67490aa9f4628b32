/*
 * Login screen that checks a phone number and password, shows a spinner dialog the user cannot
 * cancel, and hands the credentials to SessionManager.login. The callback result is posted back to
 * the UI thread through LoginRunnable, which opens MainActivity on success or shows the returned
 * message on failure. It links to ResetAccountActivity for registration or password reset, and it
 * finishes itself when that screen returns the register result code. While resumed it listens for
 * the upgrade broadcast and, one second later, pops a bottom upgrade dialog whose buttons report
 * back to onClick.
 */
package ai.ixtetix.hyk.ui;

import ai.ixtetix.hyk.IxteTixApp;
import ai.ixtetix.hyk.R;
import ai.ixtetix.hyk.SessionManager;
import ai.ixtetix.hyk.UpgradeManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;

public class LoginActivity extends Activity implements View.OnClickListener {

    private static final String LOG_TAG = "LoginActivity";

    /**
     * Request code for ResetAccountActivity; onActivityResult acts only when it matches.
     */
    private static final int REQUEST_CODE = 1;

    private EditText mPhoneNumEditor;
    private EditText mPasswordEditor;
    /**
     * True while the password field masks its text; the eye icon in onViewClick flips it.
     */
    private boolean mPwdHidden = true;
    /**
     * Spinner created for each login attempt in doLogin and dismissed by LoginRunnable.
     */
    private Dialog mProgressDialog = null;
    /**
     * Upgrade prompt built by the broadcast receiver; it stays null until the first broadcast,
     * hence the null check in onClick.
     */
    private Dialog mUpgradeDialog = null;
    /**
     * Bound to the thread that creates the activity, so the delayed upgrade prompt runs there.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //绘制系统栏背景
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //取消半透明状态栏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置状态栏图标是黑色还是白色
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            //设置状态栏颜色
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_login);

        mPhoneNumEditor = findViewById(R.id.editor_phone_number);
        mPasswordEditor = findViewById(R.id.editor_password);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");

        // Registered here and unregistered in onPause, so upgrade broadcasts are handled only
        // while this screen is in the foreground; the two calls must stay paired, or
        // unregisterReceiver throws for a receiver that is not registered.
        IntentFilter filter = new IntentFilter(UpgradeManager.MSG_NEW_VERSION_UPGRADE);
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");

        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
    }

    /**
     * Handles the two upgrade dialog buttons, because this activity is passed as their click
     * listener; yes starts the upgrade, no stops checking, and either way the dialog is closed
     * afterward.
     */
    @Override
    public void onClick(View v) {
        IxteTixApp application = (IxteTixApp) getApplication();
        switch(v.getId()) {
            case R.id.tv_upgrade_yes:
                application.startUpgrade();
                break;

            case R.id.tv_upgrade_no:
                application.stopCheckUpgrade();
                break;
        }

        if(mUpgradeDialog != null) {
            mUpgradeDialog.dismiss();
        }
    }

    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                doLogin();
                break;

            case R.id.tv_forget_pwd:
            case R.id.tv_register:
                // Jump to reset or register interface
                Intent intent = new Intent(this, ResetAccountActivity.class);
                // The extra tells ResetAccountActivity which mode to run: reset for the
                // forgot-password link, register for the register link.
                intent.putExtra(ResetAccountActivity.PARAM_BIZ_TYPE,
                    (view.getId() == R.id.tv_forget_pwd ?
                            ResetAccountActivity.BIZ_TYPE_RESET : ResetAccountActivity.BIZ_TYPE_REGISTER));
                startActivityForResult(intent, REQUEST_CODE);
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
                // Flip the flag after swapping the transformation, then put the cursor back at the
                // end of the text, because a new transformation method can move the cursor.
                mPwdHidden = !mPwdHidden;
                int len = mPasswordEditor.getText().toString().length();
                mPasswordEditor.setSelection(len);
                break;
        }
    }

    private void doLogin() {
        Log.d(LOG_TAG, "doLogin");

        String phoneNumber = mPhoneNumEditor.getText().toString();
        // Accepts any text of at least 11 characters whose first character is '1'; for example,
        // "13800000000" passes, while "23800000000" and the 10-character "1380000000" fail. The
        // other characters are not checked.
        if(phoneNumber.length() < 11 || phoneNumber.charAt(0) != '1') {
            // Check phone number
            PopupDialogBuilder.showToastExt(this, R.drawable.warn, R.string.prompt_write_phone);
            mPhoneNumEditor.requestFocus();
            return;
        }

        String password = mPasswordEditor.getText().toString();
        if(password.length() < 6) {
            // Check password length
            int promptId = (password.length() < 1) ? R.string.prompt_write_password :
                                R.string.prompt_password;
            PopupDialogBuilder.showToastExt(this, R.drawable.warn, promptId);
            mPasswordEditor.requestFocus();
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        animation.setInterpolator(new LinearInterpolator());
        // Not cancelable, so the user cannot close it while the login request is pending; only
        // LoginRunnable dismisses it.
        mProgressDialog = PopupDialogBuilder.getDialog(this,
                R.drawable.loading, animation, R.string.prompt_logging);
        mProgressDialog.setCancelable(false);

        // Login
        SessionManager.login(phoneNumber, password, new SessionManager.ResultCallback() {
            @Override
            public void onResult(boolean result, String content) {
                // The result is handed to the UI thread because LoginRunnable touches dialogs and
                // starts activities.
                runOnUiThread(new LoginRunnable(result, content));
            }
        });

        mProgressDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult " + resultCode);

        // ResetAccountActivity returns BIZ_TYPE_REGISTER after it has opened MainActivity, so the
        // login screen closes too; any other result keeps it open.
        if(requestCode == REQUEST_CODE && resultCode == ResetAccountActivity.BIZ_TYPE_REGISTER) {
            finish();
        }
    }

    /**
     * Carries the login outcome onto the UI thread. Success opens MainActivity and finishes this
     * screen; failure shows the message from SessionManager with a warning icon.
     */
    private class LoginRunnable implements Runnable {
        boolean mSuccess;
        String mMessageContent;

        LoginRunnable(boolean success, String messageContent) {
            mSuccess = success;
            mMessageContent = messageContent;
        }

        @Override
        public void run() {
            mProgressDialog.dismiss();

            if(mSuccess) {
                // Login success, jump to main interface
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Login failed
                PopupDialogBuilder.showToastExt(LoginActivity.this, R.drawable.warn, mMessageContent);
            }
        }
    }

    //Listener the upgrade packet is ready on server
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, ">>>>> new version is coming");
            // Prompt user
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    mUpgradeDialog = PopupDialogBuilder.popupUpgradeDialog(
                                            LoginActivity.this, LoginActivity.this);
                    mUpgradeDialog.show();
                }
            }, 1000);
        }
    };
}
