/*
 * Wraps one shared OkHttpClient for JSON API calls to a fixed base address and for file downloads.
 * init must run first, since every other method reads mHttpClient or cookiePersistor. The
 * synchronous get and postJson block the caller and parse the body into HttpResult. The callback
 * versions build the same request and hand it to doAsyncRequest, which reports on OkHttp's worker
 * threads. Cookies go through a PersistentCookieJar backed by the given persistor, so the cookie
 * helpers read the same store the client writes. Transport and status problems come back as failed
 * HttpResult values carrying an HttpError code, not as exceptions.
 */
package ai.ixtetix.hyk.utils;

import ai.ixtetix.hyk.entity.HttpResult;
import ai.ixtetix.hyk.enums.HttpError;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtil {

    private static final String LOG_TAG = "HttpUtil";
    private static final String CHARSET = "UTF-8";
    /**
     * Read buffer for downloads, in bytes.
     */
    private static final int BUFFER_LEN = 2 * 1024;
    private static final MediaType MEDIA_TYPE_JSON
        = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created once by init and shared by every request, so all calls use the same timeouts, proxy
     * and cookie jar.
     */
    private static OkHttpClient mHttpClient = null;
    private static CookiePersistor cookiePersistor = null;

    public interface RequestCallback {
        void onResponse(HttpResult result);
    }

    /**
     * onLoading runs after every chunk, and then exactly one of onSuccess or onError ends the
     * download; all of them run on an OkHttp worker thread.
     */
    public interface ProgressCallback {

        /**
         * Both values count bytes despite the names, and the total is -1 when the server sends no
         * length.
         */
        void onLoading(long totalContentChars, long readContentChars);

        void onSuccess();

        void onError(HttpResult result);
    }

    private static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new TrustAllManager()}, null);

            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslSocketFactory;
    }

    public void setCertificates(InputStream... certificates) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            int index = 0;
            for (InputStream certificate : certificates) {
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));

                try {
                    if (certificate != null)
                        certificate.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call has any effect; later calls with other timeouts or another persistor are
     * ignored. Timeouts are in seconds.
     */
    public static void init(
        long connectTimeout,
        long writeTimeout,
        long readTimeout,
        CookiePersistor persistor,
        InputStream certificate) {

        if (mHttpClient == null) {
            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPort = System.getProperty("http.proxyPort");
            Log.d(LOG_TAG, "host:" + proxyHost + ", port:" + proxyPort);

            Proxy proxy = null;
            // The proxy comes from the JVM system properties only when both are set; otherwise a
            // null proxy leaves OkHttp to its default proxy selection. A port that is not numeric
            // makes Integer.parseInt throw out of init.
            if (proxyHost != null && proxyPort != null) {
                proxy = new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
            }
            // Kept so that isCookieExist, removeCookie and getCookies read the same store the
            // cookie jar persists into.
            cookiePersistor = persistor;
            mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .proxy(proxy)
                .cookieJar(new PersistentCookieJar(new SetCookieCache(), persistor))
                .build();
        }
    }

    /**
     * Looks at the persisted store, so cookies saved in earlier runs of the app also count.
     */
    public static boolean isCookieExist() {
        List<Cookie> cookies = cookiePersistor.loadAll();
        return cookies.size() != 0;
    }

    public static void removeCookie() {
        cookiePersistor.clear();
    }

    public static List<Cookie> getCookies() {
        return cookiePersistor.loadAll();
    }

    /**
     * Asynchronous GET on the base address plus url. When the result can't be parsed as a URL, the
     * callback runs at once on the caller's thread with ADDRESS_ERROR and false is returned;
     * otherwise the callback runs later on an OkHttp thread.
     */
    public static boolean get(String url, Map<String, String> params, final RequestCallback callback) {
        HttpUrl httpUrl = HttpUrl.parse("http://www.service.example" + url);
        if (httpUrl == null) {
            callback.onResponse(HttpResult.fail(HttpError.ADDRESS_ERROR));
            return false;
        }
        HttpUrl.Builder builderUrl = httpUrl.newBuilder();
        if (params != null) {
            // addQueryParameter encodes each key and value itself, and a null params map just
            // sends no query.
            for (String key : params.keySet()) {
                builderUrl.addQueryParameter(key, params.get(key));
            }
        }
        Request httpRequest = new Request.Builder().url(builderUrl.build()).build();
        doAsyncRequest(httpRequest, callback);
        return true;
    }

    /**
     * Blocking version of the GET above, so it must not run on the main thread, where Android
     * rejects network access.
     */
    public static HttpResult get(String url, Map<String, String> params) {
        HttpUrl httpUrl = HttpUrl.parse("http://www.service.example" + url);
        if (httpUrl == null) {
            return HttpResult.fail(HttpError.ADDRESS_ERROR);
        }
        HttpUrl.Builder builderUrl = httpUrl.newBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                builderUrl.addQueryParameter(key, params.get(key));
            }
        }
        // The private overload returns null on an IOException or a missing body, and both become
        // REQUEST_ERROR here.
        String response = get(builderUrl.build());
        if (TextUtils.isEmpty(response)) {
            return HttpResult.fail(HttpError.REQUEST_ERROR);
        }
        return JSON.parseObject(response, HttpResult.class);
    }

    /**
     * The status code is not checked, so an error page body is returned the same as a success body
     * and left to the caller to parse.
     */
    private static String get(HttpUrl url) {
        Log.d(LOG_TAG, "Get: " + url.toString());

        Request request = new Request.Builder().url(url).build();
        ResponseBody body;
        String response = null;
        try {
            Response httpResponse = mHttpClient.newCall(request).execute();
            body = httpResponse.body();
            if (null != body) {
                response = body.string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Blocking JSON POST: the payload is serialized with fastjson and sent as the request body
     * with MEDIA_TYPE_JSON.
     */
    public static HttpResult postJson(String url, Object payload) {
        String address = "http://www.service.example" + url;
        Log.d(LOG_TAG, "postJson: " + address);
        RequestBody postBody = RequestBody.create(MEDIA_TYPE_JSON,
            JSON.toJSONString(payload));
        Request request = new Request.Builder()
            .url(address)
            .post(postBody)
            .build();
        ResponseBody body;
        String response = null;
        try {
            Response httpResponse = mHttpClient.newCall(request).execute();
            body = httpResponse.body();
            if (null != body) {
                response = body.string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null or empty response covers both a transport failure and a response without a body.
        if (TextUtils.isEmpty(response)) {
            return HttpResult.fail(HttpError.REQUEST_ERROR);
        }
        return JSON.parseObject(response, HttpResult.class);
    }

    /**
     * Always returns true; the outcome arrives only through the callback, on an OkHttp worker
     * thread.
     */
    public static boolean postJson(String url, Object payload, final RequestCallback callback) {
        String address = "http://www.service.example" + url;
        RequestBody postBody = RequestBody.create(MEDIA_TYPE_JSON,
            JSON.toJSONString(payload));
        Request httpRequest = new Request.Builder()
            .url(address)
            .post(postBody)
            .build();
        doAsyncRequest(httpRequest, callback);
        return true;
    }

    /**
     * Every outcome calls the callback exactly once. An IOException gives DEFAULT_ERROR. A 2xx
     * with a parseable body gives the parsed result, an unparseable one gives DATA_ERROR, and a
     * missing body gives REQUEST_ERROR. A non-2xx gives a result holding the status code and
     * message with status false.
     */
    private static void doAsyncRequest(Request request, final RequestCallback callback) {
        Log.d(LOG_TAG, "Do Async" + request.method() + ": " + request.url().toString());
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(LOG_TAG, "onFailure:" + call.request().toString(), e);
                callback.onResponse(HttpResult.fail(HttpError.DEFAULT_ERROR));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(LOG_TAG, "onResponse: " + response.code() + " " +
                    response.request().url().toString());
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (null != body) {
                        // string() reads the whole body into memory and closes it, so the later
                        // branches need no explicit close.
                        String bodyString = body.string();
                        Log.i(LOG_TAG, "ResponseBody: " + bodyString);
                        HttpResult result = null;
                        try {
                            // A JSONException is caught and mapped to DATA_ERROR, so a non-JSON
                            // success body never reaches the caller as an exception.
                            result = JSON.parseObject(bodyString, HttpResult.class);
                        } catch (JSONException e) {
                            Log.w(LOG_TAG, "onResponse: not a result", e);
                        }
                        callback.onResponse(result != null ? result : HttpResult.fail(HttpError.DATA_ERROR));
                    } else {
                        callback.onResponse(HttpResult.fail(HttpError.REQUEST_ERROR));
                    }
                } else {
                    HttpResult result = new HttpResult();
                    result.setResponseCode(response.code());
                    result.setMessage(response.message());
                    result.setStatus(false);
                    // The body is never read in this branch, so the response is closed explicitly
                    // to release the connection.
                    response.close();
                    callback.onResponse(result);
                }
            }
        });
    }

    /**
     * Streams the body into the file chunk by chunk and reports a running total. With a 5000-byte
     * body and the 2048-byte buffer, onLoading might see 2048, 4096 and then 5000 of 5000, though
     * a single read can return fewer bytes. Existing file contents are overwritten.
     */
    private static void doAsyncDownload(Request request, final File file,
                                        final ProgressCallback callback) {
        Log.d(LOG_TAG, "doAsyncDownload " + request.method() + ": " + request.url().toString());
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(LOG_TAG, "onFailure:" + call.request().toString(), e);
                callback.onError(HttpResult.fail(HttpError.DEFAULT_ERROR));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(LOG_TAG, "onResponse: " + response.code() + " " +
                    response.request().url().toString());
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        FileOutputStream fos = null;
                        InputStream is = body.byteStream();
                        try {
                            fos = new FileOutputStream(file);
                            long totalContentChars = body.contentLength();
                            long readContentChars = 0;
                            byte[] bytes = new byte[BUFFER_LEN];
                            int len;

                            // A read or write failure ends in onError with READ_BUFFER_ERROR, and
                            // the partly written file stays on disk.
                            while ((len = is.read(bytes)) != -1) {
                                readContentChars += len;
                                fos.write(bytes, 0, len);
                                callback.onLoading(totalContentChars, readContentChars);
                            }
                            fos.flush();
                            // onSuccess runs before the finally block closes the streams.
                            callback.onSuccess();
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "download exception", e);
                            callback.onError(HttpResult.fail(HttpError.READ_BUFFER_ERROR));
                            call.cancel();
                        } finally {
                            try {
                                if (is != null)
                                    is.close();
                                if (fos != null)
                                    fos.close();
                            } catch (IOException e) {
                                Log.e(LOG_TAG, e.toString());
                            }
                        }
                    } else {
                        callback.onError(HttpResult.fail(HttpError.REQUEST_ERROR));
                        call.cancel();
                    }

                } else {
                    HttpResult result = new HttpResult();
                    result.setResponseCode(response.code());
                    result.setMessage(response.message());
                    result.setStatus(false);
                    callback.onError(result);
                    call.cancel();
                    response.close();
                }
            }
        });
    }

    /**
     * Unlike get and postJson, url must be a full address because no base is added. An unparseable
     * URL returns false without calling the callback, and the parent directories of savePath are
     * not created.
     */
    public static boolean downloadFile(String url, String savePath, final ProgressCallback progressCallback) {
        Log.d(LOG_TAG, "downloadFile: " + url + ", " + savePath);
        final File file = new File(savePath);
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return false;
        }
        HttpUrl.Builder builderUrl = httpUrl.newBuilder();
        Request request = new Request.Builder().url(builderUrl.build()).build();
        doAsyncDownload(request, file, progressCallback);
        return true;
    }

    private static String buildQueryString(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        try {
            for (String key : params.keySet()) {
                if (!TextUtils.isEmpty(builder.toString())) {
                    builder.append("&");
                }
                builder.append(String.format("%s=%s", key,
                    URLEncoder.encode(params.get(key), CHARSET)));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    private static class TrustAllManager implements X509TrustManager {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }
    }

    private static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }
}
