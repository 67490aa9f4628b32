/*
 * Downloads images into the app's cache directory and returns them as File objects. Each file is
 * named after the part of the URL between the last '/' and "!style". saveImageUrlToLocal does one
 * URL and reuses a file that is already cached. downloadFile loops over the URLs on the calling
 * thread. downloadFileAsync runs the same loop on a new thread and passes the list to a callback
 * on that thread. Failed downloads are left out of the result, so the list can be shorter than the
 * input.
 */
package ai.ixtetix.hyk.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileUtil {

    private static final String LOG_TAG = "FileUtil";

    /**
     * onFinished is called on the download thread and not on the main thread.
     */
    public interface completeCallback {
        void onFinished(ArrayList<File> files);
    }

    private static class downloadRunnable implements Runnable {

        private Context mContext = null;
        private String[] mImageUrlList;
        private completeCallback mCallback = null;

        downloadRunnable(Context context, String[] imageUrlList,
                         completeCallback callback) {
            mContext = context;
            mImageUrlList = imageUrlList;
            mCallback = callback;
        }

        @Override
        public void run() {
            ArrayList<File> fileList = new ArrayList<File>();
            // Input order is kept, and URLs that fail are skipped without any marker.
            for (String download : mImageUrlList) {
                File file = saveImageUrlToLocal(mContext, download);
                if (file != null) {
                    fileList.add(file);
                }
            }
            if (mCallback != null) {
                mCallback.onFinished(fileList);
            }
        }
    }

    public static ArrayList<File> downloadFile(Context context, String[] downloadUrlList) {
        ArrayList<File> fileList = new ArrayList<File>();
        for (String download : downloadUrlList) {
            File file = saveImageUrlToLocal(context, download);
            if (file != null) {
                fileList.add(file);
            }
        }
        return fileList;
    }

    /**
     * Each call starts a fresh thread with no pooling, and the call returns before any download
     * begins.
     */
    public static void downloadFileAsync(final Context context, String[] downloadUrlList, completeCallback callback) {
        Thread downloadThread = new Thread(new downloadRunnable(context, downloadUrlList, callback));
        downloadThread.start();
    }

    public static File saveImageUrlToLocal(Context context, String url) {
        File file = null;
        Log.d(LOG_TAG, "download img: " + url);
        // Below Lollipop the URL is switched from https to http, and that changed URL is used both
        // for the request and in the log on failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            url = url.replace("https://", "http://");
        }
        // For "img/abc.jpg!style1" the name is "abc.jpg". When "!style" is missing, end is -1 and
        // substring throws; the catch below then turns this into a null result.
        int start = url.lastIndexOf("/");
        int end = url.lastIndexOf("!style");
        boolean exist = false;
        try {
            // External cache is used when external storage is mounted, otherwise the internal
            // cache directory.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                file = new File(context.getExternalCacheDir(), url.substring(start + 1, end));
            } else {
                file = new File(context.getCacheDir(), url.substring(start + 1, end));
            }

            // The file name acts as the cache key: an existing file is returned without any
            // network access.
            if (!file.exists()) {
                // The output file is created before connecting, so a failed request leaves a file
                // behind that the catch block deletes.
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                HttpURLConnection connection = null;
                try {
                    URL image = new URL(url);
                    connection = (HttpURLConnection) image.openConnection();
                    InputStream is = connection.getInputStream();
                    byte[] bytes = new byte[1024];
                    int len;
                    while ((len = is.read(bytes)) != -1) {
                        fileOutputStream.write(bytes, 0, len);
                    }
                    is.close();
                } finally {
                    fileOutputStream.close();
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            // Reached only when nothing threw, and it is the only way a non-null file is returned.
            exist = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "download error, " + url, e);
            // Deleting here stops a partly written file from being treated as cached on the next
            // call.
            if (file != null) {
                file.delete();
            }
        }
        return exist ? file : null;
    }

    public static void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            // Only direct children are deleted, so a non-empty subdirectory stays because
            // File.delete fails on it.
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }
}
