/*
 * Exercises the utility classes against the backend and Robolectric's package manager. For
 * WechatShareUtil it covers system share sheets, SDK shares, and handling a reply intent. It also
 * covers NetworkUtil's connectivity probe and repeating RTT probe, and FileUtil's image cache.
 * Each SDK share is read back by rebuilding SendMessageToWX.Req from the extras of the started
 * intent. setUp clears FileProvider's cached roots because content URIs are built from this test's
 * cache folder.
 */
package ai.ixtetix.hyk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ixtetix.hyk.utils.FileUtil;
import ai.ixtetix.hyk.utils.NetworkUtil;
import ai.ixtetix.hyk.utils.WechatShareUtil;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest extends TestSupport {
    /**
     * Image URLs end in a !style suffix that the cached file name leaves off: sock.png!style300 is
     * saved as sock.png.
     */
    private static final String IMAGES = "http://img.shop.example/goods/";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        forgetFileProviderRoots();
    }

    /**
     * Takes the next started intent off the application's queue, so each call returns a different
     * start, or null when none is left.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private SendMessageToWX.Req sentToWechat() {
        Intent intent = next();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        // The request is rebuilt from the extras the SDK put into the intent, and any thumbnail
        // must be at most 32 * 1024 = 32768 bytes.
        SendMessageToWX.Req req = new SendMessageToWX.Req(intent.getExtras());
        assertTrue(req.message.thumbData == null || req.message.thumbData.length <= 32 * 1024);
        return req;
    }

    @Test
    public void sharesThroughTheSystem() throws Exception {
        WechatShareUtil.shareTextBySystem(app, "Subject", "Body");
        // System shares are wrapped in a chooser, so the share intent itself is the EXTRA_INTENT
        // inside it.
        Intent text = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertEquals("Subject", text.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", text.getStringExtra(Intent.EXTRA_TEXT));

        File picture = new File(app.getCacheDir(), "a.png");
        File other = new File(app.getCacheDir(), "b.png");
        assertTrue(picture.createNewFile() && other.createNewFile());
        WechatShareUtil.shareSinglePictureBySystem(app, "Title", "Words", picture.getPath());
        Intent byPath = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(picture), byPath.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Words", byPath.getStringExtra(Intent.EXTRA_TEXT));

        WechatShareUtil.shareSinglePictureBySystem(app, "Title", "Words", picture);
        Intent byFile = next();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", byFile.getComponent().getClassName());
        assertEquals("Title", byFile.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.file_provider), ((Uri) byFile.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        WechatShareUtil.shareMultiPictureBySystem(app, "Title", "Words", new ArrayList<>(Arrays.asList(picture, other)));
        Intent many = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(Uri.fromFile(picture), Uri.fromFile(other)),
                many.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // The multi-picture share carries its text in the Kdescription extra.
        assertEquals("Words", many.getStringExtra("Kdescription"));
    }

    @Test
    public void sharesToWechatWithTheRightSceneAndContent() throws Exception {
        // Before installWechat the package manager has no com.tencent.mm, so detection and support
        // checks are false and the text share returns false.
        assertFalse(WechatShareUtil.isWechatInstalled(app));
        assertFalse(WechatShareUtil.isSupportWX());
        assertFalse(WechatShareUtil.shareTextToFriends("hello"));
        installWechat();
        assertTrue(WechatShareUtil.isWechatInstalled(app));
        assertTrue(WechatShareUtil.isSupportWX());

        assertTrue(WechatShareUtil.shareTextToFriends("hello"));
        SendMessageToWX.Req text = sentToWechat();
        assertEquals(SendMessageToWX.Req.WXSceneSession, text.scene);
        assertEquals("hello", ((WXTextObject) text.message.mediaObject).text);
        assertTrue(WechatShareUtil.shareTextToTimeline("hello all"));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sentToWechat().scene);

        File picture = new File(app.getCacheDir(), "photo.png");
        // A real 400 by 300 PNG is written for the picture shares; the request carries the file's
        // path in imagePath rather than the image bytes.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(WechatShareUtil.sharePictureToTimeline(picture.getPath()));
        SendMessageToWX.Req image = sentToWechat();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, image.scene);
        assertEquals(picture.getPath(), ((WXImageObject) image.message.mediaObject).imagePath);
        assertTrue(WechatShareUtil.sharePictureToFriends(picture.getPath()));
        assertEquals(SendMessageToWX.Req.WXSceneSession, sentToWechat().scene);

        // The 150 by 150 bitmap becomes the page's thumbnail, which sentToWechat requires to fit
        // in 32 KB.
        assertTrue(WechatShareUtil.shareUrlToTimeline("https://cdn.shop.example/g/1", "Sale",
                Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888), "Half price"));
        SendMessageToWX.Req url = sentToWechat();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, url.scene);
        assertEquals("https://cdn.shop.example/g/1", ((WXWebpageObject) url.message.mediaObject).webpageUrl);
        assertEquals("Sale", url.message.title);
    }

    @Test
    public void handsWechatsReplyToTheHandler() throws Exception {
        installWechat();
        // The reply is built from the response's own bundle plus the _mmessage extras that
        // handleResponse reads.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.transaction = "t-1";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        int sdkVersion = 0x28000000;
        byte[] checksum = (byte[]) Class.forName("com.tencent.mm.opensdk.channel.a.a")
                .getMethod("a", String.class, int.class, String.class).invoke(null, content, sdkVersion, "com.tencent.mm");
        Intent reply = new Intent().putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", checksum);

        AtomicReference<BaseResp> received = new AtomicReference<>();
        WechatShareUtil.handleResponse(reply, new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {
            }

            @Override
            public void onResp(BaseResp baseResp) {
                received.set(baseResp);
            }
        });
        // The transaction id set on the built response arrives in onResp, so the reply was parsed
        // and passed to the handler.
        assertEquals("t-1", received.get().transaction);
    }

    @Test
    public void probesTheNetworkAndItsRoundTripTime() throws Exception {
        AtomicReference<Boolean> connected = new AtomicReference<>();
        NetworkUtil.checkNetworkStatus(connected::set);
        // The probe answers through its callback, possibly on another thread, so the test polls
        // until a value is set.
        waitUntil(() -> connected.get() != null);
        assertTrue(connected.get());

        String proxyPort = System.getProperty("http.proxyPort");
        // Binding port 0 and then closing the socket yields a local port that nothing listens on,
        // so proxied requests fail to connect. The old port is put back in finally so that later
        // requests reach the backend again.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            connected.set(null);
            NetworkUtil.checkNetworkStatus(connected::set);
            waitUntil(() -> connected.get() != null);
            assertFalse(connected.get());
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }

        // The RTT probe keeps calling back from its own thread, so the results go into a
        // copy-on-write list written there and read here. After two results stopCheckRtt must end
        // that thread within 8 seconds with no third result. Each result reads like 12.34ms.
        List<String> rtts = new CopyOnWriteArrayList<>();
        AtomicReference<Thread> pinger = new AtomicReference<>();
        NetworkUtil.checkNetworkRtt(rtt -> {
            pinger.set(Thread.currentThread());
            rtts.add(rtt);
        });
        waitUntil(() -> rtts.size() == 2);
        NetworkUtil.stopCheckRtt();
        pinger.get().join(8000);
        assertFalse(pinger.get().isAlive());
        assertEquals(2, rtts.size());
        assertTrue(rtts.get(0), rtts.get(0).matches("\\d+\\.\\d+ms"));
    }

    @Test
    public void downloadsImagesIntoTheCacheOnce() throws Exception {
        File cache = app.getCacheDir();
        byte[] content = {9, 8, 7, 6};
        Files.write(new File(backend.getFolder(), "sock.png").toPath(), content);
        // The first call fetches sock.png into the cache. After the backend file is deleted the
        // same call still returns it, so the call is served from the cache. A 404 gives null and
        // leaves no file behind.
        File saved = FileUtil.saveImageUrlToLocal(app, IMAGES + "sock.png!style300");
        assertEquals(new File(cache, "sock.png"), saved);
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        new File(backend.getFolder(), "sock.png").delete();
        assertEquals(saved, FileUtil.saveImageUrlToLocal(app, IMAGES + "sock.png!style300"));
        assertNull(FileUtil.saveImageUrlToLocal(app, IMAGES + "gone.png!style300"));
        assertFalse(new File(cache, "gone.png").exists());

        Files.write(new File(backend.getFolder(), "cap.png").toPath(), content);
        String[] urls = {IMAGES + "cap.png!style1", IMAGES + "gone.png!style1", IMAGES + "sock.png!style1"};
        // The list keeps URL order and skips the failed gone.png: cap.png is fetched, and sock.png
        // is the file cached earlier.
        List<File> files = FileUtil.downloadFile(app, urls);
        assertEquals(Arrays.asList(new File(cache, "cap.png"), saved), files);
        AtomicReference<List<File>> async = new AtomicReference<>();
        // The async form delivers the same list through its callback.
        FileUtil.downloadFileAsync(app, urls, async::set);
        waitUntil(() -> async.get() != null);
        assertEquals(files, async.get());

        FileUtil.deleteFilesByDirectory(cache);
        // listFiles returns an empty array rather than null, so the folder is emptied but kept.
        assertEquals(0, cache.listFiles().length);
    }
}
