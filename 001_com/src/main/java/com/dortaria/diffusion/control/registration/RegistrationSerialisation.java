package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reading of the service a registration names, written as its service id.
 */
final class RegistrationSerialisation {

    /**
     * Static helpers only, so there are no instances.
     */
    private RegistrationSerialisation() {
    }

    /**
     * Read a service id and return its definition.
     *
     * @param in the input
     * @return the service definition
     * @throws IOException if the id names no known service
     */
    static ServiceDefinition<?, ?> readService(InputStream in) throws IOException {
        final int id = EncodedDataCodec.readInt32(in);
        // The range check comes before the array index, so a negative or too-large id fails as
        // IOException rather than ArrayIndexOutOfBoundsException. A null slot inside the range is
        // rejected the same way.
        final ServiceDefinition<?, ?> service =
            id >= 0 && id < CommonServices.BY_SERVICE_ID.length ? CommonServices.BY_SERVICE_ID[id] : null;
        if (service == null) {
            throw new IOException("Unknown service id " + id);
        }
        return service;
    }
}
