package com.ixdaro.io;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Wraps a {@link FileInputStream} with a mutable position to track a point.
 */
public class MarkableFileInputStream extends FilterInputStream {

  /** File channel of the file. */
  protected FileChannel channel;

  /** The mark index. */
  protected long mark = -1;

  /**
   * Constructor.
   *
   * @param input File input stream.
   */
  public MarkableFileInputStream(final FileInputStream input) {
    super(input);
    // The channel shares its position with the wrapped stream, so moving the channel changes what
    // the next read returns.
    this.channel = input.getChannel();
  }

  /*
   * (non-Javadoc)
   *
   * @see java.io.InputStream#markSupported()
   */
  @Override
  public synchronized boolean markSupported() {
    // The mark is a file offset, not buffered bytes, so it is supported for any readLimit.
    return true;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.io.InputStream#mark(int)
   */
  @Override
  public synchronized void mark(final int readLimit) {
    try {
      // readLimit is ignored. IOException is wrapped because mark cannot throw checked exceptions.
      this.mark = this.channel.position();
    } catch (final IOException e) {
      throw new IxdaRoRuntimeException(e);
    }
  }

  /**
   * @exception IOException Error repositionning on tracking point.
   * @see java.io.InputStream#reset()
   */
  @Override
  public synchronized void reset() throws IOException {
    // -1 means no mark yet. The mark is never cleared, so reset can return to the same offset
    // repeatedly.
    if (this.mark == -1) {
      throw new IOException("mark not set");
    }
    channel.position(this.mark);
  }

}
