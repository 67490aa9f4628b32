/*
 * Gives each failure that happens before a usable reply exists a fixed code, 1001 to 1005, and its
 * display text; LoginActivityTest waits for DATA_ERROR's text when the login reply is an HTML
 * page.
 */
package ai.ixtetix.hyk.enums;

/**
 * Local request failures; fail() hands the code and message on to HttpResult.
 */
public enum HttpError {
    ADDRESS_ERROR(1001, "Invalid request address"),
    REQUEST_ERROR(1002, "The server gave no answer"),
    DEFAULT_ERROR(1003, "The network request failed"),
    READ_BUFFER_ERROR(1004, "The download was interrupted"),
    DATA_ERROR(1005, "The server's answer could not be read");

    private final int mCode;
    private final String mMessage;

    HttpError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
