/*
 * Keeps one static Listener, starting as a do-nothing EmptyListener, and fire() forwards to its
 * onEvent.
 */
package app.core;

public final class ListenerHolder {
    private static Listener listener = new EmptyListener();

    public static void fire() {
        listener.onEvent();
    }

    static final class EmptyListener implements Listener {
        private EmptyListener() {
        }

        @Override
        public final void onEvent() {
        }
    }

    public interface Listener {
        void onEvent();
    }
}
