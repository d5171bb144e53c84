/*
 * Keeps a process-wide registry of listeners keyed by event name and, when an event is executed,
 * passes its result object to each listener registered under that name. getInstance creates the
 * single instance and its map on first call, so every caller shares the same registrations.
 */
package com.lorlevik.thingx.cordova.plugin.core;

import com.lorlevik.thingx.cordova.plugin.utils.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java9.util.function.Consumer;

public class TGXEventManager {

    private static TGXEventManager eventManager;

    public static TGXEventManager getInstance() {
        if (eventManager == null) {
            eventManager = new TGXEventManager();
            eventManager.eventListenerMap = new HashMap<>();
        }
        return eventManager;
    }

    private Map<String, List<Consumer<Object>>> eventListenerMap;


    public void registerEvent(String eventName, Consumer<Object> eventListener) {
        // Listeners are only ever appended, never deduplicated or removed, so the same listener
        // registered twice runs twice per event.
        MapUtils.computeIfAbsent(eventListenerMap, eventName, key -> new ArrayList<>()).add(eventListener);
    }

    public void execute(String eventName, Object resultObject) {
        // Listeners run on the calling thread in registration order; returning the same list keeps
        // the entry in place.
        MapUtils.computeIfPresent(eventListenerMap, eventName, (key, eventListener) -> {
            for (Consumer<Object> listener : eventListener) {
                listener.accept(resultObject);
            }
            return eventListener;
        });
    }

}
