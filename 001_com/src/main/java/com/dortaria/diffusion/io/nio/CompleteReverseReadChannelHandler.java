/*
 * Provides one shared, stateless ReadChannelHandler instance whose operations all throw
 * UnsupportedOperationException, except isConnectionHandler, which answers false. Code holding
 * this handler must therefore never read input through it, report EOF to it, close it or ask it
 * for a channel.
 */
package com.dortaria.diffusion.io.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * A {@linkplain ReadChannelHandler} that will never be used.
 *
 */
@Immutable
final class CompleteReverseReadChannelHandler
    implements ReadChannelHandler {
  /**
   * An instance.
   */
  static final CompleteReverseReadChannelHandler INSTANCE =
      new CompleteReverseReadChannelHandler();

  /**
   * Private constructor to prevent instances.
   */
  private CompleteReverseReadChannelHandler() {
    // Prevent instances
  }

  @Override
  public NetworkChannel getChannel() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ReadControlSource.ReadControl handleInput(
      ByteBuffer inboundBufferData) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void handleEOF() {
    throw new UnsupportedOperationException();
  }

  /**
   * The only member that returns instead of throwing, so code can check the handler kind without
   * getting an exception.
   */
  @Override
  public boolean isConnectionHandler() {
    return false;
  }

  @Override
  public void closeTask() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void closeTaskOnError(IOException ioe) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws like the rest, so this handler cannot be used to choose an inbound thread.
   */
  @Override
  public Object inboundThreadAffinityKey() {
    throw new UnsupportedOperationException();
  }
}
