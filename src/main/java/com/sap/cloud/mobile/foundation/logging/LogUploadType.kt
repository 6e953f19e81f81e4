package com.sap.cloud.mobile.foundation.logging

/**
 * What a log upload sends.
 */
enum class LogUploadType {
    /** The current logs; earlier failed uploads are dropped. */
    DEFAULT,

    /** Only the newest failed upload. */
    LAST,

    /** The current logs together with the earlier failed uploads. */
    MERGE
}
