/*
 * Loads a PKCS12 client keystore from a stream and keeps two results in shared object state: the
 * alias of the first entry whose chain begins with an X.509 certificate, and the first
 * X509KeyManager built from the store. Both stay null until init finds one.
 */
package com.sap.cloud.mobile.foundation.common

import java.io.InputStream
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Enumeration
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.X509KeyManager
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object KeyStoreHelper {
    private var logger: Logger = LoggerFactory.getLogger(KeyStoreHelper::class.java)
    var alias: String? = null

    var x509KeyManager : X509KeyManager? = null


    /**
     * A null stream fails before any field changes, and the one password both opens the store and
     * unlocks its keys.
     */
    fun init(inputStream: InputStream?, password: String) {
        if (inputStream == null) {
            throw Exception("Read certificate error")
        }
        val clientKeyStore = KeyStore.getInstance("PKCS12")
        clientKeyStore.load(inputStream, password.toCharArray())
        val aliases: Enumeration<String> = clientKeyStore.aliases()
        while (aliases.hasMoreElements()) {
            val tempAlias = aliases.nextElement() as String
            // A null chain fails the non-null Array type and lands in the catch, so that alias is
            // skipped.
            val certificates: Array<Certificate> = try {
                clientKeyStore.getCertificateChain(tempAlias)
            } catch (e: Exception) {
                logger.warn("the certificate is null ")
                continue
            }
            if (certificates.isNotEmpty() && certificates[0] is X509Certificate) {
                // set client certificate alias
                this.logger.debug("certificate alias: $tempAlias")
                alias = tempAlias
                break
            }
        }
        // retrieve key manager
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(clientKeyStore, password.toCharArray())
        val keyManagers = kmf.keyManagers
        for (keyManager in keyManagers) {
            if (keyManager is X509KeyManager) {
                x509KeyManager = keyManager
                break
            }
        }
    }
}
