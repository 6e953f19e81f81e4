package com.sap.cloud.mobile.foundation.ext

import android.content.Context
import com.sap.cloud.mobile.foundation.common.EncryptionUtil
import com.sap.cloud.mobile.foundation.securestore.SecureKeyValueStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.slf4j.LoggerFactory

/**
 * A CookieJar implementation backed by a standalone SecureKeyValueStore instance.
 */
class ReadonlyCookieJar private constructor(private val context: Context) : CookieJar {
  /**
   * Opened in init with a key derived from COOKIE_STORE_ALIAS, so every instance reads the same
   * encrypted store.
   */
  private var cookieStore = SecureKeyValueStore(context, COOKIE_STORE_NAME)

  override fun loadForRequest(url: HttpUrl): List<Cookie> {
    val ret = mutableListOf<Cookie>()
    cookieStore.keys().forEach { key ->
      val cookieString = cookieStore.getString(key)
      if (cookieString != null) {
        val cookie = Cookie.parse(url, cookieString)
        if (cookie != null) {
          // Expired cookies are deleted from the store while loading, so each request prunes them.
          // Cookies that fail to parse against this url, or do not match it, are skipped but kept.
          if (cookie.expiresAt <= System.currentTimeMillis()) {
            cookieStore.remove(key)
          } else if (cookie.matches(url)) {
            ret.add(cookie)
          }
        }
      }
    }
    return ret.toList()
  }

  override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
    // Keyed by cookie name only, so a later cookie with the same name replaces the earlier one
    // whatever its domain or path. toString leaves out the domain of a host-only cookie, so it is
    // appended, else parsing on load would take the request's host as the domain.
    cookies.forEach { cookie ->
      cookieStore.put(cookie.name, if (cookie.hostOnly) "$cookie; domain=${cookie.domain}" else cookie.toString())
    }
  }

  suspend fun clearCookies() {
    withContext(Dispatchers.IO) {
      cookieStore.removeAll()
    }
  }

  suspend fun reset() {
    withContext(Dispatchers.IO) {
      try {
        cookieStore.deleteStore(context)
      } catch (x: Exception) {
        logger.warn("Failed to delete the readonly cookie store: ${x.message}")
      }
      // Dropping the singleton makes the next getInstance build a fresh jar and reopen the store.
      cookieJar = null
    }
  }

  init {
    if (!cookieStore.isOpen) {
      cookieStore.open(EncryptionUtil.getEncryptionKey(COOKIE_STORE_ALIAS))
    }
  }

  companion object {
    private val logger = LoggerFactory.getLogger(ReadonlyCookieJar::class.java)
    private const val COOKIE_STORE_NAME = "app_extension_service_cookie_store"
    private const val COOKIE_STORE_ALIAS = "app_extension_service_cookie_store_alias"

    /**
     * Volatile so the unlocked read in getInstance sees an instance published by another thread.
     */
    @Volatile
    private var cookieJar: ReadonlyCookieJar? = null

    @JvmStatic
    fun getInstance(context: Context): ReadonlyCookieJar =
      cookieJar ?: synchronized(this) {
        cookieJar ?: ReadonlyCookieJar(context).also { cookieJar = it }
      }
  }
}
