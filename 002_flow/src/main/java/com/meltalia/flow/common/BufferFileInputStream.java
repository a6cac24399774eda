package com.meltalia.flow.common;

import com.google.common.io.ByteStreams;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a file in chunks of a fixed size, e.g. to upload it.
 */
public final class BufferFileInputStream {
  private final InputStream stream;
  private final byte[] buffer;

  public BufferFileInputStream(String file, int bufferSize) throws FileNotFoundException {
    this.stream = new FileInputStream(file);
    this.buffer = new byte[bufferSize];
  }

  /**
   * @return the next chunk, shorter only at the end of the file; an empty array (and the stream
   * closed) once the file is read.
   */
  public byte[] read() throws IOException {
    // ByteStreams.read fills the buffer unless the file ends first, so only the last chunk is
    // short; e.g. 10 bytes with size 4 give 4, 4, 2, then an empty array.
    int n = ByteStreams.read(stream, buffer, 0, buffer.length);
    if (n <= 0) {
      close();
      return new byte[0];
    }
    return Arrays.copyOf(buffer, n);
  }

  public void close() throws IOException {
    stream.close();
  }
}
