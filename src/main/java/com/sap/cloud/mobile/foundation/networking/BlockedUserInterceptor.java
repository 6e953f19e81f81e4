/*
 * Lets each response pass through unchanged while watching for 403 replies that carry an
 * X-MESSAGE-CODE header. The header value is mapped to a BlockType, and the user callback is told
 * about it. Two instance fields persist across every request through this interceptor: whether a
 * callback has fired, and the last type reported. Together they suppress repeated reports of the
 * same block. A later 200 response clears that state, so a new block is reported again.
 */
package com.sap.cloud.mobile.foundation.networking;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp3 interceptor to check if user is blocked. Tracks state as too
 * many blocked callbacks are not helpful
 */
public class BlockedUserInterceptor implements Interceptor {

    public interface BlockedUserCallback {
       void handleBlockedUser(BlockType reason);
    }

    /**
     * UNDEFINED_BLOCK is the starting and reset value of lastBlockedType, and also the result for
     * any header value that is not recognized.
     */
    public enum BlockType {
        UNDEFINED_BLOCK,
        REGISTRATION_BLOCKED,
        TRAFFIC_BLOCKED,
        TRAFFIC_AND_REGISTRATION_BLOCKED,
        REGISTRATION_WIPED,
    }

    /**
     * These are compile-time constant strings, which lets getBlockedType use them as switch case
     * labels. They are matched against the upper-cased header value.
     */
    private final String BLOCKED_HEADER_NAME = "X-MESSAGE-CODE";
    private final String REGISTRATION_BLOCKED = "REG_BLOCKED";
    private final String TRAFFIC_BLOCKED =  "TRAFFIC_BLOCKED";
    private final String TRAFFIC_AND_REGISTRATION_BLOCKED = "TRAFFIC_REG_BLOCKED";
    private final String REGISTRATION_WIPED = "TRAFFIC_REG_WIPED";


    /**
     * The user supplied callback handler
     */
    private final BlockedUserCallback blockedUserCallback;

    /**
     * tracks if blocked callback sent
     */
    private boolean firedCallback = false;

    /**
     * Track last known block type
     */
    private BlockType lastBlockedType = BlockType.UNDEFINED_BLOCK;

    public BlockedUserInterceptor(BlockedUserCallback blockedUserCallback) {
        this.blockedUserCallback = blockedUserCallback;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (response.code() == 403){
            String blockReasonHeader = response.header(BLOCKED_HEADER_NAME);
            if (blockReasonHeader != null){
                BlockType blockType = getBlockedType(blockReasonHeader);
                // The callback fires for the first block, or when the type changes. For example,
                // three 403s carrying REG_BLOCKED, REG_BLOCKED, then TRAFFIC_BLOCKED give two
                // calls. A 403 without the header changes nothing.
                if (!firedCallback || blockType != lastBlockedType) {
                    blockedUserCallback.handleBlockedUser(blockType);
                    firedCallback = true;
                    lastBlockedType = blockType;
                }
            }
        } else if (firedCallback) {
            // Reset so that if blocked status is cleared and then applied then we will get called again
            if (response.code() == 200) {
                // Only a 200 resets the state. Other non-403 codes, such as 500, leave the last
                // report in place.
                firedCallback = false;
                lastBlockedType = BlockType.UNDEFINED_BLOCK;
            }
        }
        return response;
    } //end of intercept

    /**
     * Upper-casing with Locale.ENGLISH makes the match case-insensitive regardless of the device
     * locale, so "reg_blocked" maps to REGISTRATION_BLOCKED.
     */
    private BlockType getBlockedType(String blockValueString) {
        BlockType blockedValue;
        switch(blockValueString.toUpperCase(Locale.ENGLISH)) {
            case REGISTRATION_BLOCKED:
                blockedValue = BlockType.REGISTRATION_BLOCKED;
                break;
            case TRAFFIC_BLOCKED:
                blockedValue = BlockType.TRAFFIC_BLOCKED;
                break;
            case TRAFFIC_AND_REGISTRATION_BLOCKED:
                blockedValue = BlockType.TRAFFIC_AND_REGISTRATION_BLOCKED;
                break;
            case REGISTRATION_WIPED:
                blockedValue = BlockType.REGISTRATION_WIPED;
                break;
            default :
                blockedValue = BlockType.UNDEFINED_BLOCK;
        }
        return blockedValue;
    }
}
