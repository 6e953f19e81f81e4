package com.sap.cloud.mobile.foundation.authentication;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import androidx.annotation.NonNull;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate provider that lets the user pick a certificate installed on the device with the
 * system's chooser, and remembers the choice per host and port.
 */
public class SystemCertificateProvider implements CertificateProvider {

    private static final Logger sLogger = LoggerFactory.getLogger(SystemCertificateProvider.class);
    private final Map<String, String> mAliases = new ConcurrentHashMap<>();

    @Override
    public void onCertificateRequest(@NonNull final CertificateRequest request) {
        final Activity activity = AppLifecycleCallbackHandler.getInstance().getActivity();
        if (activity == null) {
            sLogger.warn("No foreground activity to choose a certificate.");
            request.ignore();
            return;
        }
        final String key = request.getHost() + ":" + request.getPort();
        String alias = mAliases.get(key);
        if (alias != null) {
            answer(activity.getApplicationContext(), request, alias);
            return;
        }
        KeyChain.choosePrivateKeyAlias(activity, chosen -> {
            if (chosen == null) {
                request.ignore();
            } else {
                mAliases.put(key, chosen);
                answer(activity.getApplicationContext(), request, chosen);
            }
        }, null, null, request.getHost(), request.getPort(), null);
    }

    private void answer(Context context, CertificateRequest request, String alias) {
        new Thread(() -> {
            try {
                PrivateKey key = KeyChain.getPrivateKey(context, alias);
                X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
                if (key != null && chain != null) {
                    request.proceed(key, chain);
                    return;
                }
            } catch (KeyChainException e) {
                sLogger.error("Cannot read certificate {}", alias, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            request.ignore();
        }).start();
    }

    @Override
    public void clear(@NonNull String host, int port) {
        mAliases.remove(host + ":" + port);
    }

    @Override
    public void clear() {
        mAliases.clear();
    }
}
