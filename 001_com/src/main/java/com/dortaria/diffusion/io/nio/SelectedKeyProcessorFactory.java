package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.NotYetBoundException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Creates the {@link SelectedKeyProcessor} for NIO.
 *
 * @see ImmediatelyDispatchSelectedKey
 */
@Immutable
final class SelectedKeyProcessorFactory {

    private static final Logger LOG = I18nLogger.getLogger(SelectedKeyProcessorFactory.class);

    private SelectedKeyProcessorFactory() {
    }

    /**
     * Create the {@link SelectedKeyProcessor}.
     * <p>
     * On supported JVMs optimisations will be applied to immediately handle any selected keys.
     * </p>
     *
     * @param selector to apply optimisations to.
     * @param disableOptimisation {@code true} if the optimisation should be disabled.
     *
     * @return the {@link SelectedKeyProcessor}
     *
     * @see #createOptimisedSet(Selector)
     */
    static SelectedKeyProcessor createKeyProcessor(final Selector selector, final boolean disableOptimisation) {
        if (disableOptimisation) {
            LOG.trace("Selector set optimisation disabled");
        } else {
            final ImmediatelyDispatchSelectedKey set = createOptimisedSet(selector);
            if (set != null) {
                // Each key was already dispatched inside add() while select() ran, so this
                // processor ignores its selector argument and only resets the running count.
                return ls -> set.zeroSize();
            }
        }
        // Used when the optimisation is disabled or could not be applied; keys are then walked
        // from the selector's own selected-key set.
        return SelectedKeyProcessorFactory::handleKeys;
    }

    /**
     * Traverses all of the keys in {@link Selector#selectedKeys()}, notifies each of them and then clears the set.
     *
     * @param selector to iterate over.
     *
     * @throws ClosedSelectorException if the {@link Selector} was closed.
     */
    private static void handleKeys(final Selector selector) throws ClosedSelectorException {
        final Set<SelectionKey> keys = selector.selectedKeys();

        for (final SelectionKey selectedKey : keys) {
            notifyKeySelected(selectedKey);
        }

        // The selector never removes keys from its selected set, so without this clear every key
        // would be handled again on the next pass.
        keys.clear();
    }

    /**
     * See {@linkplain SelectionKey}.
     *
     * @param first item to check.
     * @param second item to check for in {@code first}.
     *
     * @return {@code true} if flag is set, {@code false} otherwise.
     */
    private static boolean isSet(final int first, final int second) {
        return (first & second) != 0;
    }

    /**
     * Notify the {@link KeyAttachment} associated with the {@link SelectionKey} that the key has been selected.
     * <p>
     * If the key is not valid no notification is performed.
     * </p>
     *
     * @param selectedKey to notify.
     */
    private static void notifyKeySelected(final SelectionKey selectedKey) {
        if (selectedKey.isValid()) {
            try {
                // Masking with interestOps drops readiness this code has stopped watching, e.g.
                // ready READ|WRITE with interest WRITE gives WRITE only.
                final int ops = selectedKey.readyOps() & selectedKey.interestOps();
                // Accept is handled on its own because an accepting key carries an NIOConnector,
                // not a KeyAttachment, so the cast below must not run for it.
                if (isSet(ops, SelectionKey.OP_ACCEPT)) {
                    onAcceptable(selectedKey);
                } else {
                    final KeyAttachment attachment = (KeyAttachment) selectedKey.attachment();

                    if (isSet(ops, SelectionKey.OP_READ)) {
                        onReadable(selectedKey, attachment);
                    }

                    if (isSet(ops, SelectionKey.OP_WRITE)) {
                        onWritable(selectedKey, attachment);
                    }
                }
            } catch (final CancelledKeyException e) {
                //This may be thrown if the channel is closed whilst we notify its key.
                LOG.trace("Cancelled key", e);
            }
        }
    }

