/*
 * Static wrappers around the account endpoints: login, registration, password reset,
 * verification-code request, logout and a session probe. Each one builds its parameters, issues
 * one asynchronous request through HttpUtil, and reduces the reply to a status flag and message
 * for the caller's callback. The session itself lives in HttpUtil's cookie store, not in this
 * class. That is why checkSessionStatus only asks for user info and passes on whether the call
 * succeeded.
 */
package ai.ixtetix.hyk;

import ai.ixtetix.hyk.config.ApiPath;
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

    /**
     * Receives the server's success flag and message; every method here accepts a null callback
     * and then discards the result.
     */
    public interface ResultCallback {
        void onResult(boolean status, String message);
    }


    public static void checkSessionStatus(final ResultCallback callback) {
        Log.d(LOG_TAG, "checkSessionStatus");

        HttpUtil.get(ApiPath.GET_USER_INFO, null, new HttpUtil.RequestCallback() {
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

        // These keys are the field names sent to the login endpoint. Register and reset send the
        // password under "pwd" instead, and all three add the shared business type constant.
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", account);
        params.put("password", password);
        params.put("bizType", ApiPath.BIZ_TYPE);

        HttpUtil.postJson(ApiPath.LOGIN, params, new HttpUtil.RequestCallback() {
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
        params.put("bizType", ApiPath.BIZ_TYPE);

        HttpUtil.postJson(ApiPath.REGISTER, params, new HttpUtil.RequestCallback() {
            @Override
            public void onResponse(HttpResult result) {
                if (callback != null) {
                    callback.onResult(result.getStatus(), result.getMessage());
                }
            }
        });
    }

    /**
     * Cookies are cleared only when the server confirms logout, so a failed call leaves the local
     * session in place while the callback still receives the failure.
     */
    public static void logout(final ResultCallback callback) {
        Log.d(LOG_TAG, "logout");

        HttpUtil.get(ApiPath.LOGOUT, null, new HttpUtil.RequestCallback() {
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
        params.put("bizType", ApiPath.BIZ_TYPE);


        HttpUtil.postJson(ApiPath.RESET_PASSWORD, params, new HttpUtil.RequestCallback() {
            @Override
            public void onResponse(HttpResult result) {
                if (callback != null) {
                    callback.onResult(result.getStatus(), result.getMessage());
                }
            }
        });
    }

    /**
     * Sends only the phone number as a query parameter; the code the user then receives is passed
     * to register or resetAccount as secureCode.
     */
    public static void getSecureCode(String account, final ResultCallback callback) {
        Log.d(LOG_TAG, "getSecureCode");

        Map<String, String> param = new HashMap<>();
        param.put("mobile", account);

        HttpUtil.get(ApiPath.GET_SECURE_CODE, param, new HttpUtil.RequestCallback() {
            @Override
            public void onResponse(HttpResult result) {
                if (callback != null) {
                    callback.onResult(result.getStatus(), result.getMessage());
                }
            }
        });
    }
}
