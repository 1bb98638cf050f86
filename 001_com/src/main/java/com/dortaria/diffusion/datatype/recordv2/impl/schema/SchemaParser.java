/*
 * Parses a JSON schema description into a Schema by reading Jackson tokens one at a time and
 * feeding a SchemaBuilder. parse expects one top-level object whose only key is "records", holding
 * an array of record objects. parseRecord reads each record, and parseField buffers that record's
 * fields as FieldDetails, which addField replays onto the builder once the record is declared. The
 * helpers advance the shared parser by one token and check its kind, so each caller relies on
 * where they leave it. Any unknown key, wrong token or missing name raises a SchemaParseException.
 */
package com.dortaria.diffusion.datatype.recordv2.impl.schema;

import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaBuilder;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaParseException;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * A schema parser.
 *
 */
@NotThreadSafe
public final class SchemaParser {

  /**
   * Parse a schema.
   *
   * @param schema - the schema string
   * @return the parsed schema
   * @throws SchemaParseException - if the schema is not valid
   */
  public Schema parse(String schema) throws SchemaParseException {
    JsonParser parser;
    try {
      // Creating the parser can fail before any token is read, so this message carries no
      // location.
      parser = JacksonContext.JSON_FACTORY.createParser(schema);
    } catch (IOException e) {
      throw new SchemaParseException("Unable to create parser", e);
    }

    try {
      parseStartObject(parser);
      SchemaBuilder schemaBuilder = new SchemaBuilderImpl();

      // Each pass lands on a key, and "records" may repeat; every array adds its records to the
      // same builder.
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String name = parseCurrentName(parser);
        if ("records".equals(name) == false) {
          throw new SchemaParseException("Unrecognised key '" + name + "' at " + parser.currentLocation());
        }

        // Moves from the key to its value, which must open an array; each later START_OBJECT is
        // handed to parseRecord with the parser still on that token.
        parseStartArray(parser);
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          parseRecord(parser, schemaBuilder);
        }
      }

