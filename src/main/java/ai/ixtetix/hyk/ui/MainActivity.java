/*
 * Hosts the shop's web app in a single WebView and connects it to native Android features.
 * onCreate builds a custom action bar, configures the WebView and copies HttpUtil's OkHttp cookies
 * into the WebView cookie store, then loads either the home page or the bad-network error view.
 * Page script calls the inner bridge object to change the action bar, navigate, log out, share,
 * copy text or save images, and native code answers by loading "javascript:" URLs built by
 * getJsCode. File-chooser requests go from onShowFileChooser through a photo-source dialog,
 * runtime permission checks and onActivityResult, and are answered through handleFilePathCallback.
 * While the activity is resumed, a broadcast receiver listens for new-version notices and shows an
 * upgrade dialog.
 */
package ai.ixtetix.hyk.ui;

import ai.ixtetix.hyk.IxteTixApp;
import ai.ixtetix.hyk.R;
import ai.ixtetix.hyk.SessionManager;
import ai.ixtetix.hyk.UpgradeManager;
import ai.ixtetix.hyk.utils.FileUtil;
import ai.ixtetix.hyk.utils.HttpUtil;
import ai.ixtetix.hyk.utils.WechatShareUtil;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.internal.http.HttpDate;

public class MainActivity extends Activity {

    private static final String LOG_TAG = "MainActivity";
    /**
     * Boolean Intent extra read in onCreate; when true, the home page URL gets a "?signup=1"
     * suffix after its hash route.
     */
    public static final String PARAM_NEW_USER = "param.new.user";
    /**
     * Boolean Intent extra read in onCreate; when true, the error view is shown instead of loading
     * the home page, with the home URL kept as the page to retry.
     */
    public static final String PARAM_SHOW_BADNET = "param.show.badnet";

    private WebView mWebView;
    private View mErrorView;
    private ActionBar mActionBar = null;
    /**
     * Name of a page function that is called with no arguments when the right action bar item is
     * tapped; the setRightActionBar* bridge methods store it.
     */
    private String mActionBarCallbackName;
    /**
     * Set by the first back press and cleared by a delayed runnable after 2000 ms; a second press
     * while it is true lets the activity close.
     */
    private boolean mCanExit = false;
    /**
     * URL that the refresh button reloads. Only showErrorPage assigns it.
     */
    private String mFailedUrl = null;
    /**
     * Pending WebView file-chooser callback. handleFilePathCallback answers it and then clears it,
     * so each chooser request gets one answer.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Activity-result codes (1, 2) and permission-request codes (1000-1002) come back through
     * different callbacks, so the two groups never meet in the same switch.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;       // 拍照
    private static final int REQUEST_CODE_PICK_PHOTO = 2;       // 相册
    /**
     * Each permission code tells onRequestPermissionsResult which action to resume after a grant:
     * camera, album picker, or saving an image to the gallery.
     */
    private static final int REQUEST_PERMISSION_TAKE_PHOTO = 1000;
    private static final int REQUEST_PERMISSION_EXTERNAL_STORAGE = 1001;
    private static final int REQUEST_PERMISSION_EXTERNAL_STORAGE_ALBUM = 1002;
    /**
     * Absolute path of the file the camera app is told to write to. It is set in launchCamera
     * before the camera starts and read back in onActivityResult.
     */
    private String mCameraFilePath;
    /**
     * One-shot back target set from page script; the back icon loads it once instead of stepping
     * through WebView history.
     */
    private String mBackUrl = null;
    private Dialog mUpgradeDialog = null;
    private Dialog mSelectPhotoDialog = null;
    private Toast mToastExit = null;
    /**
     * Downloaded image and page callback name are held in fields so that saveImage2Album can
     * resume after a storage-permission request; both are cleared once a save attempt finishes.
     */
    private File mImageFileToSave = null;
    private String mSaveJsCallback = null;

