/*
 * Holds the process-wide SDK state flags and broadcasts state changes. fireEvent turns each
 * SDKEvent into an ApplicationState, updating the matching flag as it goes. When a state results,
 * the raw event goes first to the handlers in eventHandlers. The state then goes to the
 * java.util.Observable observers added through addStateObserver.
 */
package com.sap.cloud.mobile.foundation.mobileservices

import java.util.Observable
import java.util.Observer

/**
 * ApplicationStates class, sets the application states.
 */
@Suppress("unused")
object ApplicationStates : Observable() {

    /**
     * Both readiness flags are only ever set to true here, by fireEvent;
     * MobileService.prerequisiteReady requires both.
     */
    var settingsParametersReady = false
    var httpClientReady = false
    /**
     * fireEvent flips this only on a real transition, so a repeated SessionCreated, or a timeout
     * while logged out, produces no notification.
     */
    var authenticated = false
    @JvmStatic
    var onFront = true
    var applicationLocked = true
    /**
     * Volatile so that a write made by fireEvent on one thread is seen at once by readers on other
     * threads.
     */
    @Volatile
    internal var logoutInProcess: Boolean = false
    /**
     * Stays null until visibility is first reported. setCustomTabsVisible changes it without
     * notifying anyone, unlike the CustomTabsVisible event.
     */
    internal var customTabsVisible: Boolean? = null
        private set

    var isNetworkAvailable = false
        internal set


    /**
     * Kept apart from the Observable observer list. Entries receive the SDKEvent rather than the
     * state, and duplicates are not filtered.
     */
    private val eventHandlers = mutableListOf<Observer>()

    fun setCustomTabsVisible(customTabsVisible: Boolean?) {
        this.customTabsVisible = customTabsVisible
    }

    /**
     * Adds state observer.
     */
    fun addStateObserver(o: Observer) {
        // Observable.addObserver skips an observer that is already registered.
        addObserver(o)
    }

    /**
     * Adds event handler.
     */
    fun addEventHandler(o: Observer) {
        eventHandlers.add(o)
    }

    @JvmStatic
    fun fireEvent(event: SDKEvent) {
        val state = when (event) {
            SDKEvent.SettingsProviderSet -> {
                settingsParametersReady = true
                ApplicationState.SettingsParameterReady()
            }
            SDKEvent.ClientProviderSet -> {
                httpClientReady = true
                ApplicationState.HTTPClientReady()
            }
            // Example: SessionTimeout with authenticated true sets it false and emits
            // AuthenticationChange(false); with authenticated already false it yields null.
            SDKEvent.SessionStart, SDKEvent.SessionTimeout -> {
                if (authenticated) {
                    authenticated = false
                    ApplicationState.AuthenticationChange(false)
                } else {
                    null
                }
            }
            SDKEvent.SessionCreated -> {
                if(!authenticated) {
                    authenticated = true
                    ApplicationState.AuthenticationChange(true)
                } else {
                    null
                }
            }
            SDKEvent.OnFront -> {
                onFront = true
                ApplicationState.OnFrontChange(true)
            }
            SDKEvent.OnBackground -> {
                onFront = false
                ApplicationState.OnFrontChange(false)
            }
            is SDKEvent.OnActivityResumed ->
                ApplicationState.OnActivityResumed(event.currentActivity)

            is SDKEvent.OnUserSwitch ->
                ApplicationState.OnUserSwitch(
                    event.newUser,
                    event.oldUser
                )

            is SDKEvent.NetworkState -> {
                isNetworkAvailable = event.isNetworkAvailable
                ApplicationState.NetworkState(event.isNetworkAvailable)
            }

            is SDKEvent.ApplicationLock -> {
                applicationLocked = event.locked
                ApplicationState.ApplicationLock(event.locked)
            }
            is SDKEvent.ApplicationInactive ->
                ApplicationState.ApplicationInactive(event.activeVersions)
            is SDKEvent.UserLogoutEnded -> {
                logoutInProcess = false
                ApplicationState.UserLogoutEnded(event.userId)
            }
            is SDKEvent.UserLogoutStart -> {
                // Yields null, so this event only sets the flag and reaches neither handlers nor
                // observers.
                logoutInProcess = true
                null
            }
            is SDKEvent.CustomTabsVisible -> {
                customTabsVisible = event.visible
                ApplicationState.CustomTabsVisibility(event.visible)
            }
            is SDKEvent.HostTokenRenewed -> {
                ApplicationState.HostTokenRenewed
            }
            is SDKEvent.ReadonlyTokenGot -> {
                ApplicationState.ReadonlyTokenGot(event.readonlyToken)
            }
        }
        // setChanged is required because Observable.notifyObservers does nothing unless the
        // changed flag is set; the flag is cleared again after notifying.
        state?.let {
            setChanged()
            eventHandlers.forEach { o ->
                o.update(this, event)
            }
            notifyObservers(state)
        }
    }

}
