/*
 * Application subclass that sets up process-wide services at startup and drives periodic upgrade
 * checks. onCreate initializes analytics, crash reporting, version info, the HTTP client with a
 * bundled certificate and cookie store, sharing and image loading. It then schedules
 * UpgradeManager.checkUpgrade on one background thread, first after 20 seconds and then every 300
 * seconds. stopCheckUpgrade sets a flag that the scheduled task reads, and startUpgrade opens the
 * downloaded package in the system installer. The static version and name fields are filled only
 * in onCreate, so readers elsewhere depend on it having run.
 */
package ai.ixtetix.hyk;

import ai.ixtetix.hyk.utils.HttpUtil;
import ai.ixtetix.hyk.utils.WechatShareUtil;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Application Extend.
 *
 */

public class IxteTixApp extends Application {
    private static final String LOG_TAG = "IxteTixApp";

    private UpgradeManager mUpgradeManager;
    /**
     * volatile because it is written by callers of stopCheckUpgrade and read on the scheduler
     * thread.
     */
    private volatile boolean mCancelUpgrade = false;

    /**
     * A single thread, so consecutive upgrade checks never overlap.
     */
    private ScheduledExecutorService mThreadPool = Executors.newScheduledThreadPool(1);

    private static int mVerCode;
    private static String mVerName;
    private static String mAppName;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "onCreate");
        //umeng statistics init
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);


        // An empty builder yields a VM policy with no detections, replacing the current policy
        // along with any checks the platform enabled by default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        strategy.setCrashHandleCallback(new AppCrashHandleCallback());
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true, strategy);

        // If the lookup fails the fields keep their defaults (0 and null), and the app name is
        // left null as well.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVerCode = pi.versionCode;
            mVerName = pi.versionName;
            mAppName = "HYK";

            Log.d(LOG_TAG, "mVerCode=" + mVerCode + ", mVerName=" + mVerName);
        } catch (Exception e) {
            Log.w(LOG_TAG, "get version info", e);
        }

        mUpgradeManager = new UpgradeManager(this);
        WechatShareUtil.init(this);

        // Timeouts of 10 each, cookies persisted in shared preferences, and a certificate read
        // from assets. If opening the asset or the init fails, the error is only printed and
        // startup continues.
        try {
            HttpUtil.init(10L, 10L, 10L, new SharedPrefsCookiePersistor(this), getAssets().open("ixtetix.cer"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        initImageLoader();
        // The task cancels itself lazily: once stopCheckUpgrade sets the flag, the next run shuts
        // the executor down instead of checking. Exceptions are caught because an uncaught one
        // would suppress all later runs of a fixed-rate task.
        mThreadPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(LOG_TAG, "check upgrade >tid:" + android.os.Process.myTid() + ", " + mCancelUpgrade);
                    if (mCancelUpgrade) {
                        mThreadPool.shutdown();
                    } else {
                        mUpgradeManager.checkUpgrade();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "check upgrade >tid:" + android.os.Process.myTid() + " has exception", e);
                }
            }
        }, 20L, 300L, TimeUnit.SECONDS);
    }

    private void initImageLoader() {
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(configuration);
    }

    /**
     * Expects the file at getNewVersionFilePath to exist already. Above M it is shared through a
     * FileProvider content URI with a read grant for the installer; on older releases a plain file
     * URI is used.
     */
    public void startUpgrade() {
        Log.d(LOG_TAG, "startUpgrade");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            data = FileProvider.getUriForFile(this, getResources().getString(R.string.file_provider), new File(mUpgradeManager.getNewVersionFilePath()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // started from the application context, so a new task is required
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            data = Uri.fromFile(new File(mUpgradeManager.getNewVersionFilePath()));
        }
        intent.setDataAndType(data,
                "application/vnd.android.package-archive");
        startActivity(intent);
    }


    /**
     * Does not interrupt a check in progress; it takes effect at the next scheduled run.
     */
    public void stopCheckUpgrade() {
        mCancelUpgrade = true;
    }

    public static int getVersionCode() {
        return mVerCode;
    }

    public static String getVersionName() {
        return mVerName;
    }

    public static String getAppName() {
        return mAppName;
    }

    /**
     * Forwards both crash hooks to the base implementation unchanged; synchronized so crashes on
     * different threads enter them one at a time.
     */
    private class AppCrashHandleCallback extends CrashReport.CrashHandleCallback {
        @Override
        public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType,
                                                                   String errorMessage, String errorStack) {
            return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
        }

        @Override
        public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType,
                                                                    String errorMessage, String errorStack) {
            return super.onCrashHandleStart2GetExtraDatas(crashType, errorType, errorMessage, errorStack);
        }
    }

}
