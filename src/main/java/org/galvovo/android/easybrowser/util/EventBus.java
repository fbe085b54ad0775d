/*
 * String-keyed publish/subscribe: each id maps to its own EventHandlers list, and posting an id
 * hands the arguments to that id's handlers in the order they were added.
 */
package org.galvovo.android.easybrowser.util;

import java.util.HashMap;
import java.util.Map;

public class EventBus {
    public static interface EventHandler {
        void handlerEvent(String id, Object... args);
    }

    private Map<String, EventHandlers> handlers = new HashMap<String, EventHandlers>();

    /**
     * Creates the list on first use, so even removing from or posting to an unknown id leaves an
     * empty entry in the map.
     */
    private EventHandlers getHandlers(String id) {
        EventHandlers h = handlers.get(id);
        if (h == null) {
            h = new EventHandlers();
            handlers.put(id, h);
        }
        return h;
    }

    public void addHandler(String id, EventHandler handler) {
        getHandlers(id).addHandler(handler);
    }

    public void removeHandler(String id, EventHandler handler) {
        getHandlers(id).removeHandler(handler);
    }

    public void postEvent(String id, Object... message) {
        getHandlers(id).postEvent(id, message);
    }
}
