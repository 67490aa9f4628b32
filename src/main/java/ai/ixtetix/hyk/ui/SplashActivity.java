/*
 * Picks the first screen after launch. onResume asks NetworkUtil whether the network is up and
 * turns the answer into a message for MyHandler. On a connected network the handler registers the
 * device if needed and then checks the session, which produces a second message that chooses
 * MainActivity or LoginActivity. On a disconnected network it shows a warning toast, then opens
 * MainActivity when a cookie is stored and LoginActivity otherwise. Every path that navigates also
 * finishes this activity.
 */
package ai.ixtetix.hyk.ui;

import ai.ixtetix.hyk.DeviceManager;
import ai.ixtetix.hyk.R;
import ai.ixtetix.hyk.SessionManager;
import ai.ixtetix.hyk.utils.HttpUtil;
import ai.ixtetix.hyk.utils.NetworkUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

public class SplashActivity extends Activity {

    private static final String LOG_TAG = "SplashActivity";

    /**
     * Message codes for the shared handler: the first two come from the network check and the last
     * two from the session check, which runs only after a connected result.
     */
    private static final int MSG_NETWORK_CONNECTED = 0;
    private static final int MSG_NETWORK_DISCONNECTED = 1;
    private static final int MSG_SESSION_ONLINE = 2;
    private static final int MSG_SESSION_OFFLINE = 3;

    /**
     * The handler is built during construction, so it is bound to the main thread's looper and
     * callbacks from any thread land there; it holds the activity only through a weak reference.
     */
    private final MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // A launcher tap that reaches a task that already exists creates a second splash above the
        // existing screens; finishing it here keeps those screens instead of repeating the startup
        // flow.
        if (!isTaskRoot()) {
            Log.d(LOG_TAG, "non task root");
            Intent mainIntent = getIntent();
            if (mainIntent != null) {
                String action = mainIntent.getAction();
                if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(LOG_TAG, "onResume");
        MobclickAgent.onResume(this);
        // Check network firstly
        NetworkUtil.checkNetworkStatus(new NetworkUtil.CheckNetworkCallback() {
            @Override
            public void onCheckResult(boolean isConnected) {
                // The callback may run off the main thread, so it only posts a message and leaves
                // all UI work to the handler.
                Message msg = Message.obtain();
                msg.what = isConnected ? MSG_NETWORK_CONNECTED : MSG_NETWORK_DISCONNECTED;
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(LOG_TAG, "onPause");
        // Paired with the analytics call in onResume so each visible period is measured.
        MobclickAgent.onPause(this);
    }

    /**
     * Finishing after starting the target keeps Back from returning to the splash.
     */
    private void goToAnotherActivity(Class<?> cls) {
        Intent intent = new Intent(SplashActivity.this, cls);
        startActivity(intent);
        finish();
    }

    private static class MyHandler extends Handler {

        private final WeakReference<SplashActivity> mActivity;

        MyHandler(SplashActivity activity) {
            mActivity = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message can arrive after the activity has been collected or has begun finishing;
            // it is then dropped without navigating.
            final SplashActivity activity = mActivity.get();

            if (null == activity || activity.isFinishing()) {
                super.handleMessage(msg);
                return;
            }

            switch (msg.what) {
                case MSG_NETWORK_CONNECTED: {
                    // Register device firstly
                    DeviceManager deviceManager = new DeviceManager(activity.getApplication());
                    // A stored id of 0 is treated as not registered, so registration is attempted
                    // only for a device that has none.
                    if (deviceManager.getDeviceId() == 0) {
                        deviceManager.registerDevice();
                    }

                    // Get session status
                    SessionManager.checkSessionStatus(new SessionManager.ResultCallback() {
                        @Override
                        public void onResult(boolean isSuccessful, String loginState) {
                            Message msg = Message.obtain();
                            msg.what = isSuccessful ? MSG_SESSION_ONLINE : MSG_SESSION_OFFLINE;
                            MyHandler.this.sendMessage(msg);
                        }
                    });
                    break;
                }
                case MSG_NETWORK_DISCONNECTED: {
                    PopupDialogBuilder
                        .showToastExt(activity, R.drawable.warn, R.string.prompt_bad_network);
                    // A stored cookie counts as a previous login, so the user goes to the main
                    // screen with MainActivity.PARAM_SHOW_BADNET set instead of being sent to log
                    // in.
                    if (HttpUtil.isCookieExist()) {
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.putExtra(MainActivity.PARAM_SHOW_BADNET, true);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        activity.goToAnotherActivity(LoginActivity.class);
                    }
                    break;
                }
                case MSG_SESSION_ONLINE: {
                    activity.goToAnotherActivity(MainActivity.class);
                    break;
                }
                case MSG_SESSION_OFFLINE: {
                    activity.goToAnotherActivity(LoginActivity.class);
                    break;
                }
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }
}
