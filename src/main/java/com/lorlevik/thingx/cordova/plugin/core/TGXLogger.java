package com.lorlevik.thingx.cordova.plugin.core;

import android.util.Log;

import java.util.ArrayList;

/**
 * Wrapper class for Android {@link Log} calls that keeps a <code>TAG</code> per logged class.
 * The tag is the class name if it already starts with "TGX", otherwise "TGX_{@code <class name>}"
 * if that fits into the Android tag length limit, otherwise just "TGX" with the class name
 * prepended to each message.
 *
 * @see Log
 */
public final class TGXLogger {

    /**
     * The maximum length of a tag for Android {@link Log} calls.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * Prefix of all tags used by this class.
     */
    private static final String TGX_LOG_TAG_PREFIX = "TGX";
    /**
     * The number of characters in {@link #TGX_LOG_TAG_PREFIX}.
     */
    private static final int TGX_LOG_TAG_PREFIX_LENGTH = TGX_LOG_TAG_PREFIX.length();
    /**
     * Every logger ever constructed stays in this list, so setOverallLogLevel can reset its cached
     * bounds.
     */
    private static final ArrayList<TGXLogger> loggers = new ArrayList<>();
    private static int overallLogLevel;
    /**
     * Separates the class name from the message when the tag does not include the class name.
     */
    private static final String SEPARATOR_STRING = ": ";
    private static final int SEPARATOR_STRING_LENGTH = SEPARATOR_STRING.length();
    private final String simpleClassName;
    private final String tag;
    private final boolean tagIncludesClassName;
    // Cached bounds of the log levels known to be loggable / not loggable for this tag.
    private int minKnownLoggableLevel;

    /**
     * Together these bracket the unknown range. Levels at or below maxKnownNonLoggableLevel are
     * off, levels at or above minKnownLoggableLevel are on, and only levels in between ask
     * Log.isLoggable.
     */
    private int maxKnownNonLoggableLevel;

    public TGXLogger(final Class<?> loggedClass) {
        this(loggedClass.getSimpleName());
    }

    public TGXLogger(final String loggedClassName) {
        simpleClassName = loggedClassName;
        final int simpleClassNameLength = loggedClassName.length();
        // A name over 23 characters falls back to the bare prefix, even if it starts with "TGX".
        if (simpleClassNameLength > MAX_LOG_TAG_LENGTH) {
            tag = TGXLogger.TGX_LOG_TAG_PREFIX;
            tagIncludesClassName = false;
        } else if (loggedClassName.startsWith(TGXLogger.TGX_LOG_TAG_PREFIX)) {
            tag = loggedClassName;
            tagIncludesClassName = true;
        } else if (((TGXLogger.TGX_LOG_TAG_PREFIX_LENGTH + 1) + simpleClassNameLength)
                <= MAX_LOG_TAG_LENGTH) {
            // The prefix and underscore take 4 characters, so names up to 19 characters fit, e.g.
            // "Converters" becomes "TGX_Converters".
            tag = TGXLogger.TGX_LOG_TAG_PREFIX + '_' + loggedClassName;
            tagIncludesClassName = true;
        } else {
            tag = TGXLogger.TGX_LOG_TAG_PREFIX;
            tagIncludesClassName = false;
        }
        // Levels are initialised under the same lock that setOverallLogLevel holds while walking
        // the list.
        synchronized (TGXLogger.class) {
            resetLevels();
            loggers.add(this);
        }
    }

    private void resetLevels() {
        minKnownLoggableLevel = TGXLogger.overallLogLevel;
        // Integer.MIN_VALUE means no level is yet known to be non-loggable.
        maxKnownNonLoggableLevel = Integer.MIN_VALUE;
    }

    /**
     * The level applied to all {@link TGXLogger}s: messages at or above this level are logged
     * without asking {@link Log#isLoggable(String, int)}.
     */
    public static int getOverallLogLevel() {
        return TGXLogger.overallLogLevel;
    }

    public static void setOverallLogLevel(final int newLevel) {
        // Resetting discards cached answers, so every logger asks Log.isLoggable again for levels
        // below the new overall level.
        TGXLogger.overallLogLevel = newLevel;
        synchronized (TGXLogger.class) {
            for (final TGXLogger logger : loggers) {
                logger.resetLevels();
            }
        }
    }

    /**
     * Determines if an Android log call with the given <code>logLevel</code> parameter would be
     * executed, caching the results of {@link Log#isLoggable(String, int)}.
     *
     * @param logLevel The value to test for loggability
     * @return <code>true</code> if an Android log call with <code>TAG</code> and the given
     * <code>logLevel</code> parameter would be executed; <code>false</code> otherwise.
     */
    public boolean isLoggable(final int logLevel) {
        final boolean result;
        if (logLevel <= maxKnownNonLoggableLevel) {
            result = false;
        } else if (logLevel >= minKnownLoggableLevel) {
            result = true;
        } else {
            // Each answer narrows the unknown range, so later calls at that level skip
            // Log.isLoggable until the next reset.
            result = Log.isLoggable(tag, logLevel);
            if (result) {
                if (logLevel < minKnownLoggableLevel) {
                    minKnownLoggableLevel = logLevel;
                }
            } else if (logLevel > maxKnownNonLoggableLevel) {
                maxKnownNonLoggableLevel = logLevel;
            }
        }
        return result;
    }

    public void log(final int logLevel, final String messageFormat, final Object... args) {
        log(logLevel, null, messageFormat, args);
    }

    /**
     * The message is formatted only when the level is loggable. A non-null exception appends its
     * stack trace after a newline.
     */
    public void log(final int logLevel, final Throwable exception, final String messageFormat,
                    final Object... args) {
        if (isLoggable(logLevel)) {
            String message = String.format(messageFormat, args);
            if (exception != null) {
                message += '\n' + Log.getStackTraceString(exception);
            }
            Log.println(logLevel, tag, getFormattedMessage(message));
        }
    }

    public void e(final String message) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, getFormattedMessage(message));
        }
    }

    public void e(final String message, final Throwable exception) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, getFormattedMessage(message), exception);
        }
    }

    public void d(final String message) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, getFormattedMessage(message));
        }
    }

    public void d(final String message, final Throwable exception) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, getFormattedMessage(message), exception);
        }
    }

    public void v(final String message) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, getFormattedMessage(message));
        }
    }

    public void v(final String message, final Throwable exception) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, getFormattedMessage(message), exception);
        }
    }

    public void i(final String message) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, getFormattedMessage(message));
        }
    }

    public void i(final String message, final Throwable exception) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, getFormattedMessage(message), exception);
        }
    }

    public void w(final String message) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, getFormattedMessage(message));
        }
    }

    public void w(final String message, final Throwable exception) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, getFormattedMessage(message), exception);
        }
    }

    /**
     * When the tag lacks the class name, the name is prefixed to the message, e.g.
     * "SomeLongClassName: text". The capacity counts 4 for a null message, which is appended as
     * "null".
     */
    private String getFormattedMessage(final String message) {
        return tagIncludesClassName ? message
                : new StringBuilder(SEPARATOR_STRING_LENGTH + simpleClassName.length()
                + ((message == null) ? 4 : message.length())).append(simpleClassName).
                append(SEPARATOR_STRING).append(message).toString();
    }

}
