package com.dortaria.diffusion.io.ssl;

import com.dortaria.diffusion.utils.JVMSupport;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Utility methods for accessing JSSE.
 *
 */
public final class SSLUtils {

    /**
     * Private constructor to prevent instantiation.
     */
    private SSLUtils() {
    }

    /**
     * Load an SSL context.
     * 
     * @param keystore to use
     * @param password to use
     * @return the SSL context containing the key manager and trust manager
     *         from the supplied keystore.
     * @throws IOException if any failure loading the keystore.
     */
    public static SSLContext loadSSLContext(String keystore, String password) throws IOException {
        // Checked first so a missing password fails as IOException, like every other failure here,
        // before toCharArray is reached.
        if (password == null) {
            throw new IOException("Keystore password must be provided for SSL context.");
        }

        try {
            // The file must be in JKS format and supplies both the key material and the trusted
            // certificates.
            KeyStore keyStore = KeyStore.getInstance("JKS");

            // Convert the password to a character array
            char[] passwordChars = password.toCharArray();

            File keystoreFile = new File(keystore);
            try (InputStream in = Files.newInputStream(keystoreFile.toPath())) {
                keyStore.load(in, passwordChars);
                IOUtils.closeQuietly(in);
            }

            // Create and initialise the SSLContext
            SSLContext sslContext = SSLContext.getInstance("TLS");

            KeyManagerFactory keyManagerFactory = JVMSupport.getKeyManagerFactory();
            // The store password is also used to recover the private keys, so every key entry must
            // share it.
            keyManagerFactory.init(keyStore, passwordChars);
            TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            // A null SecureRandom lets the SSLContext use its default source.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (GeneralSecurityException e) {
            // Security exceptions are wrapped so callers handle a single IOException type.
            throw new IOException(e);
        }
    }
}
