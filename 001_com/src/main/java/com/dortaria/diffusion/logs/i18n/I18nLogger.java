package com.dortaria.diffusion.logs.i18n;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.spi.LoggingEventBuilder;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A logger that accepts message keys as well as patterns. A message that is a key (such as
 * {@code "THREADS_UNCAUGHT_EXCEPTION"}) is logged as the key followed by its arguments; other
 * messages are slf4j patterns. Logging is done by the slf4j logger of the same name.
 */
@ThreadSafe
public final class I18nLogger extends LegacyAbstractLogger {

    private static final long serialVersionUID = 6620372004389286426L;

    /**
     * Transient, so it is left out of the serialized form.
     */
    private final transient Logger delegate;

    private I18nLogger(Logger delegate) {
        this.delegate = delegate;
        // The inherited name is what getName reports, so it must equal the delegate's name.
        this.name = delegate.getName();
    }

    /**
     * Get the logger for a class.
     *
     * @param type the class
     * @return the logger
     */
    public static I18nLogger getLogger(Class<?> type) {
        return new I18nLogger(LoggerFactory.getLogger(type));
    }

    /**
     * Log a translation at DEBUG level.
     *
     * @param translation the translation
     */
    public void debug(Translation translation) {
        log(Level.DEBUG, translation, null);
    }

    /**
     * Log a translation at WARN level.
     *
     * @param translation the translation
     */
    public void warn(Translation translation) {
        log(Level.WARN, translation, null);
    }

    /**
     * Log a translation at ERROR level.
     *
     * @param translation the translation
     * @param t the exception to log
     */
    public void error(Translation translation, Throwable t) {
        log(Level.ERROR, translation, t);
    }

    private void log(Level level, Translation translation, Throwable t) {
        // Checking the level first avoids copying the arguments and building the key pattern for
        // disabled levels.
        if (delegate.isEnabledForLevel(level)) {
            handleNormalizedLoggingCall(level, null, translation.getKey(), translation.getArguments(), t);
        }
    }

    /**
     * slf4j uses this class name to find the caller's frame, so location info shows the calling
     * code rather than this logger.
     */
    @Override
    protected String getFullyQualifiedCallerName() {
        return I18nLogger.class.getName();
    }

    /**
     * Every logging call, inherited or translation, ends here. A key with two arguments becomes
     * "KEY: {}, {}"; any other message is passed on as a pattern.
     */
    @Override
    protected void handleNormalizedLoggingCall(
        Level level, Marker marker, String message, Object[] arguments, Throwable t) {

        // Null arguments count as none.
        final int argumentCount = arguments == null ? 0 : arguments.length;
        final String pattern =
            I18nUtils.isKey(message) ? I18nUtils.keyPattern(message, argumentCount) : message;

        final LoggingEventBuilder builder = delegate.atLevel(level);
        if (marker != null) {
            builder.addMarker(marker);
        }
        // Arguments are added in order, filling the placeholders left to right.
        for (int i = 0; i < argumentCount; ++i) {
            builder.addArgument(arguments[i]);
        }
        if (t != null) {
            builder.setCause(t);
        }
        builder.log(pattern);
    }

    @Override
    public boolean isTraceEnabled() {
        return delegate.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return delegate.isWarnEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return delegate.isErrorEnabled();
    }

    /**
     * A message key with its arguments.
     */
    @Immutable
    public static final class Translation {
        private final String key;
        private final Object[] arguments;

        Translation(String key, Object[] arguments) {
            this.key = key;
            // Copies the array and turns null into an empty one, so equals, hashCode and rendering
            // never see null or later changes by the caller.
            this.arguments = arguments == null ? new Object[0] : arguments.clone();
        }

        /**
         * @return the message key
         */
        public String getKey() {
            return key;
        }

        Object[] getArguments() {
            // Returns a copy so callers cannot change an immutable translation.
            return arguments.clone();
        }

        /**
         * @return the key followed by the arguments
         */
        public String getText() {
            return I18nUtils.render(key, arguments);
        }

        @Override
        public String toString() {
            return getText();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Translation
                && key.equals(((Translation) o).key)
                && Arrays.equals(arguments, ((Translation) o).arguments);
        }

        @Override
        public int hashCode() {
            // Combines the same key and arguments that equals compares.
            return key.hashCode() * 31 + Arrays.hashCode(arguments);
        }
    }
}
