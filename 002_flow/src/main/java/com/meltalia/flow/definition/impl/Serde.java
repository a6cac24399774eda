package com.meltalia.flow.definition.impl;

import java.io.Reader;
import java.io.Writer;

/**
 * Contract for turning a definition of type T into text and back; both directions report every
 * failure as SerdeException.
 */
public interface Serde<T> {
  /**
   * Serializes t onto writer
   *
   * @param writer
   * @param t
   * @throws SerdeException
   */
  void serialize(Writer writer, T t) throws SerdeException;

  /**
   * Deserialies Reader and returns T
   *
   * @param reader
   * @return
   * @throws SerdeException
   */
  <T> T deserialize(Reader reader) throws SerdeException;

}
