/*
 * Keeps the fragments added to one ActivityHost, or to one parent fragment's children, and steps
 * each of them through five ordered states from INITIALIZING to RESUMED. Committed transactions
 * wait in a queue that a main-looper post drains as a batch, so they take effect after the
 * committing code returns unless executePending is called first. addFragment, removeFragment and
 * dispatch all end in moveToState, which moves a fragment one state at a time and calls the
 * matching callbacks. Each fragment's child manager follows it: children move up after their
 * parent and move down before it.
 */
package app.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The fragment manager of an ActivityHost: keeps the added fragments, runs committed transactions
 * on the main thread and moves every fragment along with the activity's lifecycle.
 */
public class Product {
    /**
     * The states must stay consecutive, because moveToState steps f.state by one and chooses each
     * callback from the state it is leaving.
     */
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    final ActivityHost activity;
    /** The fragment whose child fragments this manager holds; null for the activity's own. */
    final BaseFragment parent;
    final ArrayList<BaseFragment> added = new ArrayList<>();
    private final ArrayList<Transaction> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The state a newly added fragment is brought up to; dispatch sets it.
     */
    int state = INITIALIZING;
    boolean stateSaved;
    boolean destroyed;

    Product(ActivityHost activity, BaseFragment parent) {
        this.activity = activity;
        this.parent = parent;
    }

    public BaseFragment findFragmentByTag(String tag) {
        // Searches from the newest fragment, so when tags repeat the last one added wins; a null
        // tag matches nothing.
        for (int i = added.size() - 1; i >= 0; i--) {
            BaseFragment f = added.get(i);
            if (tag != null && tag.equals(f.tag)) {
                return f;
            }
        }
        return null;
    }

    public BaseFragment findFragmentById(int id) {
        for (int i = added.size() - 1; i >= 0; i--) {
            if (added.get(i).containerId == id) {
                return added.get(i);
            }
        }
        return null;
    }

    public Transaction beginTransaction() {
        return new Transaction(this);
    }

    public boolean isStateSaved() {
        return stateSaved;
    }

    void enqueue(Transaction transaction, boolean allowStateLoss) {
        // This is checked before destroyed, so a commit after the state is saved throws even on a
        // destroyed manager.
        if (stateSaved && !allowStateLoss) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
        if (destroyed) {
            return;
        }
        pending.add(transaction);
        // Only the commit that makes the queue non-empty posts a drain; later commits wait in the
        // queue until that drain runs.
        if (pending.size() == 1) {
            handler.post(this::executePending);
        }
    }

    /** Runs the committed transactions now; returns whether there were any. */
    public boolean executePending() {
        if (pending.isEmpty()) {
            return false;
        }
        // Runs a snapshot, so a transaction that commits again during run lands in the emptied
        // queue, which posts a fresh drain.
        ArrayList<Transaction> run = new ArrayList<>(pending);
        pending.clear();
        for (Transaction t : run) {
            t.run();
        }
        return true;
    }

    void addFragment(BaseFragment f, int containerId, String tag) {
        if (f.added) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        f.containerId = containerId;
        if (tag != null) {
            f.tag = tag;
        }
        f.added = true;
        f.removing = false;
        f.fragmentManager = this;
        f.parentFragment = parent;
        added.add(f);
        // For example, a fragment added while the manager is RESUMED goes through four steps at
        // once, from onAttach to onResume.
        moveToState(f, state);
    }

    void removeFragment(BaseFragment f) {
        if (!added.remove(f)) {
            return;
        }
        // During the teardown callbacks, removing is true while added is still true; added becomes
        // false only once the fragment is back at INITIALIZING.
        f.removing = true;
        moveToState(f, INITIALIZING);
        f.added = false;
    }

    void dispatch(int newState) {
        state = newState;
        // Iterates over a copy, so callbacks that add or remove fragments do not disturb the loop.
        for (BaseFragment f : new ArrayList<>(added)) {
            moveToState(f, newState);
        }
    }

    private void moveToState(BaseFragment f, int target) {
        Bundle saved = f.savedState;
        while (f.state < target) {
            switch (f.state) {
                case INITIALIZING:
                    f.activity = activity;
                    f.onAttach(activity);
                    f.onCreate(saved);
                    break;
                case CREATED:
                    // A containerId of 0 means no container: the view is still created and
                    // onViewCreated still runs, but the view is attached nowhere.
                    ViewGroup container = f.containerId != 0 ? (ViewGroup) activity.findViewById(f.containerId) : null;
                    f.container = container;
                    f.performCreateView(activity.getLayoutInflater(), container, saved);
                    if (f.view != null) {
                        if (container != null) {
                            container.addView(f.view);
                        }
                        f.onViewCreated(f.view, saved);
                    }
                    f.onActivityCreated(saved);
                    break;
                case ACTIVITY_CREATED:
                    f.onStart();
                    break;
                case STARTED:
                    f.resumed = true;
                    f.onResume();
                    break;
            }
            // The child manager is moved only after this fragment has reached its new state.
            f.state++;
            if (f.childFragmentManager != null) {
                f.childFragmentManager.dispatch(f.state);
            }
        }
        while (f.state > target) {
            // Going down, the children are taken to the lower state before this fragment's own
            // callback runs.
            if (f.childFragmentManager != null) {
                f.childFragmentManager.dispatch(f.state - 1);
            }
            switch (f.state) {
                case RESUMED:
                    f.resumed = false;
                    f.onPause();
                    break;
                case STARTED:
                    f.onStop();
                    break;
                case ACTIVITY_CREATED:
                    f.onDestroyView();
                    if (f.view != null && f.container != null) {
                        f.container.removeView(f.view);
                    }
                    f.view = null;
                    f.container = null;
                    break;
                case CREATED:
                    f.onDestroy();
                    f.onDetach();
                    f.activity = null;
                    break;
            }
            f.state--;
        }
    }
}
