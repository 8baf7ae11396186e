/*
 * Hands events from any sender to one listener kept in a process-wide singleton; a later
 * setListener replaces the earlier listener, and with none set sendEvent drops the event.
 */
package com.norvomex.f;

public class EventManager {

    private static final EventManager INSTANCE = new EventManager();
    private Listener listener;

    public static EventManager getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void sendEvent(int event, Object data) {
        if (listener != null) {
            listener.onEvent(event, data);
        }
    }

    public interface Listener {
        void onEvent(int event, Object data);
    }
}
