/*
 * Holds a fragment's links to its host activity, its manager, its parent, its arguments and its
 * view. Its lifecycle callbacks do nothing until a subclass overrides them. The fields have
 * package access so that code in app.core can fill them in as the fragment moves through its
 * lifecycle. The accessors mostly read these fields; getFragmentManager also creates the child
 * manager the first time it is called.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment of an ActivityHost, added and moved through its lifecycle by the host's Product.
 */
public class BaseFragment {
    /**
     * Null while the fragment is unattached. isAdded and startIntent check it, but getResources,
     * getContext users and startActivity assume it is set.
     */
    ActivityHost activity;
    Product fragmentManager;
    Product childFragmentManager;
    BaseFragment parentFragment;
    Bundle arguments;
    Bundle savedState;
    String tag;
    int containerId;
    /**
     * Compared against Product's state constants; isReady requires at least Product.STARTED.
     */
    int state = Product.INITIALIZING;
    /**
     * Only counts together with a non-null activity; see isAdded.
     */
    boolean added;
    boolean removing;
    boolean resumed;
    boolean retainInstance;
    /**
     * Set only by performCreateView from onCreateView's return value, so it stays null when that
     * method returns null.
     */
    View view;
    ViewGroup container;

    public BaseFragment() {
    }

    public final ActivityHost getActivity() {
        return activity;
    }

    public final Context getContext() {
        return activity;
    }

    /**
     * The manager of this fragment's own dialogs and child fragments, whose results come back to
     * this fragment as their parent.
     */
    public final Product getFragmentManager() {
        // Created lazily with this fragment as its parent. It starts at the fragment's state at
        // the moment of the first call; later state changes are not copied by this method.
        if (childFragmentManager == null) {
            childFragmentManager = new Product(activity, this);
            childFragmentManager.state = state;
        }
        return childFragmentManager;
    }

    /** The manager this fragment was added to. */
    public final Product getProduct() {
        return fragmentManager;
    }

    public final BaseFragment getParentFragment() {
        return parentFragment;
    }

    public final String getTag() {
        return tag;
    }

    public final int getId() {
        return containerId;
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public final boolean isAdded() {
        // Both conditions are required: the added flag alone says nothing once the activity is
        // null.
        return activity != null && added;
    }

    public final boolean isResumed() {
        return resumed;
    }

    public final boolean isRemoving() {
        return removing;
    }

    /** Whether the fragment has its view and the activity is running it. */
    public final boolean isReady() {
        // Example: a fragment that is added and at STARTED but whose onCreateView returned null is
        // not ready.
        return isAdded() && view != null && state >= Product.STARTED;
    }

    public final boolean isStateSaved() {
        // A fragment without a manager cannot have had its state saved, so the answer is false.
        return fragmentManager != null && fragmentManager.isStateSaved();
    }

    public final void setRetainInstance(boolean retain) {
        retainInstance = retain;
    }

    public View getView() {
        return view;
    }

    public final Resources getResources() {
        // Throws NullPointerException when no activity is attached; getText and both getString
        // methods inherit this.
        return activity.getResources();
    }

    public final CharSequence getText(int resId) {
        return getResources().getText(resId);
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public void startActivity(Intent intent) {
        // Unlike startIntent, this throws NullPointerException when the fragment is detached.
        activity.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /** Starts the intent from the host activity, if the fragment is still attached. */
    public final void startIntent(Intent intent) {
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    void performCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // BaseDialogFragment overrides this method to build its dialog first and then calls here.
        view = onCreateView(inflater, container, savedInstanceState);
    }

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // By default there is no view, so isReady stays false and a dialog fragment keeps its
        // dialog's own content.
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
