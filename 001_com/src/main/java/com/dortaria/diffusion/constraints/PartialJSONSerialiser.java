/*
 * Reads and writes a partial JSON constraint as a map from pointer to encoded value bytes,
 * followed by the set of pointers that must be absent. Operators and value types are not written.
 * On reading, every condition therefore comes back as IS with type BINARY. For example, a
 * condition built with a numeric comparison returns as an IS condition over the same bytes.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A class to serialise PartialJSONs
 */
@Immutable
final class PartialJSONSerialiser extends AbstractPartialJSONSerialiser {

  PartialJSONSerialiser(DataTypes dataTypes) {
    super(dataTypes);
  }

  @Override
  protected UpdateConstraint.PartialJSON readUnchecked(InputStream in) throws IOException {
    // The read order must mirror write: the pointer-to-bytes map first, then the absent set.
    final Map<JSONPointer, Bytes> withValues = readMap(
        in,
        AbstractPartialJSONSerialiser::readJSONPointer,
        i -> ArrayIBytes.toArrayIBytes(EncodedDataCodec.readByteArray(i)));
    final Set<JSONPointer> withoutValues = readCollection(
        in,
        HashSet::new,
        AbstractPartialJSONSerialiser::readJSONPointer);

    // Full conditions are rebuilt here, each set to IS and BINARY because the stream carries
    // neither.
    final Map<JSONPointer, PartialJSONImpl.JSONCondition> convertedWithValues =
        new HashMap<>(withValues.size());
    for (Map.Entry<JSONPointer, Bytes> entry : withValues.entrySet()) {
      convertedWithValues.put(
          entry.getKey(),
          new PartialJSONImpl.JSONCondition(
              UpdateConstraint.Operator.IS,
              ConstraintValueType.BINARY,
              entry.getValue()));
    }
    return new PartialJSONImpl(dataTypes(), convertedWithValues, withoutValues);
  }

  @Override
  public void write(OutputStream out, UpdateConstraint.PartialJSON value) throws IOException {
    // Only PartialJSONImpl is accepted; any other implementation fails this cast.
    final PartialJSONImpl valueImpl = (PartialJSONImpl) value;

    final Map<JSONPointer, PartialJSONImpl.JSONCondition> conditionMap = valueImpl.getWithValues();
    // Each condition is reduced to its bytes, and its operator and value type are dropped here.
    final Map<JSONPointer, Bytes> mapToWrite = new HashMap<>(conditionMap.size());
    for (Map.Entry<JSONPointer, PartialJSONImpl.JSONCondition> entry : conditionMap.entrySet()) {
      mapToWrite.put(entry.getKey(), (entry.getValue().getBytes()));
    }

    writeMap(
        out,
        AbstractPartialJSONSerialiser::writeJSONPointer,
        (o1, v) -> EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(v)),
        mapToWrite);

    writeCollection(out, AbstractPartialJSONSerialiser::writeJSONPointer, valueImpl.getWithoutValues());
  }

}
