// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have: a key store
// held in memory for the run, with the AES key generator that takes a KeyGenParameterSpec.
package stubs.host;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, Key> sKeys = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Registers the provider, replacing one that an earlier run registered. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return sKeys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return sKeys.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { sKeys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { sKeys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(sKeys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return sKeys.containsKey(alias); }
        @Override public int engineSize() { return sKeys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return sKeys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * The store is never written to or read from a stream; its keys live only in the static
         * map for the life of the JVM.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        /** As the device's key store: key entries need no password ({@code getEntry(alias, null)}). */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Key key = sKeys.get(alias);
            return key instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) key) : null;
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String mAlias;
        private int mSize = 256;
        private SecureRandom mRandom = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { mRandom = random; }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            mAlias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) {
                mSize = spec.getKeySize();
            }
            if (random != null) {
                mRandom = random;
            }
        }

        @Override protected void engineInit(int keysize, SecureRandom random) { mSize = keysize; }

        /**
         * The spec's purposes and modes are ignored, and a plain SunJCE key is returned. Its raw
         * bytes are readable, unlike device key store keys, whose material never leaves the store.
         */
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator plain = KeyGenerator.getInstance("AES", "SunJCE");
                plain.init(mSize, mRandom);
                SecretKey key = plain.generateKey();
                if (mAlias != null) {
                    sKeys.put(mAlias, key);
                }
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
