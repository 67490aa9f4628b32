/*
 * Shares text, pictures and web links through Android share intents or through the WeChat SDK, to
 * a chat session or to the timeline. init must run first, because it creates the static mWXApi
 * that shareText, sharePicture, shareUrl, handleResponse and isSupportWX all dereference. Each SDK
 * share goes through share, which builds a WXMediaMessage and sends it. Any thumbnail is first
 * cropped to a square and compressed toward 32 KB by bmpToByteArray and bitmap2Bytes. The intent
 * path builds ACTION_SEND or ACTION_SEND_MULTIPLE intents and either opens a chooser or targets
 * WeChat's timeline screen directly.
 */
package ai.ixtetix.hyk.utils;

import ai.ixtetix.hyk.R;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * 分享到微信工具类
 */

public class WechatShareUtil {
    private static final String LOG_TAG = "WechatShareUtil";

    /**
     * Passed to both createWXAPI and registerApp in init.
     */
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String CHOOSER_TITLE = "分享到";

    /**
     * SDK thumbnails are scaled to 150×150 pixels before encoding.
     */
    private static final int THUMB_SIZE = 150;

    // 支持微信朋友圈版本。
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    private static IWXAPI mWXApi;

    /**
     * Only the first call creates and registers the API object; later calls, even with another
     * context, do nothing. The true argument asks the SDK to check the app signature.
     */
    public static void init(Context context) {
        if (mWXApi == null) {
            mWXApi = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, true);
            mWXApi.registerApp(WECHAT_APP_ID);
        }
    }

    // Share text through the system share chooser.
    public static void shareTextBySystem(Context context, String title, String text) {
        Log.d(LOG_TAG, "shareTextBySystem: " + text);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, CHOOSER_TITLE));
    }

    // Share single picture through the system share chooser.
    public static void shareSinglePictureBySystem(Context context, String title, String text, String filePath) {
        Log.d(LOG_TAG, "shareSinglePictureBySystem: " + filePath);

        Uri uri = Uri.fromFile(new File(filePath));

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(intent, CHOOSER_TITLE));
    }

    // Share single picture directly to WeChat's timeline share screen.
    public static void shareSinglePictureBySystem(Context context, String title, String text, File picture) {
        Log.d(LOG_TAG, "shareSinglePictureBySystem: " + picture.getPath());

        Uri uri;
        // Above API 23, a content URI is built from the FileProvider authority in
        // R.string.file_provider and read access is granted; older versions use a plain file URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(context, context.getResources().getString(R.string.file_provider), picture);
            context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(picture);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*, text/plain");

        if (title != null && !title.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        // Empty title or text is skipped as well as null; the text goes under the "Kdescription"
        // key, not EXTRA_TEXT.
        if (text != null && !text.isEmpty()) {
            intent.putExtra("Kdescription", text);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        // Target WeChat's timeline share screen directly.
        ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        // An explicit component bypasses the chooser; startActivity throws
        // ActivityNotFoundException if that activity does not exist on the device.
        intent.setComponent(componentName);

        context.startActivity(intent);
    }

    // Share multiple pictures through the system share chooser.
    public static void shareMultiPictureBySystem(Context context, String title, String text, ArrayList<File> pictures) {
        Log.d(LOG_TAG, "shareMultiPictureBySystem");

        ArrayList<Uri> imageList = new ArrayList<>();
        // pictures must be non-null; an empty list still sends an intent with no streams.
        for (File file : pictures) {
            imageList.add(Uri.fromFile(file));
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*, text/plain");

        if (title != null && !title.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        if (text != null && !text.isEmpty()) {
            intent.putExtra("Kdescription", text);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageList);

        context.startActivity(Intent.createChooser(intent, CHOOSER_TITLE));
    }

    // Share text to friend.
    public static boolean shareTextToFriends(String text) {
        return shareText(text, SendMessageToWX.Req.WXSceneSession);
    }

    // Share picture to friend. Path is file full-path.
    public static boolean sharePictureToFriends(String picPath) {
        return sharePicture(picPath, SendMessageToWX.Req.WXSceneSession);
    }

    // Share url to friend.
    public static boolean shareUrlToFriends(String url, String title, Bitmap thumb, String desc) {
        return shareUrl(url, title, thumb, desc, SendMessageToWX.Req.WXSceneSession);
    }

    // Share text to timeline.
    public static boolean shareTextToTimeline(String text) {
        return shareText(text, SendMessageToWX.Req.WXSceneTimeline);
    }

    // Share picture to timeline. Path is file full-path.
    public static boolean sharePictureToTimeline(String picPath) {
        return sharePicture(picPath, SendMessageToWX.Req.WXSceneTimeline);
    }

    // Share url to timeline.
    public static boolean shareUrlToTimeline(String url, String title, Bitmap thumb, String desc) {
        return shareUrl(url, title, thumb, desc, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * Requires init to have run, since mWXApi is used unchecked.
     */
    public static void handleResponse(Intent intent, IWXAPIEventHandler callback) {
        mWXApi.handleIntent(intent, callback);
    }

    //////////////////////////// Private methods.
    private static boolean shareText(String text, int scene) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        // The text doubles as the message description; no title or thumbnail is attached.
        return share(textObj, null, null, text, scene);
    }

    private static boolean sharePicture(String picPath, int scene) {
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(picPath);

        // picPath must decode to a bitmap, because the result is dereferenced without a null
        // check.
        Bitmap bmp = BitmapFactory.decodeFile(picPath);
        Bitmap thumbBmp = bmp;

        // The original is recycled only when a scaled copy replaces it; the thumbnail itself is
        // recycled later in bmpToByteArray.
        if (bmp.getWidth() != THUMB_SIZE || bmp.getHeight() != THUMB_SIZE) {
            thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            bmp.recycle();
        }

        return share(imgObj, null, thumbBmp, null, scene);
    }

    private static boolean shareUrl(String url, String title, Bitmap thumb, String desc, int scene) {
        // thumb must be non-null, and the caller must not use it after this call, because it is
        // recycled either here after scaling or later in bmpToByteArray.
        Log.d(LOG_TAG, "shareUrl: " + thumb.getWidth() + ", " + thumb.getHeight());

        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;

        Bitmap thumbBmp = thumb;
        if (thumb.getWidth() != THUMB_SIZE || thumb.getHeight() != THUMB_SIZE) {
            thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
            thumb.recycle();
        }

        return share(webPage, title, thumbBmp, desc, scene);
    }

    private static boolean share(WXMediaMessage.IMediaObject mediaObj, String title, Bitmap thumb, String desc, int scene) {
        WXMediaMessage msg = new WXMediaMessage(mediaObj);
        if (title != null) {
            msg.title = title;
        }
        if (desc != null) {
            msg.description = desc;
        }
        if (thumb != null) {
            msg.thumbData = bmpToByteArray(thumb, true);
            // Integer division rounds down, so only data of 33792 bytes or more fails. For
            // example, 33791 bytes gives 32 and passes, while 33792 gives 33 and aborts before
            // sending.
            int thumbDataSize = msg.thumbData.length / 1024;
            if (thumbDataSize > 32) {
                Log.w(LOG_TAG, "thumb size > 32kb");
                return false;
            }
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        // Returns the SDK's result for dispatching the request, not the user's final outcome,
        // which arrives through handleResponse.
        return mWXApi.sendReq(req);
    }

    /**
     * 缩略图大小不能大于32k，否则分享失败。
     */
    private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        // Crops to a square whose side is the shorter edge, taken from the top-left corner; for
        // example, 200×300 keeps the top 200×200 region. RGB_565 drops any alpha channel.
        int cropWidth;
        int cropHeight;
        if(bmp.getHeight() > bmp.getWidth()) {
            cropHeight = bmp.getWidth();
            cropWidth = bmp.getWidth();
        }else{
            cropHeight = bmp.getHeight();
            cropWidth = bmp.getHeight();
        }
        // 剪裁为正方形。
        Bitmap thumbCroppedBmp = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(thumbCroppedBmp);
        Rect dst = new Rect(0, 0, cropWidth, cropHeight);
        Rect src = new Rect(0, 0, cropWidth, cropHeight);
        canvas.drawBitmap(bmp, src, dst, null);

        if (needRecycle) {
            bmp.recycle();
        }

        // 32768 bytes is the 32 KB target that share checks afterwards.
        return bitmap2Bytes(thumbCroppedBmp, 32768);
    }

    /**
     * PNG is tried first; if it exceeds dstSizeInBytes, JPEG is tried at quality 100, 90 and so on
     * down to 20, stopping as soon as the output fits. The ninth and last attempt may still exceed
     * the target.
     */
    private static byte[] bitmap2Bytes(Bitmap bmp, int dstSizeInBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        int quality = 100;

        while (out.toByteArray().length > dstSizeInBytes && quality != 10) {
            out.reset();

            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        }

        return out.toByteArray();
    }

    ///////////////////////////// Helpers //////////////////////////////////
    public static boolean isSupportWX() {
        // Requires init to have run; the installed app's supported API level is compared with the
        // timeline threshold.
        int versionCode = mWXApi.getWXAppSupportAPI();

        return versionCode >= TIMELINE_SUPPORTED_VERSION;
    }

    public static boolean isWechatInstalled(Context context) {
        PackageInfo packageInfo;
        try {
            // getPackageInfo throws when the package is not installed, which turns into false
            // below.
            packageInfo = context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
        }catch(Exception ex) {
            ex.printStackTrace();
            packageInfo = null;
        } return packageInfo != null;
    }
}
