/*
 * Ordered handler list for one event id, guarded by locking on the list itself. Adding a handler
 * first removes it, so each handler appears only once and a handler that is added again moves to
 * the end.
 */
package org.galvovo.android.easybrowser.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.galvovo.android.easybrowser.util.EventBus.EventHandler;

public class EventHandlers {
    public List<EventHandler> handlers = new ArrayList<EventHandler>();

    public void addHandler(EventHandler handler) {
        synchronized(handlers) {
            // Duplicates are found by identity, since removeHandler compares with == rather than
            // equals.
            removeHandler(handler);
            this.handlers.add(handler);
        }
    }

    public void removeHandler(EventHandler handler) {
        synchronized(handlers) {
            ListIterator<EventHandler> iter = handlers.listIterator();
            while(iter.hasNext()) {
                if (iter.next() == handler) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Delivery runs while the lock is held, so handlers run one at a time; Java monitors are
     * reentrant, so a handler that calls removeHandler on this thread does not block. A handler
     * that throws is logged and the rest still run.
     */
    public void postEvent(String id, Object... message) {
        synchronized(handlers) {
            // A copy, so a handler may remove itself while the event is delivered.
            for (EventHandler h : new ArrayList<EventHandler>(handlers)) {
                try {
                    h.handlerEvent(id, message);
                } catch (Throwable t) {
                    Log.w("Failed to push event: " + id, t);
                }
            }
        }
    }
}
