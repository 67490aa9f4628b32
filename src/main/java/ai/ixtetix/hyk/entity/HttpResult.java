/*
 * Callers check getStatus before trusting message or entry; entry is an untyped Object, so its
 * real type depends on which request produced it.
 */
package ai.ixtetix.hyk.entity;

import ai.ixtetix.hyk.enums.HttpError;

/**
 * Server answer: {status, message, entry}, plus the HTTP or local error code.
 */
public class HttpResult {
    private boolean status;
    private String message;
    private Object entry;
    private int responseCode;

    /**
     * Builds a failed result from a local error: status false plus its message and code (1001 to
     * 1005), while entry stays null.
     */
    public static HttpResult fail(HttpError error) {
        HttpResult result = new HttpResult();
        result.setStatus(false);
        result.setMessage(error.getMessage());
        result.setResponseCode(error.getCode());
        return result;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getEntry() {
        return entry;
    }

    public void setEntry(Object entry) {
        this.entry = entry;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
