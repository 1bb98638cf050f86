package com.dortaria.diffusion.datatype.recordv2;

import com.dortaria.diffusion.datatype.Bytes;

/**
 * An immutable record_v2 value: records and fields of text, separated by delimiter bytes.
 */
public interface RecordV2 extends Bytes {
}
