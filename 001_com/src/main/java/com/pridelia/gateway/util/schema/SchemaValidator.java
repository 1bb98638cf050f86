package com.pridelia.gateway.util.schema;

import com.pridelia.gateway.util.Util;

import net.jcip.annotations.ThreadSafe;

import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;

/**
 * Validator for Configuration schema
 *
 * Instances of this class are immutable and therefore thread-safe.
 */
@ThreadSafe
public final class SchemaValidator {
    private SchemaValidator() {
    }

    /**
     * Validate the given configuration against the schema
     *
     * @param configuration The configuration to validate
     * @param schemaString The schema to validate against
     * @throws SchemaValidationException If it does not match with the schema provided.
     */
    public static void validate(String configuration, String schemaString) throws SchemaValidationException {
        try {
            // Used only to reject a null or blank configuration; the trimmed value it returns is
            // not used.
            Util.validateAndNormalise("configuration", configuration);

            final Schema schema = SchemaLoader.builder()
                .draftV7Support()
                .schemaJson(new JSONObject(schemaString))
                .build()
                .load()
                .build();

            // A configuration whose top level is not a JSON object fails here, with an exception
            // that neither catch clause handles.
            schema.validate(new JSONObject(configuration));
        }
        catch (ValidationException ex) {
            // getAllMessages collects every violation, not only the first one.
            throw new SchemaValidationException(ex.getAllMessages().toString());
        }
        catch (NullPointerException | IllegalArgumentException ex) {
            // Null or blank input becomes a schema validation failure for the caller rather than a
            // runtime exception.
            throw new SchemaValidationException(ex.getMessage(), ex);
        }
    }
}
