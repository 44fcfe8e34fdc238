// Stands in for the device key store: an "AndroidKeyStore" JCA provider for tests only, with an
// in-memory key store and an AES key generator that takes the KeyGenParameterSpec. The cipher
// (AES/CBC/PKCS7Padding) comes from Robolectric's own Conscrypt provider.
package com.alsatra.donttouchmyphone;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Installed by tests with Security.addProvider, as the device has it. */
public final class TestKeyStore extends Provider {
    /**
     * Shared by Generator and Store, so a key made through KeyGenerator can be read back by alias
     * through KeyStore.getKey. It is static because the JCA builds new SPI instances on each
     * getInstance. Nothing in this class removes entries, so keys outlive a test unless other code
     * clears the map.
     */
    static final Map<String, Key> KEYS = new HashMap<>();

    public TestKeyStore() {
        // The provider is named "AndroidKeyStore" so that KeyStore.getInstance("AndroidKeyStore")
        // and KeyGenerator.getInstance("AES", "AndroidKeyStore") resolve to the classes registered
        // below.
        super("AndroidKeyStore", "1", "device key store stand-in");
        // The JCA creates these classes by reflection from the names given here, so both must stay
        // public with a public no-argument constructor.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Keeps a random AES key under the spec's alias. */
    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(SecureRandom r) { }
        @Override protected void engineInit(int n, SecureRandom r) { }
        /**
         * Any spec other than a KeyGenParameterSpec throws ClassCastException here. After the
         * other two init overloads, alias stays null, and the key is then stored under the null
         * key, which HashMap accepts.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        /**
         * Makes 16 random bytes, a 128-bit AES key. Generating again under the same alias replaces
         * the earlier key in KEYS.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    /** Keys by alias; nothing else. */
    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        @Override public Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        /**
         * Setting and deleting entries do nothing, so Generator is the only source of keys, and
         * deleteEntry leaves the key readable.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { }
        @Override public void engineDeleteEntry(String a) { }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream s, char[] p) { }
        /**
         * A no-op, so the KeyStore.load call that must come before any use succeeds and keeps the
         * keys already in KEYS.
         */
        @Override public void engineLoad(InputStream s, char[] p) { }
    }
}
