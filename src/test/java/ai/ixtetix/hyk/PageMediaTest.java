/*
 * Covers the page's media bridge: sharing images and links, saving an image to the album after a
 * storage permission request, and the file chooser that takes a photo or picks from the album.
 * serveImage writes a 300×200 PNG into the backend's folder. Page URLs add a suffix after '!', yet
 * the bare file is still found. An image that can't be fetched makes an action report false to the
 * page callback and start nothing.
 */
package ai.ixtetix.hyk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ixtetix.hyk.ui.MainActivity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Native graphics, as on a phone: MediaStore decodes the saved image with ImageDecoder. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PageMediaTest extends TestSupport {
    private static final String IMAGES = "http://img.shop.example/goods/";

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
    }

    private static void serveImage(String name, int color) throws Exception {
        // Fills the whole bitmap with one colour and stores it as PNG, which is lossless, so the
        // quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(backend.getFolder(), name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void sharesThePageImages() throws Exception {
        serveImage("shirt.png", 0xFFCC3333);
        serveImage("hat.png", 0xFF3333CC);
        MainActivity main = open(MainActivity.class, null);
        // getShareFlag is false before any share has run and true after the multi-image share
        // below.
        assertEquals(false, js(main, "getShareFlag"));

        // A single image goes straight to the timeline share screen. The description travels under
        // Kdescription and the file as a content URI from the app's FileProvider authority. The
        // callback then gets the string true.
        js(main, "shareSingleImage", "Shirt", "Nice shirt", IMAGES + "shirt.png!style400", "onShared");
        Intent timeline = shadowOf(main).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", timeline.getComponent().getClassName());
        assertEquals("Nice shirt", timeline.getStringExtra("Kdescription"));
        Uri stream = timeline.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(main.getString(R.string.file_provider), stream.getAuthority());
        assertEquals("javascript:onShared(\"true\")", lastLoadedUrl(main));

        // Three URLs with one missing file give a chooser whose ACTION_SEND_MULTIPLE intent holds
        // only the two found, so a missing image is dropped rather than failing the batch.
        js(main, "shareMultiImages", "Set", "Two items",
                new String[]{IMAGES + "shirt.png!style1", IMAGES + "hat.png!style1", IMAGES + "none.png!style1"}, "onShared");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertEquals(true, js(main, "getShareFlag"));

        // When the only image is missing, nothing is started and the callback gets false.
        js(main, "shareSingleImage", "Gone", "", IMAGES + "none.png!style400", "onShared");
        assertEquals("javascript:onShared(\"false\")", lastLoadedUrl(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sharesAUrlToWechatFriends() throws Exception {
        serveImage("cover.png", 0xFF33CC33);
        MainActivity main = open(MainActivity.class, null);
        // Without WeChat installed the share fails at once with a prompt. Once it is installed,
        // the request opens a chat share whose thumbnail must be non-empty and at most 32 × 1024 =
        // 32768 bytes.
        js(main, "shareUrlToFriends", "https://cdn.shop.example/goods/9", IMAGES + "cover.png", "Sale", "Half price");
        assertEquals(main.getString(R.string.prompt_share_failed), lastPrompt());

        installWechat();
        js(main, "shareUrlToFriends", "https://cdn.shop.example/goods/9", IMAGES + "cover.png", "Sale", "Half price");
        Intent toWechat = shadowOf(main).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWechat.getComponent().getPackageName());
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWechat.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("Sale", req.message.title);
        assertEquals("Half price", req.message.description);
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 32 * 1024);
    }

    @Test
    public void savesAnImageToTheAlbumOncePermitted() throws Exception {
        serveImage("poster.png", 0xFF999933);
        MainActivity main = open(MainActivity.class, null);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // The first save asks for read and write storage together, and a denial shows a prompt and
        // saves nothing. Granting and replaying the result completes the pending save: the
        // callback gets true and a media scan broadcast names the saved file.
        js(main, "downloadImageToAlbum", IMAGES + "poster.png!style", "onSaved");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(storage, request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.external_storage_permission_denied), lastPrompt());

        shadowOf(main.getApplication()).grantPermissions(storage);
        main.onRequestPermissionsResult(request.requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:onSaved(\"true\")", lastLoadedUrl(main));
        Intent scan = shadowOf(main.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(scan.getData().getPath().endsWith("/poster.png"));

        // A missing image reports false to the callback.
        js(main, "downloadImageToAlbum", IMAGES + "none.png!style", "onSaved");
        assertEquals("javascript:onSaved(\"false\")", lastLoadedUrl(main));
    }

    /** The system's media provider, answering the album's look-up of a picked image's file. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.getLastPathSegment().equals("0")) { // image 0 was deleted
                cursor.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the page's file chooser and picks an option; the page's answer is left in the result. */
    private static AtomicReference<Uri[]> choose(MainActivity main, int option) {
        WebView webView = main.findViewById(R.id.webview);
        // Starts with an empty array, so an untouched result (length 0) can be told apart from
        // null sent by the page's chooser.
        AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
        // Returning true means the chooser now owns the callback and must answer it; any option
        // must also close the dialog.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, chosen::set, null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(option).performClick();
        assertFalse(dialog.isShowing());
        return chosen;
    }

    /** Answers the screen's pending permission request as the system does, none given for a cancel. */
    private static ShadowActivity.IntentForResult answer(MainActivity main, String... granted) {
        // Grants the given permissions, then feeds back the permission result with every code 0,
        // which is PERMISSION_GRANTED. With no names, both arrays are empty, as for a cancel.
        // Returns what the screen starts next, such as the camera or the picker, or null.
        shadowOf(main.getApplication()).grantPermissions(granted);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", granted)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[granted.length]));
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void chooserTakesAPhotoOrPicksFromTheAlbum() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MainActivity main = open(MainActivity.class, null);
        // Cancel reports null to the page at once.
        assertNull(choose(main, R.id.tv_cancel).get());

        AtomicReference<Uri[]> photo = choose(main, R.id.tv_take_photo);
        // Until permission is answered, the callback is untouched; with the camera refused,
        // nothing starts and the page gets null.
        assertEquals(0, photo.get().length);
        assertNull(answer(main));
        assertNull(photo.get());
        assertEquals(main.getString(R.string.camera_permission_denied), lastPrompt());

        photo = choose(main, R.id.tv_take_photo);
        // With the camera granted, the capture intent writes to a FileProvider URI. On RESULT_OK
        // with no data, that same file is reported to the page.
        ShadowActivity.IntentForResult camera = answer(main, Manifest.permission.CAMERA);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(main.getString(R.string.file_provider), output.getAuthority());
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(output.getLastPathSegment(), photo.get()[0].getLastPathSegment());

        AtomicReference<Uri[]> album = choose(main, R.id.tv_choose_album);
        // The album needs both storage permissions; the picked content URI is resolved through the
        // media provider to a file URI of its path.
        ShadowActivity.IntentForResult picker = answer(main,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(Uri.fromFile(new File("/sdcard/DCIM/7.jpg")), album.get()[0]);

        // Storage permission is already held, so the picker starts without a request; a URI whose
        // look-up finds no row reports null.
        album = choose(main, R.id.tv_choose_album);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/0")));
        assertNull(album.get());
    }
}
