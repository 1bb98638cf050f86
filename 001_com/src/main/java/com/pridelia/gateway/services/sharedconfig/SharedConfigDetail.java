package com.pridelia.gateway.services.sharedconfig;

import com.pridelia.gateway.framework.SharedConfig;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.ThreadSafe;

/**
 * The details of a shared config.
 */
@ThreadSafe
final class SharedConfigDetail {
    /**
     * All three fields are final and set once, so the only state this object holds never changes
     * after construction.
     */
    private final SharedConfig sharedConfig;
    private final Gateway.RequestStream requestStream;
    private final String description;

    SharedConfigDetail(SharedConfig sharedConfig,
                       Gateway.RequestStream requestStream,
                       String description) {
        this.sharedConfig = sharedConfig;
        this.requestStream = requestStream;
        this.description = description;
    }

    /**
     * Obtains the request stream for the shared config endpoint of this
     * shared config.
     *
     * @return The request stream, never {@code null}.
     */
    Gateway.RequestStream getRequestStream() {
        return requestStream;
    }

    /**
     * Obtains the description.
     *
     * @return The service description, never {@code null}.
     */
    synchronized String getDescription() {
        // This is the only synchronized accessor; the field is final, so the lock adds no
        // guarantee the other getters lack.
        return description;
    }

    /**
     * Obtains the shared config name.
     *
     * @return The shared config name, never {@code null}.
     */
    String getName() {
        return sharedConfig.getName();
    }

    /**
     * Obtains the shared config identifier.
     *
     * @return The shared config ID, never {@code null}.
     */
    UUID getId() {
        return sharedConfig.getId();
    }

    /**
     * Obtains the shared config type.
     *
     * @return The shared config type, never {@code null}.
     */
    String getType() {
        return sharedConfig.getType();
    }

    /**
     * Returns the held instance itself, so callers see the same object that name, ID and type are
     * read from.
     */
    SharedConfig getSharedConfig() {
        return sharedConfig;
    }

    /**
     * Equality covers all three fields, so two details for the same shared config differ if their
     * request streams are distinct instances.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SharedConfigDetail)) {
            return false;
        }
        SharedConfigDetail that = (SharedConfigDetail) o;
        return Objects.equals(sharedConfig, that.sharedConfig)
            && Objects.equals(requestStream, that.requestStream)
            && Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sharedConfig, requestStream, description);
    }

    @Override
    public String toString() {
        // Only the shared config is shown, so the request stream and description never appear in
        // log output.
        return sharedConfig.toString();
    }
}
