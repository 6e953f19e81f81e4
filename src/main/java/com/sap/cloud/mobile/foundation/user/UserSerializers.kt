package com.sap.cloud.mobile.foundation.user

import kotlinx.serialization.modules.SerializersModule

/**
 * The serializers module for reading users. [User] and its parts are plain serializable classes,
 * so it registers nothing beyond the defaults.
 */
val userSerializerModule: SerializersModule = SerializersModule { }
