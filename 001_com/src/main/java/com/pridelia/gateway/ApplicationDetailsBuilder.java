/*
 * Collects the parts of an application description step by step and turns them into an
 * ApplicationDetailsImpl on build. Service types and shared configuration types are kept in
 * insertion-ordered maps keyed by their trimmed names, so the built lists keep the order of
 * registration and each name can be registered only once. Every schema passed in is parsed as a
 * draft 7 JSON Schema before it is stored, and an unset schema or upgrade function falls back to
 * "{}" or the identity upgrade function. The builder holds mutable state with no locking.
 */
package com.pridelia.gateway;

import com.pridelia.gateway.framework.GatewayApplication.ApplicationDetails;
import com.pridelia.gateway.framework.ServiceMode;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.SharedConfigType;
import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import org.everit.json.schema.SchemaException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builder for {@link ApplicationDetails}
 */
final class ApplicationDetailsBuilder implements ApplicationDetails.Builder {

    /**
     * Used as the global schema when globalSchema is never called or is given null; an empty JSON
     * Schema object places no constraints.
     */
    private String theSchema = "{}";
    private final Map<String, ServiceType> theServiceTypes = new LinkedHashMap<>();
    private final Map<String, SharedConfigType> theSharedConfigTypes = new LinkedHashMap<>();
    /**
     * Defaults to the identity upgrade, which hands configuration back unchanged whatever its
     * version.
     */
    private BiFunction<Integer, Map<String, Object>, Map<String, Object>>
        theGlobalConfigUpgradeFunction = DefaultConfigurationUpgradeFunction.INSTANCE;

    @Override
    public ApplicationDetails.Builder globalSchema(String schema)
        throws ApplicationConfigurationException {

        // An invalid schema throws before the field is assigned, so the previous schema stays in
        // place.
        theSchema = validateSchema(schema);
        return this;
    }

    @Override
    public ApplicationDetails.Builder addServiceType(
        String serviceTypeName,
        ServiceMode mode,
        String description,
        String schema) {

        // Delegates with the identity upgrade function, so every check and exception type matches
        // the five-argument overload.
        return addServiceType(
            serviceTypeName,
            mode,
            description,
            schema,
            DefaultConfigurationUpgradeFunction.INSTANCE);
    }

    @Override
    public ApplicationDetails.Builder addServiceType(
        String serviceTypeName,
        ServiceMode mode,
        String description,
        String schema,
        BiFunction<Integer,
        Map<String, Object>,
        Map<String, Object>> configUpgradeFunction) throws ApplicationConfigurationException {

        if (serviceTypeName == null) {
            throw new NullPointerException("serviceTypeName is null");
        }

        String name = serviceTypeName.trim();

        if (name.isEmpty()) {
            throw new IllegalArgumentException("serviceTypeName is empty");
        }

        // The duplicate check uses the trimmed name, so " pricing " after "pricing" is rejected,
        // while the message quotes the name as it was passed.
        if (theServiceTypes.containsKey(name)) {
            throw new IllegalArgumentException(
                "Duplicate serviceTypeName '" + serviceTypeName + "'");
        }

        if (description == null) {
            throw new NullPointerException("description is null for " + serviceTypeName);
        }

        String desc = description.trim();

        if (desc.isEmpty()) {
            throw new IllegalArgumentException("description is empty for " + serviceTypeName);
        }
        // Rejected with IllegalArgumentException, unlike a null name or description, which raise
        // NullPointerException.
        if (configUpgradeFunction == null) {
            throw new IllegalArgumentException(
                    "configUpgradeFunction is null for serviceType: " + serviceTypeName);
        }

        // The mode check and schema validation run while the arguments are evaluated, before put,
        // so a null mode or bad schema leaves the map unchanged. The name is stored trimmed but
        // the description is stored as passed; its trimmed form only served the emptiness test.
        theServiceTypes.put(
            name,
            new ServiceTypeImpl(
                name,
                Objects.requireNonNull(mode, "mode is null"),
                description,
                validateSchema(schema),
                configUpgradeFunction));

        return this;
    }

