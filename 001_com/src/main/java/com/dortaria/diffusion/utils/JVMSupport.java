package com.dortaria.diffusion.utils;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;

/**
 * Access to facilities whose implementation varies between JVMs.
 */
public final class JVMSupport {

    private JVMSupport() {
        // Prevent instances
    }

    /**
     * @return a key manager factory for the JVM's default algorithm
     * @throws NoSuchAlgorithmException if the JVM provides none
     */
    public static KeyManagerFactory getKeyManagerFactory() throws NoSuchAlgorithmException {
        // The default algorithm comes from the ssl.KeyManagerFactory.algorithm security property,
        // so it varies by JVM.
        return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    }
}
