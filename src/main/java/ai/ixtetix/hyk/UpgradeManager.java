/*
 * Asks the server whether a newer build exists, downloads it to a fixed local path, and announces
 * it once a verified copy is present. checkUpgrade is called periodically by the application and
 * sends the device id, app name and version. On a positive reply it broadcasts
 * MSG_NEW_VERSION_UPGRADE if the file at getNewVersionFilePath already matches the reported MD5,
 * or else starts a download there. mDownloading is set when a download starts and cleared by its
 * callbacks, so checks are skipped while one runs. The next check after a successful download
 * finds the file and broadcasts.
 */
package ai.ixtetix.hyk;

import ai.ixtetix.hyk.config.ApiPath;
import ai.ixtetix.hyk.entity.HttpResult;
import ai.ixtetix.hyk.entity.VersionInfo;
import ai.ixtetix.hyk.utils.HttpUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Check upgrade and manage the downloading of the new version
 *
 */
public class UpgradeManager {
    private static final String LOG_TAG = "UpgradeManager";

    private static final String APK_NAME = "HYK.apk";

    public static final String MSG_NEW_VERSION_UPGRADE = "action.NEW_VERSION_UPGRADE";

    private Context mContext;
    /**
     * Makes checkUpgrade return early while a download is under way.
     */
    private boolean mDownloading = false;

    public UpgradeManager(Context context) {
        mContext = context;
    }

    public void checkUpgrade() {
        if (mDownloading) {
            Log.w(LOG_TAG, "Download is going on...");
            return;
        }

        try {
            DeviceManager dm = new DeviceManager(mContext);

            HashMap<String, String> params = new HashMap<>();
            params.put("deviceId", String.valueOf(dm.getDeviceId()));
            params.put("exeName", IxteTixApp.getAppName());
            params.put("version", IxteTixApp.getVersionName());

            // The synchronous get overload blocks until the reply arrives; the application's
            // scheduler thread is the caller.
            HttpResult result = HttpUtil.get(ApiPath.CHECK_UPGRADE, params);
            boolean status = result.getStatus();
            Log.d(LOG_TAG, "checkUpgrade:" + status);
            if (status) {
                VersionInfo versionInfo = JSON.parseObject(JSON.toJSONString(result.getEntry()), VersionInfo.class);
                String newVer = versionInfo.getVersion();
                String exeName = versionInfo.getExeName();
                String md5 = versionInfo.getMd5();

                Log.d(LOG_TAG, exeName + " " + newVer + " " + md5);
                // A reply without a name or version is ignored. An empty md5 never equals a file
                // hash, so it leads to a download.
                if (TextUtils.isEmpty(exeName) || TextUtils.isEmpty(newVer) ) {
                    return;
                }

                if (isNewVersionFileExist(md5)) {
                    Intent intent = new Intent(MSG_NEW_VERSION_UPGRADE);
                    mContext.sendBroadcast(intent);
                } else {
                    // For example exeName "HYK" and version "1.0.9" request "HYK_1.0.9.apk". Every
                    // version is saved under the same local name, so a new download overwrites the
                    // previous file.
                    String fileName = exeName + "_" + newVer + ".apk";
                    download(fileName);
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Existence alone is not enough: the file counts as the new version only if its MD5 matches
     * the server value, compared without regard to case.
     */
    private boolean isNewVersionFileExist(String md5) {
        String filePath = getNewVersionFilePath();
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }

        String fileMD5 = getFileMD5(file);
        return fileMD5 != null && fileMD5.compareToIgnoreCase(md5) == 0;
    }


    /**
     * Uses the app-specific external files directory when storage is mounted and that directory is
     * available, otherwise internal storage; the file name is always APK_NAME.
     */
    public String getNewVersionFilePath() {
        String filePath;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            filePath = mContext.getFilesDir().getPath() + File.separator + APK_NAME;
            Log.e(LOG_TAG, "sd card is not found");
        } else {
            File sdDir = mContext.getExternalFilesDir(null);
            if (sdDir != null) {
                filePath = sdDir.getPath() + File.separator + APK_NAME;
            } else {
                filePath = mContext.getFilesDir().getPath() + File.separator + APK_NAME;
            }
        }

        return filePath;
    }

    private void download(String fileName) {
        String savePath = getNewVersionFilePath();
        // The URL is the base path, then the environment name, then "/" and the file name, so
        // builds for different environments fetch from different folders.
        String downloadUrl = ApiPath.DOWN_LOAD_URL + BuildConfig.ENV + "/" + fileName;

        Log.i(LOG_TAG, "download " + downloadUrl + " => " + savePath);
        boolean result = HttpUtil.downloadFile(downloadUrl, savePath, new HttpUtil.ProgressCallback() {
            private static final String LOG_TAG = "DOWNLOAD";

            @Override
            public void onError(HttpResult ex) {
                Log.e(LOG_TAG, "onError" + ex.getMessage());
                mDownloading = false;
            }

            @Override
            public void onSuccess() {
                mDownloading = false;
            }

            @Override
            public void onLoading(long total, long current) {
                Log.i(LOG_TAG, "downloading..." + ((int) (current * 100 / total)) + "%");
            }
        });

        // mDownloading is set only when downloadFile reports a started download; the success and
        // error callbacks clear it again.
        if (result) {
            mDownloading = true;
        }
    }

    /**
     * Hashes the file in 1 KB chunks and renders the digest as lowercase hex. BigInteger drops
     * leading zero digits, so the loop pads back to 32 characters. For example, a digest starting
     * with byte 0x0a prints with 31 digits and gets one "0" prepended.
     */
    private String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        BigInteger bigInt = new BigInteger(1, digest.digest());
        String md5 = bigInt.toString(16);
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < 32 - md5.length(); ++i) {
            res.append("0");
        }
        return res.toString() + md5;
    }

}
