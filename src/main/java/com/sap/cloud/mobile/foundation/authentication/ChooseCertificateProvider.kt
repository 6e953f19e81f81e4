package com.sap.cloud.mobile.foundation.authentication

import com.sap.cloud.mobile.foundation.common.KeyStoreHelper
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.Semaphore
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Requests are handled one at a time: the single permit is taken in onCertificateRequest and given
 * back only by proceed() or ignore(), so every path that takes the permit must end in exactly one
 * of those two calls.
 */
public class ChooseCertificateProvider(private val aliasStore: AliasStore? = null) : CertificateProvider {
    private var semaphore = Semaphore(1)
    public override fun clear(host: String, port: Int) {
        aliasStore?.saveAlias(host, port, null)
    }

    public override fun clear() {
        aliasStore?.clear()
    }

    /**
     * This request is associated with presenting a certificate.
     *
     * @param certificateRequest The certificate request.
     */
    override fun onCertificateRequest(certificateRequest: CertificateRequest) {
        try {
            // Blocks until the previous request has been answered, which for the picker path
            // happens later in the activity callback rather than on this call's return.
            semaphore.acquire()
            // If alias is already saved for the given host, no need to choose it again
            val alias = aliasStore?.getAlias(certificateRequest.host, certificateRequest.port)
            // A saved alias for this host and port skips the picker and answers from the key
            // manager directly.
            alias?.let {
                lookupCertificate(certificateRequest, it)
            } ?: run {
                chooseCertificate(certificateRequest)
            }
        } catch (e: InterruptedException) {
            sdkLogger.error(e.message)
            Thread.currentThread().interrupt()
            certificateRequest.ignore()
        } catch (e: Exception) {
            sdkLogger.error(e.message)
            ignore(certificateRequest)
        }
    }

    /**
     * Launches a picker to allow the user to choose the certificate.
     *
     * @param request The certificate request.
     */
    private fun chooseCertificate(request: CertificateRequest) {
        if (!AuthenticationUiCallbackManager.allowShowingUiToAuthenticate()) {
            sdkLogger.debug("AuthenticationUiCallback did not allow showing UI to authenticate")
            ignore(request)
            return
        }

        if (!AppLifecycleCallbackHandler.getInstance().isInForeground()) {
            // The certificate picker UI requires at least one activity in foreground to be launched.
            sdkLogger.debug("Application is not in foreground; cannot show certificate picker UI.")
            ignore(request)
            return
        }

        val currentActivity = AppLifecycleCallbackHandler.getInstance().getActivity()
        if (currentActivity != null) {
            val callback = object : ChooseCertificateActivity.CertificateChooseCallBack {
                override fun onCertificateSelected(alias: String?) {
                    try {
                        // A null alias means no certificate was picked, so the request is ignored.
                        if (alias != null && KeyStoreHelper.x509KeyManager != null) {
                            // Saved before proceeding so the next request for the same host and
                            // port takes the lookup path instead of showing the picker again.
                            aliasStore?.saveAlias(request.host, request.port, alias)
                            proceed(request, KeyStoreHelper.x509KeyManager!!.getPrivateKey(alias), KeyStoreHelper.x509KeyManager!!.getCertificateChain(alias))
                        } else {
                            ignore(request)
                        }
                    } catch (e: Exception) {
                        sdkLogger.error(e.message)
                        ignore(request)
                    }
                }

                override fun onCertificateSelectedFailed(errResId: Int) {
                    val errMsg = currentActivity.getString(errResId)
                    sdkLogger.warn(errMsg)
                    // Drops every saved alias, not only the one for this host and port.
                    clear()
                    ignore(request)
                }
            }
            currentActivity.startActivity(ChooseCertificateActivity.createIntent(currentActivity, callback))
        } else {
            sdkLogger.error("No activity available for performing keychain lookup")
            ignore(request)
            return
        }
    }

    /**
     * Lookups the certificate for the saved alias.
     *
     * @param request The certificate request.
     * @param alias The alias of the certificate for lookup.
     */
    private fun lookupCertificate(request: CertificateRequest, alias: String) {
        val keyManager = KeyStoreHelper.x509KeyManager
        if (keyManager == null) {
            ignore(request)
            return
        }

        val privateKey = keyManager.getPrivateKey(alias)
        val certificateChain = keyManager.getCertificateChain(alias)

        proceed(request, privateKey, certificateChain)
        return
    }

    /**
     * Proceeds with the client certificate authentication request.
     *
     * @param request The certificate request that was initiated by system.
     * @param privateKey The private key.
     * @param certificateChain Array of X509Certificate.
     */
    private fun proceed(request: CertificateRequest, privateKey: PrivateKey, certificateChain: Array<X509Certificate>) {
        sdkLogger.debug("Proceeding with the request")
        request.proceed(privateKey, certificateChain)
        // Released only after the request is answered, so a waiting request cannot start before
        // this one completes.
        semaphore.release()
    }

    /**
     * Ignores the client certificate authentication request.
     *
     * @param request The certificate request that was initiated by system.
     */
    private fun ignore(request: CertificateRequest) {
        sdkLogger.debug("Ignoring the request")
        request.ignore()
        semaphore.release()
    }

    /**
     * Aliases are keyed by host and port; saving null for a pair is how clear(host, port) forgets
     * it.
     */
    public interface AliasStore {
        public fun getAlias(host: String, port: Int): String?
        public fun saveAlias(host: String, port: Int, alias: String?)
        public fun clear()
    }

    public companion object {
        private val sdkLogger: Logger = LoggerFactory.getLogger(ChooseCertificateProvider::class.java)
    }
}
