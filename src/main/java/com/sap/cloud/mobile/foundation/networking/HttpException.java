package com.sap.cloud.mobile.foundation.networking;

import okhttp3.Response;

/**
 * An HTTP response with an unexpected status code, as the cause of an IOException or the error
 * handed to a callback.
 */
public class HttpException extends Exception {

    private final transient Response mResponse;
    private final int mCode;

    /**
     * @param response the response; its body is not read
     */
    public HttpException(Response response) {
        super("HTTP " + response.code() + " " + response.message());
        mResponse = response;
        mCode = response.code();
    }

    /**
     * @return the HTTP status code
     */
    public int code() {
        return mCode;
    }

    /**
     * @return the HTTP status message
     */
    public String message() {
        return mResponse.message();
    }

    /**
     * @return the response
     */
    public Response response() {
        return mResponse;
    }
}
