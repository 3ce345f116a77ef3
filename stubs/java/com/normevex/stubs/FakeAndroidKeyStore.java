/*
 * Stand-in for the device's Android Keystore, for Robolectric runs: a
 * java.security.Provider registered under the name "AndroidKeyStore", holding
 * keys in memory only (KeyStore "AndroidKeyStore" + KeyGenerator "AES").
 */
package com.normevex.stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class FakeAndroidKeyStore {
    public static final String NAME = "AndroidKeyStore";
    /**
     * Keys are kept only in this static map and are lost with the class loader, whereas the device
     * keystore keeps them across process restarts.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Date> DATES = new ConcurrentHashMap<>();

    private FakeAndroidKeyStore() { }

    /** Registers the provider; replaces one from another class loader (e.g. another Robolectric sandbox). */
    public static synchronized void install() {
        Provider p = Security.getProvider(NAME);
        if (p instanceof Prov) return;
        if (p != null) Security.removeProvider(NAME);
        Security.addProvider(new Prov());
    }

    /** Forgets all keys (simulates a lost key). */
    public static void clear() {
        KEYS.clear();
        DATES.clear();
    }

    @SuppressWarnings("serial")
    public static final class Prov extends Provider {
        public Prov() {
            super(NAME, "1.0", "In-memory Android Keystore stand-in");
            put("KeyStore." + NAME, Store.class.getName());
            put("KeyGenerator.AES", AesGen.class.getName());
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] pw) { }
        @Override public Key engineGetKey(String a, char[] pw) { return KEYS.get(a); }
        @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        @Override public void engineDeleteEntry(String a) { KEYS.remove(a); DATES.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        @Override public Date engineGetCreationDate(String a) { return DATES.get(a); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] c) throws KeyStoreException {
            if (!(k instanceof SecretKey)) throw new KeyStoreException("secret keys only");
            KEYS.put(a, (SecretKey) k);
            DATES.put(a, new Date());
        }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
    }

    public static final class AesGen extends KeyGeneratorSpi {
        private String alias;
        private int bits;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            KeyGenParameterSpec s = (KeyGenParameterSpec) spec;
            // If the spec sets no key size, this stub uses 256 bits; the real Android Keystore AES
            // generator defaults to 128.
            bits = s.getKeySize() == -1 ? 256 : s.getKeySize();
            if (bits != 128 && bits != 192 && bits != 256) throw new InvalidAlgorithmParameterException("AES key size " + bits);
            alias = s.getKeystoreAlias();
        }
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int size, SecureRandom r) { throw new UnsupportedOperationException(); }
        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialised");
            byte[] raw = new byte[bits / 8];
            new SecureRandom().nextBytes(raw); // as the JDK's AES KeyGenerator does; no provider lookup
            // The key is kept as a SecretKeySpec, so getEncoded() returns the raw bytes and the
            // spec's purposes, block modes and paddings are not enforced; the real Android
            // Keystore returns an opaque key whose getEncoded() is null and enforces those limits.
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(alias, key);
            DATES.put(alias, new Date());
            return key;
        }
    }
}
