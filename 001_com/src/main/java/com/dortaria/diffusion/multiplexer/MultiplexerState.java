package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

/**
 * Interface that defines the interaction with the state of the multiplexer. This encapsulates all stateful information
 * associated with the multiplexer and the state of its clients.
 *
 * <P>
 * This information is only safe to access with the threading context of the multiplexer/processor.
 */
@MultiplexerOnly
public interface MultiplexerState {

  /**
   * Register with the state.
   *
   * @param client the client
   * @return identity for the client.
   */
  int register(MultiplexerClientState client);

  /**
   * Unregister the client from the state.
   * And return the identity to the pool.
   *
   * @param identityOfClient the identity of the client to unregister
   */
  void unregister(int identityOfClient);

  /**
   * Queue the client for processing.
   *
   * @param client the client
   */
  void queueForProcessing(MultiplexerClientState client);

  /**
   * Process the next client, if there's work to do.
   *
   * @param now the current time
   * @return the minimum number of nanos before there may be more work to do (0 implies more work is available).
   */
  long processClient(long now);

  /**
   * The pool belongs to this state, so like the rest of the state it is only to be used from the
   * multiplexer thread.
   */
  DirectByteBufferPool getDirectByteBufferPool();

  /**
   * Schedule a timer to trim the client's recovery buffer.
   *
   * @param delay the delay before trimming
   * @param clientsLocalState the client to schedule
   */
  void trimRecoveryBufferAfter(int delay, MultiplexerClientState clientsLocalState);

  /**
   * Returns the maximum scheduled time to trim the recovery-buffer.
   *
   * @return the maximum time in milliseconds to trim the recovery-buffer
   */
  int getMaximumRecoveryTrimTime();

}
