/*
 * Holds a service's ID, name, deprecation note and journable flag exactly as given, and bases
 * identity on the ID alone. Because equals and hashCode both use serviceID, two definitions with
 * the same ID but different names compare equal. Both serialisers default to null for subclasses
 * to override. getDeprecated wraps a null note as empty, and isJournable parses the stored string.
 */
package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.util.Optional;

/**
 * Abstract definiton of the common fields and methods and service definition.
 *
 */
public abstract class ServiceDefinitionImpl<C, R> implements ServiceDefinition<C, R> {

    private final int serviceID;
    private final String serviceName;
    /**
     * Null means the service is not deprecated.
     */
    private final String deprecated;
    /**
     * Kept as text: getJournable returns it unchanged, and isJournable parses it.
     */
    private final String journable;

    /**
     * Constructor.
     * @param serviceID the ID
     * @param serviceName the name
     * @param deprecated the deprecation comments
     * @param journable the journable flag
     */
    public ServiceDefinitionImpl(
        int serviceID,
        String serviceName,
        String deprecated,
        String journable) {

        this.serviceID = serviceID;
        this.serviceName = serviceName;
        this.deprecated = deprecated;
        this.journable = journable;
    }

    @Override
    public int getID() {
        return serviceID;
    }

    @Override
    public String getName() {
        return serviceName;
    }

    @Override
    public int hashCode() {
        return serviceID;
    }

    @Override
    public Optional<String> getDeprecated() {
        return Optional.ofNullable(deprecated);
    }

    /**
     * No request serialiser unless a subclass provides one.
     */
    @Override
    public Serialiser<C> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
        return null;
    }

    /**
     * No response serialiser unless a subclass provides one.
     */
    @Override
    public Serialiser<R> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocolVersion) {
        return null;
    }

    @Override
    public String getJournable() {
        return journable;
    }

    @Override
    public boolean isJournable() {
        // Boolean.parseBoolean gives true only for "true", ignoring case; null, "yes" or "1" all
        // give false.
        return Boolean.parseBoolean(journable);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The instanceof test also accepts any subclass, so definitions of different concrete
        // classes with equal IDs are equal.
        if (!(o instanceof ServiceDefinitionImpl<?, ?>)) {
            return false;
        }

        final ServiceDefinitionImpl<?, ?> other = (ServiceDefinitionImpl<?, ?>) o;
        return other.serviceID == serviceID;
    }

    @Override
    public String toString() {
        // For example, a service named ping with ID 5 prints as ping<5>.
        return String.format("%s<%d>", getName(), serviceID);
    }
}
