package com.sap.cloud.mobile.foundation.ext

import android.app.Application
import com.sap.cloud.mobile.foundation.authentication.OAuth2Token
import com.sap.cloud.mobile.foundation.authentication.OAuth2TokenStore
import com.sap.cloud.mobile.foundation.common.EncryptionUtil
import com.sap.cloud.mobile.foundation.model.AppConfig
import com.sap.cloud.mobile.foundation.securestore.SecureKeyValueStore
import org.slf4j.LoggerFactory

/**
 * The encrypted store of the application extension service: its [AppConfig], the readonly token
 * of each user, and which user is current.
 */
internal class AppExtensionStore(application: Application) {
    private val store = SecureKeyValueStore(application, STORE_NAME)

    @Synchronized
    fun openStore() {
        if (!store.isOpen) {
            store.open(EncryptionUtil.getEncryptionKey(STORE_NAME))
        }
    }

    @Synchronized
    fun getAppConfig(): AppConfig? = store.getString(KEY_APP_CONFIG)?.let {
        try {
            AppConfig.createAppConfigFromJsonString(it)
        } catch (e: Exception) {
            logger.warn("Stored app config cannot be read: {}", e.message)
            null
        }
    }

    @Synchronized
    fun saveAppConfig(appConfig: AppConfig) = store.put(KEY_APP_CONFIG, appConfig.toString())

    /**
     * @return the current user's ID and token JSON, or null
     */
    @Synchronized
    fun getCurrentUserToken(): Pair<String, String>? {
        val userId = store.getString(KEY_CURRENT_USER) ?: return null
        return store.getString(tokenKey(userId))?.let { userId to it }
    }

    /**
     * Stores [token] for [userId], and makes [userId] the current user when [current] is true.
     */
    @Synchronized
    fun saveUserToken(userId: String, token: OAuth2Token, current: Boolean) {
        store.put(tokenKey(userId), token.toString())
        if (current) store.put(KEY_CURRENT_USER, userId)
    }

    @Synchronized
    fun deleteUserToken(userId: String) {
        store.remove(tokenKey(userId))
        if (store.getString(KEY_CURRENT_USER) == userId) store.remove(KEY_CURRENT_USER)
    }

    @Synchronized
    fun getUserTokenById(userId: String): OAuth2Token? =
        store.getString(tokenKey(userId))?.let { OAuth2Token.createOAuth2TokenFromJsonString(it) }

    @Synchronized
    fun setCurrentUser(userId: String) = store.put(KEY_CURRENT_USER, userId)

    /**
     * Removes everything stored.
     */
    @Synchronized
    fun reset() {
        if (store.isOpen) store.removeAll()
    }

    private fun tokenKey(userId: String) = "$KEY_TOKEN_PREFIX$userId"

    private companion object {
        const val STORE_NAME = "sap_app_extension_store"
        const val KEY_APP_CONFIG = "app.config"
        const val KEY_CURRENT_USER = "current.user"
        const val KEY_TOKEN_PREFIX = "token."
        val logger = LoggerFactory.getLogger(AppExtensionStore::class.java)
    }
}

/**
 * The token store of one user in the [AppExtensionStore]; the token is the user's whatever the URL.
 */
internal class AppExtensionOAuthTokenStore(private val store: AppExtensionStore, private val userId: String) : OAuth2TokenStore {
    override fun getToken(url: String): OAuth2Token? = store.getUserTokenById(userId)

    override fun storeToken(token: OAuth2Token, url: String) = store.saveUserToken(userId, token, true)

    override fun deleteToken(url: String) = store.deleteUserToken(userId)
}