    /**
     * Created as a field of the activity, so runnables posted to it run on the main thread; bridge
     * methods use it to reach views.
     */
    private Handler mHandler = new Handler();
    /**
     * Registered in onResume and unregistered in onPause, so upgrade notices only arrive while the
     * activity is in the foreground.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, ">>>>> new version is coming");

            // The dialog is shown 1000 ms after the broadcast. The isFinishing check skips it when
            // the activity is closing by then.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    // The dialog is kept in a field so the click listener can dismiss it after
                    // either choice.
                    mUpgradeDialog = PopupDialogBuilder.popupUpgradeDialog(MainActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The yes button starts the upgrade through the application object and
                            // the no button stops upgrade checks; any other id only dismisses the
                            // dialog.
                            IxteTixApp application = (IxteTixApp)getApplication();
                            switch (view.getId()) {
                                case R.id.tv_upgrade_yes:
                                    application.startUpgrade();
                                    break;
                                case R.id.tv_upgrade_no:
                                    application.stopCheckUpgrade();
                                    break;
                            }
                            if (mUpgradeDialog != null) {
                                mUpgradeDialog.dismiss();
                            }
                        }
                    });
                    mUpgradeDialog.show();
                }
            }, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.activity_main);

        // Both flags stay false when there is no launch Intent or it lacks the extras.
        boolean showBadNet = false;
        boolean newUser = false;
        Intent intent = getIntent();
        if (intent != null) {
            showBadNet = intent.getBooleanExtra(PARAM_SHOW_BADNET, false);
            newUser = intent.getBooleanExtra(PARAM_NEW_USER, false);
        }
        // Looked up before anything else so that showErrorPage has a view to fill in.
        mErrorView = findViewById(R.id.error_view);

        // Order matters: the WebView must exist before either load call, and cookies are copied
        // before the first load so the first request already carries the session cookies.
        initCustomActionBar();
        initWebView();
        syncCookies();
        if (showBadNet) {
            // Passing the home URL as the failed URL makes the refresh button try the home page.
            // The 0 code and null message leave the detail line empty.
            showErrorPage(R.drawable.bad_network, R.string.prompt_bad_network, R.string.prompt_check_network, 0, null, "https://cdn.shop.example/activity/mall/dist/index.html#/");
        }
        else {
            openHomePage(newUser);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        MobclickAgent.onResume(this);
        if (mWebView != null) {
            // pauseTimers and resumeTimers act on JavaScript timers for all WebViews in the
            // process, so timers stay paused whenever this activity is not in front.
            mWebView.resumeTimers();
        }

        IntentFilter filter = new IntentFilter(UpgradeManager.MSG_NEW_VERSION_UPGRADE);
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");
        MobclickAgent.onPause(this);
        if (mWebView != null) {
            mWebView.pauseTimers();
        }
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");

        if (mWebView != null) {
            // The page is replaced with a blank one and history cleared before the view is
            // detached and destroyed, so the old page stops running first.
            mWebView.loadUrl("about:blank");
            mWebView.clearHistory();

            // destroy is only called after the WebView has been removed from its parent view.
            ViewGroup parent = (ViewGroup)mWebView.getParent();
            parent.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }

        // Empties external cache when storage is mounted, which is where launchCamera writes
        // photos; otherwise the internal cache is emptied.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FileUtil.deleteFilesByDirectory(getExternalCacheDir());
        }
        else {
            FileUtil.deleteFilesByDirectory(getCacheDir());
        }
    }

    /**
     * Shared click handler for the back icon, the error view's refresh button and the right action
     * bar item, dispatched by view id.
     */
    public void onViewClick(View v) {
        Log.d(LOG_TAG, "onViewClick");

        switch (v.getId()) {
            case R.id.iv_back:
                // A stored mBackUrl takes priority over history and is used only once. With no
                // history at all, the home page is loaded again.
                if (mWebView.canGoBack()) {
                    if (TextUtils.isEmpty(mBackUrl)) {
                        mWebView.goBack();
                    }
                    else {
                        mWebView.loadUrl(mBackUrl);
                        mBackUrl = null;
                    }
                }
                else {
                    openHomePage(false);
                }
                break;

            case R.id.btn_refresh:
                // Hides the error view and shows the WebView again before reloading. The action
                // bar that showErrorPage hid is left hidden here.
                mErrorView.setVisibility(View.GONE);
                mWebView.loadUrl(mFailedUrl);
                mWebView.setVisibility(View.VISIBLE);
                break;

            case R.id.tv_right:
                // Does nothing until a setRightActionBar* bridge call has stored a function name.
                if (mActionBarCallbackName != null && !mActionBarCallbackName.isEmpty()) {
                    callJs(mActionBarCallbackName);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Double-press to exit: the first press shows a toast and opens a 2-second window, and a
        // second press inside it cancels the toast and finishes normally.
        if (mCanExit) {
            if (mToastExit != null) {
                mToastExit.cancel();
            }
            super.onBackPressed();
        }
        else {
            mCanExit = true;
            mToastExit = PopupDialogBuilder.showToast(this, R.string.prompt_exit);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCanExit = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult: " + requestCode + ", " + resultCode);

        // Stays null for cancelled or failed picks, and a null answer tells the WebView the
        // chooser was dismissed.
        Uri[] results = null;
        switch (requestCode) {

            case REQUEST_CODE_PICK_PHOTO: {                     // 相册

                Uri uri = data != null && resultCode == RESULT_OK ? data.getData() : null;
                if (uri != null) {
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(uri, proj, null, null, null);

                    if (cursor != null) {
                        int column = cursor.getColumnIndex(proj[0]);
                        // No result is produced when the cursor is empty or has no DATA column.
                        String imagePath = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;
                        Log.d(LOG_TAG, "===>" + imagePath);
                        cursor.close();

                        if (imagePath != null) {
                            File file = new File(imagePath);
                            results = new Uri[]{Uri.fromFile(file)};
                        }
                    }
                }
                handleFilePathCallback(results);
                break;
            }

            case REQUEST_CODE_TAKE_PHOTO:                       // 拍照并获取相片

                // The camera writes to the file named in EXTRA_OUTPUT, so on success the URI is
                // rebuilt from the stored path rather than taken from the result data.
                if (resultCode == RESULT_OK) {
                    File imageFile = new File(mCameraFilePath);
                    results = new Uri[]{Uri.fromFile(imageFile)};
                }
                handleFilePathCallback(results);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Each code resumes the action that asked for permission. Only the first grant result is
        // checked, which for storage is READ_EXTERNAL_STORAGE because it is listed first in the
        // request.
        switch(requestCode) {

            case REQUEST_PERMISSION_TAKE_PHOTO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
                else {
                    // On denial the pending chooser is answered with null so the page can open a
                    // chooser again.
                    handleFilePathCallback(null);
                    PopupDialogBuilder.showToast(this, R.string.camera_permission_denied);
                }
                break;

            case REQUEST_PERMISSION_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchAlbum();
                }
                else {
                    handleFilePathCallback(null);
                    PopupDialogBuilder.showToast(this, R.string.external_storage_permission_denied);
                }
                break;

            case REQUEST_PERMISSION_EXTERNAL_STORAGE_ALBUM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImage2Album();
                }
                else {
                    PopupDialogBuilder.showToast(this, R.string.external_storage_permission_denied);
                }
                break;

        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns true when API is below 23 or the permission is held. A false return means a request
     * was started, and onRequestPermissionsResult calls launchCamera again after a grant.
     */
    public boolean checkCameraPermissionAboveM() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_TAKE_PHOTO);
                return false;
            }
        }

        return true;
    }

