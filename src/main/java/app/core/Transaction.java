package app.core;

import java.util.ArrayList;

/**
 * A set of fragment operations of one Product, applied together once committed.
 */
public class Transaction {
    private final Product manager;
    private final ArrayList<Runnable> ops = new ArrayList<>();

    Transaction(Product manager) {
        this.manager = manager;
    }

    public Transaction add(int containerId, BaseFragment fragment, String tag) {
        ops.add(() -> manager.addFragment(fragment, containerId, tag));
        return this;
    }

    public Transaction add(BaseFragment fragment, String tag) {
        return add(0, fragment, tag);
    }

    /** Removes the fragments held in the container, then adds this one there. */
    public Transaction replace(int containerId, BaseFragment fragment, String tag) {
        ops.add(() -> {
            for (BaseFragment f : new ArrayList<>(manager.added)) {
                if (f.containerId == containerId && f != fragment) {
                    manager.removeFragment(f);
                }
            }
            if (!fragment.added) {
                manager.addFragment(fragment, containerId, tag);
            }
        });
        return this;
    }

    /** Replaces the fragment of the same class that has no container (a view-less fragment). */
    public Transaction replace(BaseFragment fragment) {
        ops.add(() -> {
            for (BaseFragment f : new ArrayList<>(manager.added)) {
                if (f.containerId == 0 && f.getClass() == fragment.getClass() && f != fragment) {
                    manager.removeFragment(f);
                }
            }
            if (!fragment.added) {
                manager.addFragment(fragment, 0, null);
            }
        });
        return this;
    }

    public Transaction remove(BaseFragment fragment) {
        ops.add(() -> manager.removeFragment(fragment));
        return this;
    }

    /** Returns the back stack id: -1, as transactions are not put on a back stack. */
    public int commit() {
        manager.enqueue(this, false);
        return -1;
    }

    public int commitAllowingStateLoss() {
        manager.enqueue(this, true);
        return -1;
    }

    void run() {
        for (Runnable op : ops) {
            op.run();
        }
    }
}
