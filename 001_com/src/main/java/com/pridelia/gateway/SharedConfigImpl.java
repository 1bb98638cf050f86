package com.pridelia.gateway;

import com.pridelia.gateway.framework.SharedConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SharedConfig}.
 */
@Immutable
public final class SharedConfigImpl implements SharedConfig {

    private final String name;
    private final UUID id;
    private final String type;
    private final Map<String, Object> parameters;

    /**
     * @param name the sharedConfig name
     * @param id the sharedConfig id
     * @param type the sharedConfig type name
     * @param parameters the application configuration of the sharedConfig, may be null
     */
    public SharedConfigImpl(String name, UUID id, String type, Map<String, Object> parameters) {
        this.name = name;
        this.id = id;
        this.type = type;
        // The map is copied and wrapped, so the caller's later changes never show here. Null
        // becomes an empty map.
        this.parameters = parameters == null
            ? Collections.emptyMap()
            : Collections.unmodifiableMap(new HashMap<>(parameters));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        // The parameters are left out of the text.
        return "SharedConfig [Name=" + name + ", Id=" + id + ", Type=" + type + "]";
    }
}