    /**
     * Handle an accept.
     *
     * @param key to accept
     */
    private static void onAcceptable(final SelectionKey key) {
        final NIOConnector connector = (NIOConnector) key.attachment();
        try {
            final ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
            final SocketChannel socketChannel = serverSocketChannel.accept();

            // A non-blocking server channel returns null when no connection is pending.
            if (socketChannel == null) {
                return;
            }

            connector.channelSetup(socketChannel);
        } catch (final ClosedChannelException | NotYetBoundException cce) {
            LOG.warn("IO_NIO_UNABLE_TO_ACCEPT_CONNECTION", connector, cce, cce);
        } catch (final IOException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("IO_NIO_UNABLE_TO_ACCEPT_CONNECTION", connector, e.getMessage());
            }
            LOG.debug("Connector '{}:' - Unable to accept connection", connector, e);
        }
    }

    /**
     * Handle a read.
     *
     * @param key to read
     * @param attachment from the key
     */
    private static void onReadable(final SelectionKey key, final KeyAttachment attachment) {
        // Read interest is dropped before scheduling so the selector stops reporting this channel
        // until read interest is set again.
        key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
        attachment.getReadTask().schedule();
    }

    /**
     * Handle a write.
     *
     * @param key to write
     * @param attachment from the key
     */
    private static void onWritable(final SelectionKey key, final KeyAttachment attachment) {
        LOG.trace("Notifying key is ready: {}", key);
        // Write interest is dropped so the key is not selected again until write interest is set
        // again.
        key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
        attachment.getWriteCallback().notifyReady();
    }

    /**
     * Tries to create an optimised set of {@link SelectionKey}s for a {@link Selector}.
     * <p>
     * This method accesses internal JVM fields in order to apply optimisations. It expects them to be called
     * <i>selectedKeys</i> and <i>publicSelectedKeys</i>. If these assumptions hold true, the fields are overwritten
     * with a {@link ImmediatelyDispatchSelectedKey} which will dispatch to all the
     * {@link SelectionKey#attachment() attachments}.
     * </p>
     *
     * @param selector to apply the optimisation to.
     *
     * @return the {@link ImmediatelyDispatchSelectedKey set} which was applied or {@code null} if the optimisation
     * failed.
     */
    private static ImmediatelyDispatchSelectedKey createOptimisedSet(final Selector selector) {
        try {
            // The class is looked up without initialising it; a SecurityException from any of
            // these steps disables the optimisation instead of failing.
            final ClassLoader systemClassLoader = AccessController.doPrivileged((PrivilegedAction<ClassLoader>)
                ClassLoader::getSystemClassLoader);
            final Class<?> selectorImplClass =
                Class.forName("sun.nio.ch.SelectorImpl", false, systemClassLoader);

            final Field selectedKeysField = selectorImplClass.getDeclaredField("selectedKeys");
            final Field publicSelectedKeysField =
                selectorImplClass.getDeclaredField("publicSelectedKeys");

            // On runtimes that do not open sun.nio.ch this throws InaccessibleObjectException,
            // handled below.
            selectedKeysField.setAccessible(true);
            publicSelectedKeysField.setAccessible(true);

            final ImmediatelyDispatchSelectedKey keySet =
                new ImmediatelyDispatchSelectedKey();

            // Both fields are replaced so keys added internally and the public view reach the same
            // set.
            selectedKeysField.set(selector, keySet);
            publicSelectedKeysField.set(selector, keySet);

            LOG.trace("Applied selector set optimisation to {}", selector);

            return keySet;
        } catch (final ReflectiveOperationException | SecurityException e) {
            LOG.trace("Selector set optimisation could not be applied to {}", selector, e);
        } catch (final RuntimeException e) {
            // Matched by simple name so this compiles and runs where that class does not exist;
            // any other runtime exception is rethrown.
            if ("InaccessibleObjectException".equals(e.getClass().getSimpleName())) {
                LOG.warn("IO_NIO_SELECTOR_SET_OPTIMISATION_FAILED_INACCESSIBLE_OBJECT", selector);
            } else {
                throw e;
            }
        }

        return null;
    }

    /**
     * A set that will immediately notify any added keys.
     * <p>
     * This avoids allocating a set inside every {@link Selector} which has to be looped over on
     * {@link Selector#select()}.
     * </p>
     */
    @NotThreadSafe
    private static final class ImmediatelyDispatchSelectedKey extends AbstractSet<SelectionKey> {

        private int size;

        ImmediatelyDispatchSelectedKey() {
            size = 0;
        }

        @Override
        public boolean add(final SelectionKey key) {
            // Dispatch happens at the moment the selector adds a key, so nothing is stored for
            // later iteration.
            notifyKeySelected(key);
            // Counts keys dispatched since the last zeroSize().
            ++size;
            return true;
        }

        @Override
        public boolean remove(final Object o) {
            // No keys are stored, so removal never finds one.
            return false;
        }

        @Override
        public boolean contains(final Object o) {
            // Always false because no keys are stored, so a key is never reported as already
            // present.
            return false;
        }

        @Override
        public Iterator<SelectionKey> iterator() {
            // Iteration is unsupported; the key-processor must not walk selectedKeys() while this
            // set is installed.
            throw new UnsupportedOperationException();
        }

        /**
         * Set {@link #size()} to zero.
         */
        void zeroSize() {
            size = 0;
        }

        @Override
        public int size() {
            return size;
        }
    }

}
