package com.dortaria.diffusion.io.nio;

import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

/**
 * Sets the Server Name Indication of an {@link SSLEngine}. Loaded by reflection, so it is only
 * used where the runtime supports SNI.
 */
public final class SNIExtensionEnabler {

    private SNIExtensionEnabler() {
    }

    /**
     * Ask the engine to send a host name in the TLS handshake.
     *
     * @param engine the engine
     * @param host the host name
     */
    public static void enableSNI(SSLEngine engine, String host) {
        // getSSLParameters returns a copy, so the change takes effect only when set back on the
        // engine.
        final SSLParameters parameters = engine.getSSLParameters();
        // Replaces any server names already set.
        parameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
        engine.setSSLParameters(parameters);
    }
}
