// Stand-in for the push token source (firebase-iid's instance ID service, which needs Google's servers): a token per installation.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Registers the token source that firebase-messaging asks for the device's push token. The token is
 * made on first use and kept in the app's preferences until it is deleted, as an instance ID is.
 */
public class Registrar implements ComponentRegistrar {

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstanceIdInternal.class)
                .add(Dependency.required(FirebaseApp.class))
                .factory(container -> new TokenSource(container.get(FirebaseApp.class).getApplicationContext()))
                .build());
    }

    /** The installation's push token. */
    static final class TokenSource implements FirebaseInstanceIdInternal {
        private static final String KEY_TOKEN = "token";
        private final SharedPreferences mPrefs;
        private final List<NewTokenListener> mListeners = new ArrayList<>();

        TokenSource(Context context) {
            mPrefs = context.getSharedPreferences("com.google.firebase.iid.token", Context.MODE_PRIVATE);
        }

        @Override
        public String getId() {
            return mPrefs.getString("id", null);
        }

        @Override
        public synchronized String getToken() {
            String token = mPrefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                mPrefs.edit().putString("id", UUID.randomUUID().toString()).putString(KEY_TOKEN, token).apply();
                for (NewTokenListener listener : mListeners) {
                    listener.onNewToken(token);
                }
            }
            return token;
        }

        @Override
        public Task<String> getTokenTask() {
            return Tasks.forResult(getToken());
        }

        @Override
        public synchronized void deleteToken(String senderId, String scope) {
            mPrefs.edit().remove(KEY_TOKEN).apply();
        }

        @Override
        public synchronized void addNewTokenListener(NewTokenListener listener) {
            mListeners.add(listener);
        }
    }
}
