/*
 * Stand-in for the publish/subscribe server: evaluates the client library's update constraints
 * against its topics. It is not the real server.
 */
package com.dortaria.diffusion.stub.server;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.constraints.CompoundConstraint;
import com.dortaria.diffusion.constraints.Constraint;
import com.dortaria.diffusion.constraints.Locked;
import com.dortaria.diffusion.constraints.PartialJSONImpl;
import com.dortaria.diffusion.constraints.TopicValueConstraint;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's evaluation of update constraints: and/or, locked, no topic, no value, topic
 * value and partial JSON. Values are compared as the JSON they decode to (every value type but
 * binary and record is CBOR): numbers by value, anything else by equality only; {@code IS} on a
 * whole value compares its bytes.
 */
@ThreadSafe
final class Constraints {

    /**
     * Reads JSON text; {@link Services} reads JSON patches with it too.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    private final DataTypes dataTypes;

    Constraints(DataTypes dataTypes) {
        this.dataTypes = dataTypes;
    }

    /**
     * @param topic the topic at the path updated, or null if there is none
     * @param held tells whether the updating session holds a lock
     * @return whether the constraint is satisfied
     */
    boolean satisfied(UpdateConstraint constraint, Topic topic, Predicate<Locked> held) {
        final Bytes value = topic == null ? null : topic.getValue();
        try {
            switch (((Constraint) constraint).getId()) {
            case Constraint.UNCONSTRAINED:
                return true;
            case Constraint.CONJUNCTION:
                return satisfied(((CompoundConstraint) constraint).getLeft(), topic, held) &&
                    satisfied(((CompoundConstraint) constraint).getRight(), topic, held);
            case Constraint.DISJUNCTION:
                return satisfied(((CompoundConstraint) constraint).getLeft(), topic, held) ||
                    satisfied(((CompoundConstraint) constraint).getRight(), topic, held);
            case Constraint.LOCKED:
                return held.test((Locked) constraint);
            case Constraint.NO_TOPIC:
                return topic == null;
            case Constraint.NO_VALUE:
                return value == null;
            case Constraint.TOPIC_VALUE: {
                final TopicValueConstraint c = (TopicValueConstraint) constraint;
                return value != null && (c.getOperator() == UpdateConstraint.Operator.IS ?
                    c.getBytes().equalBytes(value.toByteArray(), 0, value.length()) :
                    compare(c.getOperator(), read(value), read(c.getBytes())));
            }
            case Constraint.PARTIAL_JSON: {
                if (value == null || topic.getSpecification().getType() != TopicType.JSON) {
                    return false;
                }
                final PartialJSONImpl c = (PartialJSONImpl) constraint;
                final JsonNode json = read(value);
                for (Map.Entry<JSONPointer, PartialJSONImpl.JSONCondition> with : c.getWithValues().entrySet()) {
                    if (!compare(with.getValue().getOperator(), json.at(with.getKey().toString()),
                        read(with.getValue().getBytes()))) {
                        return false;
                    }
                }
                return c.getWithoutValues().stream().allMatch(pointer -> json.at(pointer.toString()).isMissingNode());
            }
            default:
                return false;
            }
        }
        catch (IOException | InvalidDataException e) {
            // A value that does not decode (binary, record) satisfies no comparison
            return false;
        }
    }

    /**
     * @return the JSON a CBOR value decodes to, read with the client's JSON data type
     */
    JsonNode read(Bytes bytes) throws IOException {
        return MAPPER.readTree(dataTypes.json().readValue(bytes).toJsonString());
    }

    private static boolean compare(UpdateConstraint.Operator operator, JsonNode actual, JsonNode expected) {
        if (actual.isMissingNode()) {
            return false;
        }
        final boolean numbers = actual.isNumber() && expected.isNumber();
        final int order = numbers ? actual.decimalValue().compareTo(expected.decimalValue()) :
            actual.equals(expected) ? 0 : 1;
        switch (operator) {
        case IS:
        case EQ:
            return order == 0;
        case NE:
            return order != 0;
        case GT:
            return numbers && order > 0;
        case GE:
            return numbers && order >= 0;
        case LT:
            return numbers && order < 0;
        default:
            return numbers && order <= 0;
        }
    }
}
