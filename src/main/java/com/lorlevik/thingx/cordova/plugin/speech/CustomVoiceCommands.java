package com.lorlevik.thingx.cordova.plugin.speech;

import com.lorlevik.thingx.cordova.plugin.utils.MapUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import java9.util.function.UnaryOperator;

/**
 * Holds custom voice commands along with their canonicalized forms and provides
 * some methods for working with them.
 */
final class CustomVoiceCommands {
    /**
     * Map: key = original string, value = canonicalized string.
     * <p>
     * Contains all custom commands that this class knows about; they remain here
     * until they are explicitly {@link #remove removed}. Can only be modified through
     * {@link #add}, {@link #addAll}, {@link #remove}, {@link #removeAll}, and
     * {@link #clear} methods.
     * <p>
     * Never contains {@code null}s or empty strings, neither as keys nor as values.
     */
    private final Map<String, String> originalToCanonicalizedCommandMap = new HashMap<>(16, 0.6f);

    /**
     * Map: key = canonicalized string, value = set of original strings.
     * <p>
     * Differs from {@link #originalToCanonicalizedCommandMap} by having one more
     * level of nesting. Sets of original strings are needed because two or more
     * different original strings may correspond to a single canonicalized string.
     * <p>
     * Never contains {@code null}s or empty strings, neither as keys nor as values.
     */
    private final Map<String, Set<String>> canonicalizedToOriginalCommandsMap = new HashMap<>(16, 0.6f);

    /** The string canonicalization function (or the identity function). */
    private final UnaryOperator<String> canonicalizer;

    /**
     * Constructs an instance.
     *
     * @param canonicalizer the string canonicalization function, or {@code null} (no canonicalization)
     */
    CustomVoiceCommands(UnaryOperator<String> canonicalizer) {
        // A null canonicalizer becomes the identity, so each canonicalized string then equals its
        // original.
        this.canonicalizer = canonicalizer != null ? canonicalizer : (string -> string);
    }

    /**
     * Adds all strings from the specified {@code Collection} to the internal {@link Map map}
     * of custom commands. Skips already added strings. Returns {@code true} if any of the
     * given strings were added.
     *
     * @param commands the collection of strings to add as custom voice commands
     * @return {@code true} if at least one string was added; {@code false} otherwise
     * @see #add
     */
    boolean addAll(Collection<String> commands) {
        boolean added = false;
        for (String command : commands) {
            // Uses |= rather than || so that add() runs for every command, not only until the
            // first success.
            added |= add(command) != null;
        }
        return added;
    }

    /**
     * Adds the given string to the internal {@code Map} of custom commands and returns
     * its canonicalized form.
     * <p>
     * Returns {@code null} if the string hasn't been added because it was already there,
     * because it was {@code null} or an empty string, or because its canonicalized form
     * is empty.
     * <p>
     * After this string is added (if it wasn't already added before) it will start being
     * recognized as a custom command; when it's no longer needed, it should be
     * explicitly {@link #remove removed}.
     * <p>
     * If you just need a canonicalized form of a string then you should use the canonicalizer
     * function passed to the {@link #CustomVoiceCommands(UnaryOperator) constructor}.
     *
     * @param command the string to add as a custom voice command
     * @return the canonicalized form of the given string, or {@code null} if it wasn't added
     * @see #canonicalizer
     */
    String add(String command) {
        if (command == null || command.isEmpty()) return null;

        // Compared after computeIfAbsent because it also returns the stored value for an already
        // added string; only a size change shows that a new entry was inserted.
        int size = originalToCanonicalizedCommandMap.size();

        String canonicalCommand = MapUtils.computeIfAbsent(originalToCanonicalizedCommandMap, command,
                str -> {
                    // The canonicalizer must return non-null. An empty result is turned into null
                    // so that nothing is stored.
                    String canonicalized = canonicalizer.apply(str);
                    return canonicalized.isEmpty() ? null : canonicalized;
                });

        if (originalToCanonicalizedCommandMap.size() == size) {
            // the string was previously added (or its canonicalized form is empty),
            // so the second Map doesn't need to be modified either
            return null;
        }

        MapUtils.compute(canonicalizedToOriginalCommandsMap, canonicalCommand,
                (canonicalizedCmd, originalCommands) -> {
                    // The first original for a canonicalized string is stored as an immutable
                    // singleton set.
                    if (originalCommands == null) {
                        return Collections.singleton(command);
                    }

                    // A second original upgrades the set to a LinkedHashSet, which keeps insertion
                    // order. For example, if "Turn On" and then "turn on" both canonicalize to
                    // "turn on", the set becomes ["Turn On", "turn on"] and getOriginalCommand
                    // returns "Turn On".
                    if (!(originalCommands instanceof LinkedHashSet)) {
                        if (originalCommands.contains(command)) {
                            return originalCommands;
                        }
                        // the singleton set is immutable, so copy it into a mutable one
                        originalCommands = new LinkedHashSet<>(originalCommands);
                    }

                    originalCommands.add(command);
                    return originalCommands;
                });

        return canonicalCommand;
    }