      parser.close();
      return schemaBuilder.build();

    } catch (SchemaParseException | SchemaViolationException e) {
      // Parse and schema violation errors are rewrapped with the parser's current location, which
      // also places errors raised without one, such as parseType's.
      throw new SchemaParseException("Parse error at " + parser.currentLocation(), e);
    } catch (IOException e) {
      throw new SchemaParseException("IOException at " + parser.currentLocation(), e);
    }
  }

  /**
   * Starts on a record's START_OBJECT and returns on its matching END_OBJECT, as the enclosing
   * array loop expects.
   */
  private static void parseRecord(JsonParser parser, SchemaBuilder schemaBuilder) throws SchemaParseException,
      IOException {

    if (parser.currentToken() != JsonToken.START_OBJECT) {
      throw new SchemaParseException("Start object expected at " + parser.currentLocation());
    }

    String name = null;
    // -1 marks occurs as unset, and only then are min and max used, both defaulting to 1. For
    // example, {"name":"r","min":0} declares record("r", 0, 1), while an explicit occurs overrides
    // any min or max.
    int occurs = -1;
    int min = 1;
    int max = 1;
    // Fields are buffered because the "fields" key may come before "name"; this lets the record
    // call below precede its fields whatever the key order.
    List<FieldDetails> fieldDetails = new ArrayList<>();

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parseCurrentName(parser);
      if ("name".equals(key)) {
        name = parseString(parser);
      } else if ("occurs".equals(key)) {
        occurs = parseInteger(parser);
      } else if ("min".equals(key)) {
        min = parseInteger(parser);
      } else if ("max".equals(key)) {
        max = parseInteger(parser);
      } else if ("fields".equals(key)) {
        parseStartArray(parser);
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          parseField(parser, fieldDetails);
        }
      } else {
        throw new SchemaParseException("Unrecognised record field '" + key + "' at " + parser.currentLocation());
      }
    }

    if (name == null) {
      throw new SchemaParseException("Missing record name at " + parser.currentLocation());
    }

    if (occurs != -1) {
      schemaBuilder.record(name, occurs);
    } else {
      schemaBuilder.record(name, min, max);
    }
    for (FieldDetails f : fieldDetails) {
      addField(schemaBuilder, f);
    }
  }

  private static void parseField(JsonParser parser, List<FieldDetails> fieldDetails) throws SchemaParseException,
      IOException {

    if (parser.currentToken() != JsonToken.START_OBJECT) {
      throw new SchemaParseException("Start object expected at " + parser.currentLocation());
    }

    String name = null;
    // Absent keys keep these defaults: type STRING, occurs unset, min and max 1, and scale 2,
    // which addField uses only for DECIMAL.
    Schema.Field.Type type = Schema.Field.Type.STRING;
    int occurs = -1;
    int min = 1;
    int max = 1;
    int scale = 2;

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parseCurrentName(parser);
      if ("name".equals(key)) {
        name = parseString(parser);
      } else if ("occurs".equals(key)) {
        occurs = parseInteger(parser);
      } else if ("min".equals(key)) {
        min = parseInteger(parser);
      } else if ("max".equals(key)) {
        max = parseInteger(parser);
      } else if ("scale".equals(key)) {
        scale = parseInteger(parser);
      } else if ("type".equals(key)) {
        type = parseType(parser);
      } else {
        throw new SchemaParseException("Unrecognised field key '" + key + "' at " + parser.currentLocation());
      }
    }

    if (name == null) {
      throw new SchemaParseException("Missing field name at " + parser.currentLocation());
    }

    fieldDetails.add(new FieldDetails(name, type, occurs, min, max, scale));

  }

  /**
   * Picks the builder method by type and by whether occurs was set. For example, a DECIMAL with
   * scale 2 and occurs 3 becomes decimal(name, 2, 3); without occurs it becomes decimal(name, 2,
   * min, max).
   */
  private static void addField(SchemaBuilder schemaBuilder, FieldDetails fieldDetails) {
    if (fieldDetails.occurs != -1) {
      switch (fieldDetails.type) {
      case STRING:
        schemaBuilder.string(fieldDetails.name, fieldDetails.occurs);
        break;
      case INTEGER:
        schemaBuilder.integer(fieldDetails.name, fieldDetails.occurs);
        break;
      case DECIMAL:
        schemaBuilder.decimal(fieldDetails.name, fieldDetails.scale, fieldDetails.occurs);
        break;
      default:
        break;
      }
    } else {
      switch (fieldDetails.type) {
      case STRING:
        schemaBuilder.string(fieldDetails.name, fieldDetails.min, fieldDetails.max);
        break;
      case INTEGER:
        schemaBuilder.integer(fieldDetails.name, fieldDetails.min, fieldDetails.max);
        break;
      case DECIMAL:
        schemaBuilder.decimal(fieldDetails.name, fieldDetails.scale, fieldDetails.min, fieldDetails.max);
        break;
      default:
        break;
      }
    }
  }

  private static Schema.Field.Type parseType(JsonParser parser) throws SchemaParseException, IOException {
    String value = parseString(parser);
    try {
      // Upper-casing makes the match case-insensitive, so "decimal" maps to DECIMAL.
      return Schema.Field.Type.valueOf(value.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new SchemaParseException("Invalid type value '" + value + "'");
    }
  }

  private static void parseStartObject(JsonParser parser) throws SchemaParseException, IOException {
    if (parser.nextToken() != JsonToken.START_OBJECT) {
      throw new SchemaParseException("Start object expected at " + parser.currentLocation());
    }
  }

  private static void parseStartArray(JsonParser parser) throws SchemaParseException, IOException {
    if (parser.nextToken() != JsonToken.START_ARRAY) {
      throw new SchemaParseException("Start array expected at " + parser.currentLocation());
    }
  }

  /**
   * Reads the key the parser is already on rather than advancing; a null or empty key is rejected.
   */
  private static String parseCurrentName(JsonParser parser) throws SchemaParseException, IOException {
    String name = parser.currentName();
    if (name == null || name.length() == 0) {
      throw new SchemaParseException("Name expected at " + parser.currentLocation());
    }
    return name;
  }

  private static String parseString(JsonParser parser) throws SchemaParseException, IOException {
    // Advances from the key to its value; a null token means the input ended in the middle of an
    // object.
    if (parser.nextToken() == null) {
      throw new SchemaParseException("Unexpected end of schema");
    }
    // Jackson returns null for JSON null, objects and arrays, so these are rejected, while other
    // scalars such as numbers come back as their text.
    String s = parser.getValueAsString();
    if (s == null) {
      throw new SchemaParseException("Unable to parse string value at " + parser.currentLocation());
    }
    return s;
  }

  private static int parseInteger(JsonParser parser) throws SchemaParseException, IOException {
    if (parser.nextToken() == null) {
      throw new SchemaParseException("Unexpected end of schema");
    }
    // -99 is the value Jackson returns when it cannot read an int, so a literal -99 is rejected
    // along with non-numeric input.
    int i = parser.getValueAsInt(-99);
    if (i == -99) {
      throw new SchemaParseException("Unable to parse integer value at " + parser.currentLocation());
    }
    return i;
  }

  /**
   * Holds one field's settings from the parsing of its object until the field is replayed onto the
   * builder after its record.
   */
  private static final class FieldDetails {

    private final String name;
    private final Schema.Field.Type type;
    private final int occurs;
    private final int min;
    private final int max;
    private final int scale;

    private FieldDetails(String name, Schema.Field.Type type, int occurs, int min, int max, int scale) {
      this.name = name;
      this.type = type;
      this.occurs = occurs;
      this.min = min;
      this.max = max;
      this.scale = scale;
    }

  }

}
