/*
 * Keeps one help list built from commands that several owners register and broadcasts the whole
 * list each time it changes. Two maps mirror each other, command to owners and owner to commands.
 * A command stays listed while at least one owner still holds it. Keys are ordered by a Collator
 * for the default locale, so the broadcast list is in locale order. One instance exists per
 * process, and getInstance returns null unless TGXUtils.isOnRealWearDevice is true.
 */
package com.lorlevik.thingx.cordova.plugin.speech;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Contributes voice commands to the RealWear help menu.
 */
final class RealWearHelpUpdater {

    private static final class Holder {
        private static final TGXLogger log = new TGXLogger(RealWearHelpUpdater.class);
    }

    private static RealWearHelpUpdater instance;

    /**
     * Strings that the collator compares as equal share one entry, since the TreeMap orders and
     * matches keys only through it.
     */
    private final Map<String, Set<Object>> voiceCommandsToOwnersMap = new TreeMap<>(
            Collator.getInstance());
    private final Map<Object, Set<String>> ownersToVoiceCommandsMap = new HashMap<>();
    private final Context context;

    private RealWearHelpUpdater(Context context) {
        // Only the application context is kept, so this long-lived singleton does not hold a
        // caller's activity.
        this.context = context.getApplicationContext();
    }

    static RealWearHelpUpdater getInstance(Context context) {
        // Only available on RealWear devices
        if (!TGXUtils.isOnRealWearDevice())
            return null;

        // The check-and-create runs under the class lock, so concurrent first calls build a single
        // instance; the context from the first call is the one kept.
        synchronized (RealWearHelpUpdater.class) {
            if (instance == null)
                instance = new RealWearHelpUpdater(context);
            return instance;
        }
    }

    void addVoiceCommandsToHelp(Object commandOwner, String... commands) {
        // A null varargs array is ignored with no broadcast; owners are told apart by their equals
        // and hashCode as map keys.
        if (commands != null) {
            addOwnerToCommands(commandOwner, commands);
            Set<String> commandsForOwner = ownersToVoiceCommandsMap.get(commandOwner);
            if (commandsForOwner == null)
                ownersToVoiceCommandsMap.put(commandOwner, new HashSet<>(Arrays.asList(commands)));
            else
                commandsForOwner.addAll(Arrays.asList(commands));
            // Every change broadcasts the full list, not just what changed.
            updateVoiceCommandHelp();
        }
    }

    private void addOwnerToCommands(Object commandOwner, String... commands) {
        Set<Object> ownersForCommand;
        for (String command : commands) {
            ownersForCommand = voiceCommandsToOwnersMap.get(command);
            if (ownersForCommand == null) {
                voiceCommandsToOwnersMap.put(command, new HashSet<>(Collections.singleton(
                        commandOwner)));
            } else {
                ownersForCommand.add(commandOwner);
            }
        }
    }

    void clearVoiceCommandsFromHelp(Object commandOwner) {
        // The owner entry is removed first and then the owner is taken out of each command's set,
        // which keeps both maps mirrored. An unknown owner causes no broadcast.
        Set<String> commandsForOwner = ownersToVoiceCommandsMap.remove(commandOwner);
        if (commandsForOwner != null) {
            removeOwnerFromCommands(commandOwner, commandsForOwner);
            updateVoiceCommandHelp();
        }
    }

    private void removeOwnerFromCommands(Object commandOwner, Collection<String> commands) {
        Set<Object> ownersForCommand;
        for (String command : commands) {
            ownersForCommand = voiceCommandsToOwnersMap.get(command);
            // Each command in an owner's set has an entry here, because addOwnerToCommands runs
            // for every command stored under an owner.
            ownersForCommand.remove(commandOwner);
            if (ownersForCommand.isEmpty())
                voiceCommandsToOwnersMap.remove(command);
        }
    }

    void removeVoiceCommandsFromHelp(Object commandOwner, String... commands) {
        if (commands != null) {
            Set<String> commandsForOwner = ownersToVoiceCommandsMap.get(commandOwner);
            if (commandsForOwner != null) {
                // Only the commands this owner actually had are removed from the owner map
                Set<String> removedCommands = new HashSet<>(Arrays.asList(commands));
                // Example: an owner holding {a, b}, called with (b, c), gives removedCommands {b};
                // the owner keeps {a}, and only b loses this owner.
                removedCommands.retainAll(commandsForOwner);
                commandsForOwner.removeAll(removedCommands);
                if (commandsForOwner.isEmpty())
                    ownersToVoiceCommandsMap.remove(commandOwner);
                removeOwnerFromCommands(commandOwner, removedCommands);
            }
            // Broadcasts even when the owner was unknown, unlike clearVoiceCommandsFromHelp.
            updateVoiceCommandHelp();
        }
    }

    void updateVoiceCommandHelp() {
        // The key set is copied into an ArrayList because putStringArrayListExtra takes one; the
        // order follows the collator.
        final ArrayList<String> helpCommands = new ArrayList<>(
                voiceCommandsToOwnersMap.keySet());

        Holder.log.log(Log.DEBUG, "Updating RealWear command help list to %s", helpCommands);
        Intent intent = new Intent("com.realwear.wearhf.intent.action.UPDATE_HELP_COMMANDS");
        intent.putStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS",
                helpCommands);
        intent.putExtra("com.realwear.wearhf.intent.extra.SOURCE_PACKAGE", context.getPackageName());
        context.sendBroadcast(intent);
    }

}