    /**
     * Removes all strings of the given {@code Collection} from the internal
     * {@link Map map} of custom commands. Skips strings that aren't even
     * {@link #add added} first.
     * <p>
     * Returns {@code true} if any of the given strings were removed.
     *
     * @param commands the collection of original strings to remove
     * @return {@code true} if at least one string was removed; {@code false} otherwise
     * @see #remove
     */
    boolean removeAll(Collection<String> commands) {
        boolean removed = false;
        for (String command : commands) {
            removed |= remove(command) != null;
        }
        return removed;
    }

    /**
     * Removes the given string from the internal {@code Map} of custom commands.
     * Returns the canonicalized form of the string, or {@code null} if it wasn't
     * even added as a custom command in the first place.
     *
     * @param command the string to remove
     * @return the canonicalized form of the string, or {@code null} if it wasn't added
     */
    String remove(String command) {
        // A null or never added command finds no entry here, so the second map is left untouched
        // and null is returned.
        String canonicalCommand = originalToCanonicalizedCommandMap.remove(command);

        if (canonicalCommand == null) {
            return null;
        }

        MapUtils.computeIfPresent(canonicalizedToOriginalCommandsMap, canonicalCommand,
                (canonicalizedCmd, originalCommands) -> {
                    // Sets with more than one element were always built as LinkedHashSets, so they
                    // can be changed in place.
                    if (originalCommands.size() > 1) {
                        originalCommands.remove(command);
                    } else if (originalCommands.contains(command)) {
                        originalCommands = Collections.emptySet();
                    }
                    // Returning null drops the key, so no empty set stays behind. isEmpty()
                    // checking only this map relies on this.
                    return originalCommands.isEmpty() ? null : originalCommands;
                });

        return canonicalCommand;
    }

    /**
     * Removes all commands from the internal {@link Map maps} of commands.
     *
     * @see #originalToCanonicalizedCommandMap
     * @see #canonicalizedToOriginalCommandsMap
     */
    void clear() {
        originalToCanonicalizedCommandMap.clear();
        canonicalizedToOriginalCommandsMap.clear();
    }

    /**
     * Returns one of the {@link #add added} strings that once were canonicalized to
     * the same string that was given.
     *
     * @param canonicalizedCommand the canonicalized form of a previously added string
     * @return one of the original strings corresponding to the given canonicalized string
     */
    String getOriginalCommand(String canonicalizedCommand) {
        Collection<String> commands = canonicalizedToOriginalCommandsMap.get(canonicalizedCommand);
        // Returns the earliest added original still present, or null for an unknown canonicalized
        // string.
        return commands != null && !commands.isEmpty() ? commands.iterator().next() : null;
    }

    /**
     * Indicates whether or not any custom command has been added via {@link #addAll(Collection)}
     * or {@link #add(String)}.
     *
     * @return {@code true} if both internal maps are empty; {@code false} if at least one is not empty
     */
    boolean isEmpty() {
        // only need to check one of them: they're empty or non-empty at the same time
        return canonicalizedToOriginalCommandsMap.isEmpty();
    }

    /**
     * Returns a live view of the internal set of canonicalized strings.
     *
     * @return the live view of the internal set of canonicalized strings.
     */
    Set<String> getCanonicalizedCommands() {
        // Callers must not remove through this view, because that would change only this map and
        // leave originalToCanonicalizedCommandMap out of step.
        return canonicalizedToOriginalCommandsMap.keySet();
    }
}
