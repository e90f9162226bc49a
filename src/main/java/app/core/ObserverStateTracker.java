/*
 * Tracks a lifecycle state for a weakly held owner and moves registered observers toward it, one
 * event per step. setCurrentState and handleLifecycleEvent set the target state. sync then runs
 * backwardPass for observers above the target and forwardPass for observers below it, and repeats
 * until the eldest and newest entries both match. A state change made from inside an observer
 * callback does not recurse: it sets newEventPending, and the running sync loop starts another
 * round. parentStates is a stack of the states being dispatched, and its top caps the target of
 * any observer added during a callback.
 */
package app.core;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public final class ObserverStateTracker extends Lifecycle {
    /**
     * Held weakly so the tracker does not keep its owner alive; once the reference is cleared,
     * sync and addObserver return without dispatching any events.
     */
    private final WeakReference<BaseConfig> lifecycleOwner;
    private ObserverMap<LifecycleObserver, ObserverEntry> observers = new ObserverMap();
    private State state;
    /**
     * Number of addObserver calls now in progress; while it is nonzero, a nested state change or
     * add must not start its own sync.
     */
    private int addingCount = 0;
    /**
     * True while a sync started by setCurrentState is running.
     */
    private boolean handlingEvent = false;
    /**
     * Set when the state changes during a dispatch or an add; both passes stop at their next
     * check, and sync starts another round.
     */
    private boolean newEventPending = false;
    /**
     * Stack pushed and popped around each dispatch; its top caps the target state of an observer
     * added from inside that callback.
     */
    private ArrayList<State> parentStates = new ArrayList();

    public ObserverStateTracker(BaseConfig owner) {
        this.lifecycleOwner = new WeakReference(owner);
        this.state = State.INITIALIZED;
    }

    public final void handleLifecycleEvent(Event event) {
        this.setCurrentState(getStateAfterEvent(event));
    }

    /**
     * Setting the same state again does nothing. If a sync or an add is already running further up
     * the call stack, only the flag is raised, so the outer loop picks up the new state.
     */
    public final void setCurrentState(State newState) {
        if (this.state != newState) {
            this.state = newState;
            if (this.handlingEvent || this.addingCount != 0) {
                this.newEventPending = true;
            } else {
                this.handlingEvent = true;
                this.sync();
                this.handlingEvent = false;
            }
        }
    }

    /**
     * Only the first and last entries are compared. An empty map counts as synced, which also
     * keeps sync from reading start on an empty map.
     */
    private boolean isSynced() {
        if (this.observers.mSize == 0)
            return true;
        else {
            State eldestState = this.observers.start.getValue().state;
            State newestState = this.observers.end.getValue().state;
            return eldestState == newestState && this.state == newestState;
        }
    }

    /**
     * The target is the lowest of three states, compared in Lifecycle.State declaration order: the
     * tracker state, the state of the entry just before this observer, and the top of
     * parentStates. Example: tracker RESUMED, previous entry STARTED and parent CREATED gives
     * CREATED. This way a new observer never gets ahead of older ones, or of a callback still in
     * progress.
     */
    private State calculateTargetState(LifecycleObserver observer) {
        ObserverMap observerMap = this.observers;
        Map.Entry prevEntry;
        if (observerMap.mHashMap.containsKey(observer))
            prevEntry = ((SafeIterableMap.MapNode)observerMap.mHashMap.get(observer)).previous;
        else
            prevEntry = null;

        State previousState;
        if (prevEntry != null) {
            previousState = ((ObserverEntry) prevEntry.getValue()).state;
        } else {
            previousState = null;
        }

        State parentState;
        if (!this.parentStates.isEmpty())
            parentState = this.parentStates.get(this.parentStates.size() - 1);
        else
            parentState = null;

        State currState = this.state;

        if (previousState != null && previousState.compareTo(currState) < 0)
            currState = previousState;
        if (parentState != null && parentState.compareTo(currState) < 0)
            return parentState;
        else
            return currState;
    }

    @Override
    public final void addObserver(LifecycleObserver observer) {
        State initialState;

        // DESTROYED is the lowest state, so a new entry on a destroyed tracker is never below its
        // target and gets no events. Otherwise the entry starts at INITIALIZED and is stepped up.
        if (this.state == State.DESTROYED)
            initialState = State.DESTROYED;
        else
            initialState = State.INITIALIZED;

        ObserverEntry statusContainer = new ObserverEntry(observer, initialState);
        // A non-null result means the observer was already registered; its existing entry and
        // state are left unchanged.
        if (this.observers.putIfAbsent(observer, statusContainer) != null)
            return;
        BaseConfig lifecycleOwner = this.lifecycleOwner.get();
        // If the owner is gone, the new entry stays registered but receives no events.
        if (lifecycleOwner == null)
            return;

        // Captured before addingCount is incremented: true when this call is nested in another add
        // or in a sync, in which case the outer call does the final sync.
        boolean handlingEvent = this.addingCount != 0 || this.handlingEvent;
        State targetState = this.calculateTargetState(observer);
        this.addingCount++;

        // Bring the new observer up to the target state one event at a time
        while ((statusContainer.state.compareTo(targetState) < 0 &&
                this.observers.mHashMap.containsKey(observer))) {
            // Pushing the pre-event state caps any observer added inside this callback. The target
            // is recomputed after each step because the callback can change the tracker state or
            // earlier entries. The loop also ends once the callback removes this observer.
            this.parentStates.add(statusContainer.state);
            statusContainer.dispatchEvent(lifecycleOwner, getUpEventFor(statusContainer.state));
            this.parentStates.remove(this.parentStates.size() - 1);
            targetState = this.calculateTargetState(observer);
        }

        // Only the outermost call syncs, so state changes made by callbacks during the stepping
        // above reach the other observers.
        if (!handlingEvent) {
            this.sync();
        }
        this.addingCount--;
    }

    @Override
    public final void removeObserver(LifecycleObserver observer) {
        // Passes still iterating notice the removal, because they check that the key is present
        // before each dispatch.
        this.observers.remove(observer);
    }

    @Override
    public final State getCurrentState() {
        return this.state;
    }

    /**
     * Maps each event to the state an observer is in after it: ON_CREATE and ON_STOP both lead to
     * CREATED, and ON_START and ON_PAUSE both lead to STARTED. Any other event, such as ON_ANY,
     * throws.
     */
    static State getStateAfterEvent(Event event) {
        switch(event) {
            case ON_STOP:
            case ON_CREATE:
                return State.CREATED;
            case ON_PAUSE:
            case ON_START:
                return State.STARTED;
            case ON_RESUME:
                return State.RESUMED;
            case ON_DESTROY:
                return State.DESTROYED;
            default:
                throw new IllegalArgumentException("Unexpected event value " + event);
        }
    }

    /**
     * Next event on the way up. RESUMED has no higher state, so it throws; the callers only ask
     * for states below their target.
     */
    private static Event getUpEventFor(State currentState) {
        switch(currentState) {
            case INITIALIZED:
            case DESTROYED:
                return Event.ON_CREATE;
            case CREATED:
                return Event.ON_START;
            case STARTED:
                return Event.ON_RESUME;
            case RESUMED:
                throw new IllegalArgumentException();
            default:
                throw new IllegalArgumentException("Unexpected state value " + currentState);
        }
    }

    /**
     * Steps each entry that is below the tracker state upward, one event at a time. The entry's
     * pre-event state sits on parentStates for the length of the callback. It stops as soon as
     * newEventPending is set, so sync can restart with the new state.
     */
    private void forwardPass(BaseConfig owner) {
        ObserverMap<LifecycleObserver, ObserverEntry> map = this.observers;
        Iterator iterator = map.new DescendingIterator((byte) 0);
        map.mIterators.put(iterator, Boolean.FALSE);

        while (iterator.hasNext() && !this.newEventPending) {
            Map.Entry entry = (Map.Entry) iterator.next();
            ObserverEntry observerEntry = (ObserverEntry) entry.getValue();
            while (observerEntry.state.compareTo(this.state) < 0 && !this.newEventPending) {
                ObserverMap currentObservers = this.observers;
                Object key = entry.getKey();
                // A callback may have removed this observer; stop stepping it instead of
                // dispatching to an unregistered entry.
                if (!currentObservers.mHashMap.containsKey(key)) {
                    break;
                }

                this.parentStates.add(observerEntry.state);
                observerEntry.dispatchEvent(owner, getUpEventFor(observerEntry.state));
                this.parentStates.remove(this.parentStates.size() - 1);
            }
        }
    }

    /**
     * Steps entries that are above the tracker state downward. Unlike forwardPass, it pushes the
     * state the event leads to. So an observer added during ON_PAUSE from RESUMED is capped at
     * STARTED.
     */
    private void backwardPass(BaseConfig owner) {
        ObserverMap map = this.observers;
        SafeIterableMap.AscendingIterator iterator = new SafeIterableMap.AscendingIterator(map.end, map.start);
        map.mIterators.put(iterator, false);

        while (((Iterator) iterator).hasNext() && !this.newEventPending) {
            Map.Entry entry = (Map.Entry) ((Iterator) iterator).next();
            ObserverEntry observerEntry = (ObserverEntry) entry.getValue();
            while (observerEntry.state.compareTo(this.state) > 0 && !this.newEventPending) {
                ObserverMap currentObservers = this.observers;
                Object key = entry.getKey();
                if (!currentObservers.mHashMap.containsKey(key)) {
                    break;
                }

                State pushedState = observerEntry.state;
                Lifecycle.Event upEvent;
                // Picks the event that moves one state down: RESUMED gets ON_PAUSE, STARTED gets
                // ON_STOP and CREATED gets ON_DESTROY. INITIALIZED and DESTROYED have no step down
                // here, so they throw.
                switch (pushedState) {
                    case INITIALIZED:
                        throw new IllegalArgumentException();
                    case CREATED:
                        upEvent = Lifecycle.Event.ON_DESTROY;
                        break;
                    case STARTED:
                        upEvent = Lifecycle.Event.ON_STOP;
                        break;
                    case RESUMED:
                        upEvent = Lifecycle.Event.ON_PAUSE;
                        break;
                    case DESTROYED:
                        throw new IllegalArgumentException();
                    default:
                        throw new IllegalArgumentException("Unexpected state value " + pushedState);
                }

                State parentState = getStateAfterEvent(upEvent);
                this.parentStates.add(parentState);
                observerEntry.dispatchEvent(owner, upEvent);
                this.parentStates.remove(this.parentStates.size() - 1);
            }
        }
    }

    /**
     * Each round clears newEventPending and moves observers that are above the state down first.
     * Then, unless a callback changed the state in the meantime, it moves those below it up.
     * Rounds repeat until both ends match the state.
     */
    private void sync() {
        BaseConfig lifecycleOwner = this.lifecycleOwner.get();
        if (lifecycleOwner == null) {
            return;
        }

        while (!isSynced()) {
            this.newEventPending = false;
            // Only the eldest entry is compared here to decide whether a downward pass is needed.
            if (this.state.compareTo(this.observers.start.getValue().state) < 0) {
               backwardPass(lifecycleOwner);
            }
            Map.Entry newest = this.observers.end;
            if (!this.newEventPending && newest != null && this.state.compareTo(((ObserverEntry)newest.getValue()).state) > 0) {
                forwardPass(lifecycleOwner);
            }
        }
        this.newEventPending = false;
    }

    /**
     * Pairs an adapted observer with the last state it was brought to.
     */
    public static final class ObserverEntry {
        private GenericLifecycleObserver observer;
        State state;

        static {
            Pattern.compile("\\$\\{(.*?)\\}");
        }

        ObserverEntry(LifecycleObserver observer, State initialState) {
            // getCallback turns the registered observer into the GenericLifecycleObserver that
            // receives the dispatched events.
            this.observer = SafeIterableMap.DescendingIterator.getCallback(observer);
            this.state = initialState;
        }

        /**
         * During the callback the stored state is the lower of the old and new states. So a nested
         * calculateTargetState treats a down event as already done and an up event as not yet
         * done. Example: RESUMED getting ON_PAUSE reads STARTED during the call; CREATED getting
         * ON_START still reads CREATED, then becomes STARTED afterward.
         */
        final void dispatchEvent(BaseConfig owner, Event event) {
            State newState = getStateAfterEvent(event);
            State readyState = this.state;
            if (newState != null && newState.compareTo(readyState) < 0)
                readyState = newState;
            this.state = readyState;
            this.observer.onStateChanged(owner, event);
            this.state = newState;
        }

        public ObserverEntry() {
        }
    }
}