    /**
     * Only the read permission is checked, but read and write are requested together. The code
     * argument decides whether a grant resumes the album picker or the gallery save.
     */
    public boolean checkExternalStoragePermissionAboveM(int code) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
                return false;
            }
        }

        return true;
    }

    /**
     * A null array means "cancelled". Clearing the field afterwards turns later calls into no-ops
     * until the WebView supplies a new callback.
     */
    private void handleFilePathCallback(Uri[] results) {

        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    /**
     * Copies every OkHttp cookie into the WebView's CookieManager under the cookie's domain. For a
     * cookie named sid with value abc the string is "sid=abc;expires=" followed by its expiry in
     * HTTP date format.
     */
    private void syncCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        for (Cookie cookie : HttpUtil.getCookies()) {
            StringBuilder cookieBuilder = new StringBuilder();
            String host = cookie.domain();
            String key = cookie.name();
            String value = cookie.value();
            // When the name or value is empty only the expires attribute is written.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                cookieBuilder.append(key);
                cookieBuilder.append("=");
                cookieBuilder.append(value);
                cookieBuilder.append(";");
            }
            cookieBuilder.append("expires=");
            cookieBuilder.append(HttpDate.format(new Date(cookie.expiresAt())));
            Log.d(LOG_TAG, "syncCookies => " + cookieBuilder);
            cookieManager.setCookie(host, cookieBuilder.toString());
        }
    }

    /**
     * Expects mImageFileToSave to be set by downloadImageToAlbum. Without permission it returns
     * early and keeps both fields, so a grant can call it again.
     */
    private void saveImage2Album() {

        if (!checkExternalStoragePermissionAboveM(REQUEST_PERMISSION_EXTERNAL_STORAGE_ALBUM)) {
            Log.w(LOG_TAG, "saveImage2Album does not have permission");
            return;
        }

        boolean saveOk = false;
        // The file name is the current time in milliseconds plus ".png", used as the gallery
        // title.
        String fileName = System.currentTimeMillis() + ".png";
        try {
            // Any exception from the insert or the scanner broadcast leaves saveOk false, and the
            // page is told "false".
            String url = MediaStore.Images.Media.insertImage(getContentResolver(), mImageFileToSave.getAbsolutePath(), fileName, null);
            Log.d(LOG_TAG, "++++" + url);

            // 最后通知文件
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mImageFileToSave));
            sendBroadcast(intent);
            saveOk = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The page callback gets "true" or "false" as a quoted string argument and is cleared so
        // it fires only once.
        if (!TextUtils.isEmpty(mSaveJsCallback)) {
            callJs(mSaveJsCallback, saveOk ? "true" : "false");
            mSaveJsCallback = null;
        }

        mImageFileToSave = null;
    }

    private void launchAlbum() {

        if (!checkExternalStoragePermissionAboveM(REQUEST_PERMISSION_EXTERNAL_STORAGE)) {
            Log.w(LOG_TAG, "launchAlbum does not have permission");
            return;
        }

        // The result arrives in onActivityResult under REQUEST_CODE_PICK_PHOTO.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, REQUEST_CODE_PICK_PHOTO);
    }

    private void launchCamera() {

        if (!checkCameraPermissionAboveM()) {
            Log.w(LOG_TAG, "launchCamera does not have permission");
            return;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo goes to a timestamp-named .jpg in external cache, which onDestroy empties.
        File imageFile = new File(getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
        mCameraFilePath = imageFile.getAbsolutePath();

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Uri imageUri = FileProvider.getUriForFile(this, getResources().getString(R.string.file_provider), imageFile);
            grantUriPermission(getPackageName(), imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }
        else {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        }

        startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PHOTO);
    }

    private void popupDialog() {
        // Every choice dismisses the dialog afterwards. Cancel answers the pending chooser with
        // null, while camera and album answer later through onActivityResult or
        // onRequestPermissionsResult.
        mSelectPhotoDialog = PopupDialogBuilder.popupSelectPhotoDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_take_photo:
                        launchCamera();
                        break;
                    case R.id.tv_choose_album:
                        launchAlbum();
                        break;
                    case R.id.tv_cancel:
                        handleFilePathCallback(null);
                        break;
                }
                if (mSelectPhotoDialog != null) {
                    mSelectPhotoDialog.dismiss();
                }
            }
        });
        mSelectPhotoDialog.show();
    }

    private void initCustomActionBar() {
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        // Inflated without a parent; the ActionBar.LayoutParams above make it fill the bar.
        View customActionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar, null);

        mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setCustomView(customActionBarView, params);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
            // The back icon starts hidden, and page script shows it through showBackBtn.
            ImageView iv = mActionBar.getCustomView().findViewById(R.id.iv_back);
            iv.setVisibility(View.INVISIBLE);
        }
    }

    private void showActionBar(boolean show) {

        if (mActionBar != null) {
            if (show) {
                mActionBar.show();
            }
            else {
                mActionBar.hide();
            }
        }
    }

    private void setActionBarTitle(String title) {

        if (mActionBar != null) {
            TextView tv = mActionBar.getCustomView().findViewById(R.id.tv_title);
            ImageView iv = mActionBar.getCustomView().findViewById(R.id.iv_logo);

            // A title equal to the app name shows the logo image instead of text; any other title
            // hides the logo and shows the text.
            if (title.equals(getString(R.string.app_name))) {
                iv.setVisibility(View.VISIBLE);
                tv.setVisibility(View.INVISIBLE);
            }
            else {
                iv.setVisibility(View.INVISIBLE);
                tv.setVisibility(View.VISIBLE);
                tv.setText(title);
            }
        }
    }

    private void openHomePage(boolean isNewUser) {
        // The Referer header is sent only with this load, not with later requests from the page.
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", "http://www.shop.example");
        // "?signup=1" is appended after the "#/" route, so it is part of the URL fragment read by
        // the page's script rather than sent to the server.
        mWebView.loadUrl("https://cdn.shop.example/activity/mall/dist/index.html#/" + (isNewUser ? "?signup=1" : ""), extraHeaders);
    }

    /**
     * Stores failedUrl for the refresh button, fills the error view from resource ids, and hides
     * both the action bar and the WebView.
     */
    private void showErrorPage(int iconId, int titleId, int subtitleId, int code, String message, String failedUrl) {

        mFailedUrl = failedUrl;

        ((ImageView)mErrorView.findViewById(R.id.iv_error)).setImageResource(iconId);
        ((TextView)mErrorView.findViewById(R.id.tv_title)).setText(titleId);
        ((TextView)mErrorView.findViewById(R.id.tv_subtitle)).setText(subtitleId);
        TextView tvError = mErrorView.findViewById(R.id.tv_page_error_message);
        // With a message the detail line reads "message, code", for example "Timeout, -8". With no
        // message it is emptied.
        if (message != null) {
            tvError.setText(String.format(Locale.CHINA, "%s, %d", message, code));
        }
        else {
            tvError.setText("");
        }
        showActionBar(false);
        mErrorView.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
    }

    private void initWebView() {
        mWebView = findViewById(R.id.webview);
        setWebViewSetting(mWebView.getSettings());
        mWebView.addJavascriptInterface(new IxteTixJsBridge(), "IxteTixJsBridge");                                       // 与js交互的类, js中可以通过AIFocusJsBridge.xxx调用类中非静态方法
        // The chrome client's only behaviour beyond the defaults is the file chooser; the other
        // overrides log or call through to the base class.
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.d("WebChromeClient", title);
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                Log.d("WebChromeClient", "onShowFileChooser");
                // Returning true commits this activity to answering the callback, which happens
                // through handleFilePathCallback once the user picks, cancels or is denied
                // permission.
                mFilePathCallback = filePathCallback;
                popupDialog();
                return true;
            }

        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d("WebViewClient", "onReceivedError2");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("WebViewClient", "onReceivedError: " + errorCode + " - " + description + " url: " + failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.d("WebViewClient", "onReceivedHttpError:" + errorResponse.getStatusCode());
                    // HTTP error statuses are passed to the same logging overload, with the status
                    // code as errorCode.
                    onReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("WebViewClient", "onPageFinished:" + url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Refuse pages whose certificate does not validate.
                handler.cancel();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            // Called with the URL string; WeChat pay, tel: and WeChat launch links go to other
            // apps and return true so the WebView does not load them, and any other URL is loaded
            // by the WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("WebViewClient", "shouldOverrideUrlLoading &&&: " + url);

                // WeChatPay h5
                if (url.startsWith("weixin://wap/pay?")) {

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Dial.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Launch the WeChat app if it is installed.
                if (url.startsWith("weixin://launchApp")) {

                    // Returns true even when WeChat is not installed, so the link is consumed
                    // without any action.
                    if (WechatShareUtil.isWechatInstalled(MainActivity.this)) {
                        Intent intent = new Intent();
                        ComponentName componentName = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(componentName);
                        startActivity(intent);
                    }
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.d("WebViewClient", "shouldOverrideUrlLoading: " + request.getUrl().toString());
                    // WeChatPay h5
                    if (request.getUrl().toString().startsWith("weixin://wap/pay?")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(request.getUrl().toString()));
                        startActivity(intent);
                        return true;
                    }

                    if (request.getUrl().toString().startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                        startActivity(intent);
                        return true;
                    }
                }

                return super.shouldOverrideUrlLoading(view, request);
            }
        });
    }

    private void setWebViewSetting(WebSettings webSettings) {
        // JavaScript and DOM storage are required by the web app and by the bridge. Zoom works by
        // gesture while the on-screen zoom buttons are hidden.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Appends "; appName/versionName" from IxteTixApp to the default user agent so the page
        // can tell it runs inside this app.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + "; " + IxteTixApp.getAppName() + "/" + IxteTixApp.getVersionName());
    }

    /**
     * Bridge methods run on a WebView thread, so the script URL is built right away and loaded
     * from a runnable posted to the WebView's UI thread.
     */
    private void callJs(String methodName) {
        Log.d(LOG_TAG, "callJs: " + methodName);
        final String jsCode = getJsCode(methodName);
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(jsCode);
            }
        });
    }

    private void callJs(String methodName, final String... params) {
        final String jsCode = getJsCode(methodName, params);
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(jsCode);
            }
        });
    }

    /**
     * Builds a call such as javascript:onSaved("true") for methodName "onSaved" and one param
     * "true". Params without a double quote are wrapped in quotes, while a param that already
     * contains one is inserted as is, so {"a":1} gives f({"a":1}). With no params the result is
     * f().
     */
    private String getJsCode(String methodName, String... params) {

        StringBuilder sb = new StringBuilder();
        String arguments = "";
        if (params != null && params.length > 0) {

            for (String param : params) {
                if (param.contains("\"")) {
                    sb.append(param);
                    sb.append(",");
                }
                else {
                    sb.append("\"");
                    sb.append(param);
                    sb.append("\",");
                }
            }

            // Removes the trailing comma added after the last argument.
            arguments = sb.substring(0, sb.length() - 1);
        }
        return "javascript:" + methodName + "(" + arguments + ")";
    }

    /**
     * Exposed to page script under the name "IxteTixJsBridge". Its annotated methods are called
     * off the main thread, so any that touch views hand the work to runOnUiThread or mHandler.
     */
    private class IxteTixJsBridge {

        private static final String LOG_TAG = "IxteTixJsBridge";
        private static final String SHARE_FLAG = "share_flag";

        @JavascriptInterface
        public void setBackUrl(String url) {
            Log.d(LOG_TAG, "setBackUrl: " + url);
            // Only stores the URL; the back icon handler in onViewClick uses it once and clears
            // it.
            mBackUrl = url;
        }

        @JavascriptInterface
        public void loadUrl(final String url) {
            Log.d(LOG_TAG, "loadUrl: " + url);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void logout() {
            // The result arrives in a callback and is handled on the UI thread. On success,
            // WebView cookies are also cleared on API 21 and above before the login screen
            // replaces this activity; on failure the message is shown in a toast.
            SessionManager.logout(new SessionManager.ResultCallback() {
                @Override
                public void onResult(final boolean result, final String message) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result) {

                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    CookieManager.getInstance().removeAllCookies(null);           // logout from web page.
                                }

                                Intent intent = new Intent(MainActivity.this, LoginActivity.class);		// go to login page
                                startActivity(intent);
                                finish();
                            }
                            else {
                                PopupDialogBuilder.showToast(MainActivity.this, message);
                            }
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void openLogin() {
            // Drops the cookies held by HttpUtil, then opens the login screen and finishes this
            // activity without a server round trip.
            HttpUtil.removeCookie();
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public void showActionBar(final boolean show) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.showActionBar(show);
                }
            });
        }

        @JavascriptInterface
        public void setActionBarTitle(final String title) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.setActionBarTitle(title);
                }
            });
        }

        @JavascriptInterface
        public void setBackground(final int color) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The int comes straight from script and is used as an ARGB color for the
                    // window background.
                    MainActivity.this.getWindow().getDecorView().setBackgroundColor(color);
                }
            });
        }

        @JavascriptInterface
        public boolean copyText(String text) {

            // Returns false only when there is no clipboard service; the clip label is "HYK".
            boolean copied = false;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("HYK", text));
                copied = true;
            }
            return copied;
        }

        @JavascriptInterface
        public String getAppVersion() {

            return IxteTixApp.getVersionName();
        }

        @JavascriptInterface
        public void shareUrlToFriends(String url, String imgUrl, String title, String content)
        {
            Log.d(LOG_TAG, "shareToFriends: " +  title + "," + content + "," + url + "," + imgUrl);
            // loadImageSync blocks the calling bridge thread until the thumbnail is loaded. The
            // toast is shown only when WechatShareUtil reports failure.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imgUrl);
            if (!WechatShareUtil.shareUrlToFriends(url, title, bitmap, content)) {
				PopupDialogBuilder.showToast(MainActivity.this, R.string.prompt_share_failed);
			}
        }

        @JavascriptInterface
        public void shareSingleImage(String title, String text, String url, String callback) {

            Log.d(LOG_TAG, "shareSingleImage: " + title + "," + text + "," + url + ", callback: " + callback);

            boolean shareOk = false;
            String arr[] = {url};
            // Downloads synchronously on the bridge thread. The callback receives "true" when at
            // least one file was downloaded and a share sheet was started, not when sharing
            // finished.
            ArrayList<File> files = FileUtil.downloadFile(MainActivity.this, arr);        // 下载网络图片
            if (files.size() > 0) {

                if (files.size() == 1) {
                    WechatShareUtil.shareSinglePictureBySystem(MainActivity.this, title, text, files.get(0));    // 单张分享
                }
                else {
                    WechatShareUtil.shareMultiPictureBySystem(MainActivity.this, title, text, files);            // 多张分享
                }
                shareOk = true;
            }

            if (!TextUtils.isEmpty(callback)) {
                callJs(callback, shareOk ? "true" : "false");
            }
        }

        @JavascriptInterface
        public void shareMultiImages(String title, String text, String[] urls, String callback) {

            Log.d(LOG_TAG, "shareMultiImage: " + title + "," + text + "," + callback);

            // The share flag is set before any download, so it becomes true even when nothing can
            // be shared.
            setShareFlag();
            boolean shareOk = false;
            // One downloaded file uses the single-picture share and more use the multi-picture
            // share. An empty result skips sharing and reports "false".
            ArrayList<File> files = FileUtil.downloadFile(MainActivity.this, urls);
            if (files.size() > 0) {

                if (files.size() == 1) {
                    WechatShareUtil.shareSinglePictureBySystem(MainActivity.this, title, text, files.get(0));    // 单张分享
                }
                else {
                    WechatShareUtil.shareMultiPictureBySystem(MainActivity.this, title, text, files);            // 多张分享
                }
                shareOk = true;
            }

            if (!TextUtils.isEmpty(callback)) {
                callJs(callback, shareOk ? "true" : "false");
            }
        }

        @JavascriptInterface
        public void setRightActionBarTeam(String methodName) {
            Log.d(LOG_TAG, "setRightActionBarTeam: " + methodName);
            // The callback name is stored at once, while the view changes are posted to the main
            // thread.
            mActionBarCallbackName = methodName;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                if (mActionBar != null) {
                        TextView tv = mActionBar.getCustomView().findViewById(R.id.tv_right);
                        tv.setText(R.string.team_manage);
                        tv.setTextSize(12);
                        tv.setTextColor(getResources().getColor(R.color.actionbar_text));
                        Drawable drawable = getResources().getDrawable(R.drawable.team);
                        // The icon is drawn above the text at half its intrinsic size, for example
                        // 64x64 becomes 32x32.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2);
                        tv.setCompoundDrawables(null, drawable, null, null);

                        // Top padding is set to 10 px only for the team variant; the share variant
                        // leaves padding unchanged.
                        tv.setPadding(tv.getPaddingLeft(), 10, tv.getPaddingRight(), tv.getPaddingBottom());
                        tv.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setRightActionBarShare(String methodName) {
            Log.d(LOG_TAG, "setRightActionBarShare: " + methodName);
            mActionBarCallbackName = methodName;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                if (mActionBar != null) {
                        TextView tv = mActionBar.getCustomView().findViewById(R.id.tv_right);
                        tv.setText(R.string.goods_share);
                        tv.setTextSize(12);
                        tv.setTextColor(getResources().getColor(R.color.actionbar_text));
                        Drawable drawable = getResources().getDrawable(R.drawable.share);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2);
                        tv.setCompoundDrawables(null, drawable, null, null);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setRightActionBarSave(String methodName) {
            Log.d(LOG_TAG, "setRightActionBarSave: " + methodName);
            mActionBarCallbackName = methodName;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                if (mActionBar != null) {
                    TextView tv = mActionBar.getCustomView().findViewById(R.id.tv_right);
                    // The save and retransmit variants remove any icon and use 17 sp text.
                    tv.setText(R.string.save);
                    tv.setTextSize(17);
                    tv.setCompoundDrawables(null, null, null, null);
                    tv.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setRightActionBarReTransmit(String methodName) {
            Log.d(LOG_TAG, "setRightActionBarReTransmit: " + methodName);
            mActionBarCallbackName = methodName;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                if (mActionBar != null) {
                    TextView tv = mActionBar.getCustomView().findViewById(R.id.tv_right);
                    tv.setText(R.string.retransmit);
                    tv.setTextSize(17);
                    tv.setCompoundDrawables(null, null, null, null);
                    tv.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setRightActionBarNull() {
            // Hides the item but keeps mActionBarCallbackName. An invisible view gets no taps, so
            // the old callback cannot fire until another setRightActionBar* call shows it again.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                if (mActionBar != null) {
                    TextView tv = mActionBar.getCustomView().findViewById(R.id.tv_right);
                    tv.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void showBackBtn() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                if (mActionBar != null) {
                    ImageView iv = mActionBar.getCustomView().findViewById(R.id.iv_back);

                    // isShown also depends on parent views, so while the action bar is hidden it
                    // returns false; here that still ends with the icon visible.
                    if(!iv.isShown()){
                        iv.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void hideBackBtn() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                if (mActionBar != null) {
                    ImageView iv = mActionBar.getCustomView().findViewById(R.id.iv_back);

                    // Because isShown is false while the action bar is hidden, a call made then
                    // leaves the icon's own visibility unchanged.
                    if(iv.isShown()){
                        iv.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
		public boolean getShareFlag() {
			// Read-then-set: returns the stored value and then sets it to true, so only the first
			// call after install returns false unless shareMultiImages already set it.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			boolean shareFlag = preferences.getBoolean(SHARE_FLAG, false);
            setShareFlag();
			return shareFlag;
		}

        @JavascriptInterface
        public void downloadImageToAlbum(String imageUrl, String methodName) {
            Log.d(LOG_TAG, "downloadImageToAlbum: " + imageUrl + ", " + methodName);
            // The image is fetched synchronously on the bridge thread. A null file sends "false"
            // to the callback, if one is given, without asking for permission.
            mImageFileToSave = FileUtil.saveImageUrlToLocal(MainActivity.this, imageUrl);
            if (mImageFileToSave != null) {
                mSaveJsCallback = methodName;
                // Without storage permission this returns early after requesting it, and the save
                // finishes from onRequestPermissionsResult with the stored fields.
                saveImage2Album();
            }
            else if (!TextUtils.isEmpty(methodName)){
                callJs(methodName, "false");
            }
        }

		/**
		 * Writes true into default shared preferences. apply stores it asynchronously, while later
		 * reads in this process already see the new value.
		 */
		private void setShareFlag() {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(SHARE_FLAG, true);
			editor.apply();
		}

    }
}
