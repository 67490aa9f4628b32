package ai.ixtetix.hyk;

import ai.ixtetix.hyk.entity.HttpResult;
import ai.ixtetix.hyk.utils.HttpUtil;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Session Manager.
 *
 */

public class SessionManager {
    private static final String LOG_TAG = "SessionManager";

    public interface ResultCallback {
        void onResult(boolean status, String message);
    }


    public static void checkSessionStatus(final ResultCallback callback) {
        Log.d(LOG_TAG, "checkSessionStatus");

        HttpUtil.get("/member/member/getUserByUserId.do", null, new HttpUtil.RequestCallback() {
            @Override
            public void onResponse(HttpResult result) {
                if (callback != null) {
                    callback.onResult(result.getStatus(), result.getMessage());
                }
            }
        });
    }

    public static void login(String account, String password, final ResultCallback callback) {
        Log.d(LOG_TAG, "login");

        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", account);
        params.put("password", password);
        params.put("bizType", "3");

        HttpUtil.postJson("/member/dlogin.do", params, new HttpUtil.RequestCallback() {
            @Override
            public void onResponse(HttpResult result) {
                if (callback != null) {
                    callback.onResult(result.getStatus(), result.getMessage());
                }
            }
        });
    }

    public static void register(String account, String secureCode, String password, final ResultCallback callback) {
        Log.d(LOG_TAG, "register");

        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", account);
        params.put("code", secureCode);
        params.put("pwd", password);
        params.put("bizType", "3");

        HttpUtil.postJson("/member/dregister.do", params, new HttpUtil.RequestCallback() {
            @Override
            public void onResponse(HttpResult result) {
                if (callback != null) {
                    callback.onResult(result.getStatus(), result.getMessage());
                }
            }
        });
    }

    public static void logout(final ResultCallback callback) {
        Log.d(LOG_TAG, "logout");

        HttpUtil.get("/member/logout.do", null, new HttpUtil.RequestCallback() {
            @Override
            public void onResponse(HttpResult result) {
                if (result.getStatus()) {
                    HttpUtil.removeCookie();
                }
                if (callback != null) {
                    callback.onResult(result.getStatus(), result.getMessage());
                }
            }
        });
    }

    public static void resetAccount(String account, String secureCode, String password, final ResultCallback callback) {
        Log.d(LOG_TAG, "resetAccount");

        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", account);
        params.put("code", secureCode);
        params.put("pwd", password);
        params.put("bizType", "3");


        HttpUtil.postJson("/member/mh/dresetPwd.do", params, new HttpUtil.RequestCallback() {
            @Override
            public void onResponse(HttpResult result) {
                if (callback != null) {
                    callback.onResult(result.getStatus(), result.getMessage());
                }
            }
        });
    }

    public static void getSecureCode(String account, final ResultCallback callback) {
        Log.d(LOG_TAG, "getSecureCode");

        Map<String, String> param = new HashMap<>();
        param.put("mobile", account);

        HttpUtil.get("/member/sendAuthCode.do", param, new HttpUtil.RequestCallback() {
            @Override
            public void onResponse(HttpResult result) {
                if (callback != null) {
                    callback.onResult(result.getStatus(), result.getMessage());
                }
            }
        });
    }
}
