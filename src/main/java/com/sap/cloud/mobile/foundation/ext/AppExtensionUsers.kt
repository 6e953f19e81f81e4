package com.sap.cloud.mobile.foundation.ext

import com.sap.cloud.mobile.foundation.authentication.OAuth2Token
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Makes the new user of [state] the current user of [service], with the token stored for that user
 * if there is one.
 */
internal suspend fun switchUser(state: ApplicationState.OnUserSwitch, service: AppExtensionService) = withContext(Dispatchers.IO) {
    val userId = state.newUser.id
    service.currentUserId = userId
    service.currentToken = service.store.getUserTokenById(userId)
    if (service.currentToken != null) service.store.setCurrentUser(userId)
}

/**
 * Keeps the readonly token that the host's sign-in obtained as the token of the new user of [state].
 */
internal suspend fun exchangeReadonlyTokenForUser(service: AppExtensionService, state: ApplicationState.OnUserSwitch, token: OAuth2Token) =
    withContext(Dispatchers.IO) {
        val userId = state.newUser.id
        service.store.saveUserToken(userId, token, true)
        service.currentUserId = userId
        service.currentToken = token
        service.readonlyToken = null
    }

/**
 * Gets a new readonly token for the current user with the service's app config.
 */
internal suspend fun renewUserToken(service: AppExtensionService) {
    val userId = service.currentUserId ?: return
    val appConfig = service.appConfig ?: return
    service.doExchange(appConfig, userId)
}