    @Override
    public ApplicationDetails.Builder addSharedConfigType(
        String sharedConfigTypeName,
        String description,
        String schema) throws ApplicationConfigurationException {

        return addSharedConfigType(
            sharedConfigTypeName,
            description,
            schema,
            DefaultConfigurationUpgradeFunction.INSTANCE);
    }

    @Override
    public ApplicationDetails.Builder addSharedConfigType(
        String sharedConfigTypeName,
        String description,
        String schema,
        BiFunction<Integer, Map<String, Object>, Map<String, Object>> configUpgradeFunction) {

        if (sharedConfigTypeName == null) {
            throw new NullPointerException("sharedConfigTypeName is null");
        }

        String name = sharedConfigTypeName.trim();

        if (name.isEmpty()) {
            throw new IllegalArgumentException("sharedConfigTypeName is empty");
        }

        if (theSharedConfigTypes.containsKey(name)) {
            throw new IllegalArgumentException(
                "Duplicate sharedConfigTypeName '" + sharedConfigTypeName + "'");
        }

        if (description == null) {
            throw new NullPointerException("description is null for " + sharedConfigTypeName);
        }

        String desc = description.trim();

        if (desc.isEmpty()) {
            throw new IllegalArgumentException("description is empty for " + sharedConfigTypeName);
        }
        if (configUpgradeFunction == null) {
            throw new IllegalArgumentException(
                    "configUpgradeFunction is null for sharedConfig type: "
                + sharedConfigTypeName);
        }

        // As for service types, validation happens before put, so a bad schema registers nothing;
        // shared configuration types carry no mode.
        theSharedConfigTypes.put(
            name,
            new SharedConfigTypeImpl(
                name,
                description,
                validateSchema(schema),
                configUpgradeFunction));

        return this;
    }

    @Override
    public ApplicationDetails.Builder globalConfigUpgradeFunction(
        BiFunction<Integer, Map<String, Object>, Map<String, Object>> globalConfigUpgradeFunction) {

        if (globalConfigUpgradeFunction == null) {
            throw new IllegalArgumentException("globalConfigUpgradeFunction is null");
        }

        theGlobalConfigUpgradeFunction = globalConfigUpgradeFunction;

        return this;
    }

    @Override
    public ApplicationDetails build(String applicationType, int configurationVersion)
        throws ApplicationConfigurationException {

        if (applicationType == null) {
            throw new NullPointerException("applicationType is null");
        }

        // Checked before the type is trimmed, so a negative version is reported even when the type
        // is blank; zero is accepted.
        if (configurationVersion < 0) {
            throw new IllegalArgumentException("configurationVersion should be non negative number");
        }

        String type = applicationType.trim();

        if (type.isEmpty()) {
            throw new IllegalArgumentException("applicationType is empty");
        }

        // At least one service type is required, while shared configuration types may be absent;
        // this case raises ApplicationConfigurationException, the same type as a bad schema,
        // rather than the argument exceptions above.
        if (theServiceTypes.isEmpty()) {
            throw new ApplicationConfigurationException("No service types provided");
        }

        // The map value views are passed in, and ApplicationDetailsImpl copies them, so types
        // added to this builder after build do not change details already built.
        return new ApplicationDetailsImpl(
            type,
            theSchema,
            configurationVersion,
            theServiceTypes.values(),
            theSharedConfigTypes.values(),
            theGlobalConfigUpgradeFunction);
    }

    /**
     * The schema is loaded only to prove it parses; the loaded result is discarded and the
     * original text, not a normalised form, is returned. Text that is not a JSON object, such as
     * "[]", fails in the JSONObject constructor with JSONException, and a well-formed object that
     * is not a valid schema fails in the loader with SchemaException. Both become
     * ApplicationConfigurationException, which this method throws without a throws clause, so that
     * exception is unchecked.
     */
    private static String validateSchema(String schema) {

        if (schema == null) {
            return "{}";
        }

        try {
            SchemaLoader.builder()
                .draftV7Support()
                .schemaJson(new JSONObject(schema))
                .build()
                .load()
                .build();
            return schema;
        }
        catch (JSONException | SchemaException ex) {
            throw new ApplicationConfigurationException("json schema is invalid", ex);
        }
    }
}
