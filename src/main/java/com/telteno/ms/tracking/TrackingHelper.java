/*
 * Process-wide hub for tracking events. The lazily built singleton holds a list of trackers: a
 * DataPipelineTracker when the analytics URL string is non-empty, then the LocalTracker. onEvent
 * stores an install referrer in its own preference store, then hands every event with its
 * arguments unchanged to each tracker in list order. It also pushes the TRACKING_ALLOWED setting
 * to all trackers through setDebug, once at construction and again on each change.
 */
package com.telteno.ms.tracking;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.local.LocalTracker;

import java.util.LinkedList;

import app.core.Keyed;
import app.core.Listener;
import app.core.PrefStore;

public class TrackingHelper implements ITrackingHelper, Listener, TrackingServices {

	public interface ITrackableView {
		
	}

    private static TrackingHelper instance = null;

    /**
     * Event codes passed as the first onEvent argument. The values are neither contiguous nor
     * ordered; they only have to differ, since trackers switch on them and a duplicate case label
     * would not compile. Each code's argument positions are a contract between the caller and the
     * trackers.
     */
    public static final int ON_SHOW = 0;
	public static final int ON_HIDE = 1;
	public static final int ON_STANDBY = 6;
	public static final int ON_BROWSER_OPENED = 10;
	public static final int ON_BROWSER_BLOCK_PAGE_SHOWN = 11;
	public static final int ON_LICENSE_UPDATED = 22;
	public static final int ON_APP_PROCESS_CREATED = 25;
	public static final int AFTER_INSTALL_REFERRER_RECEIVED = 26;
	public static final int ON_REGISTRATION_COMPLETED = 31;
	public static final int ON_BROWSER_BLOCK_TOAST_SHOWN = 40;
	public static final int ON_PUSH_NOTIFICATION_RECEIVED = 41;
	public static final int ON_PUSH_NOTIFICATION_BACK_KEY_PRESSED = 42;
	public static final int ON_PUSH_NOTIFICATION_ACTION_BUTTON_TAPPED = 43;
	public static final int ON_PUSH_NOTIFICATION_TAPPED = 44;
	public static final int ON_PUSH_SERVICE_NOTIFICATION_RECEIVED = 45;
	public static final int ON_FCM_REGISTRATION_COMPLETED = 65;
	public static final int ON_PUSH_SERVICE_REGISTRATION_FAILED = 66;
	public static final int ON_COSMOS_PUSH_MSG_RECEIVED = 51;
	public static final int ON_COSMOS_SET_DIGIPARENTING = 52;
	public static final int ON_SAFE_DIGI_PARENTING_SWITCH_INIT = 48;
	public static final int ON_SAFE_DIGI_PARENTING_SWITCH_FINISHED = 49;
	public static final int ON_USER_SEEN_TIME_LIMIT_POPUP = 50;
    public static final int ON_USER_CLICK_ACCEPT_FOR_CHILD_USER = 47;
    public static final int ON_USER_CLICK_ACCEPT_FOR_ADULT_USER = 53;
    public static final int ON_FAMILY_RULES_NOT_SUPPORTED = 54;
	public static final int ON_PUSH_NOTIFICATION_CLOSE_BUTTON_TAPPED = 55;
	public static final int ON_LICENSE_TERMS_SHOWN = 56;
	public static final int ON_LICENSE_TERMS_OK_TAPPED = 57;
	public static final int ON_LICENSE_TERMS_SKIP_TAPPED = 58;
	public static final int ON_LICENSE_TERMS_LINK_TAPPED = 59;
	public static final int ON_PRIVACY_TERMS_LINK_TAPPED = 60;
	public static final int ON_LOG = 61;
	public static final int ON_WRONG_PACKAGE_NAME = 63;
	public static final int ON_WRONG_INSTALLER_NAME = 64;
	public static final int ON_APP_SIGNED_BY_WRONG_CERTIFICATE = 62;
	public static final int ON_FILE_SCAN_FAILED = 67;
	public static final int ON_COSMOS_SETTINGS_REQUEST = 68;
	public static final int ON_SCFC_CREDENTIALS_RECEIVED_FROM_MSP = 69;
	public static final int ON_PARENTAL_CONTROL_STATUS_CHECK = 70;

	public enum TrackingSettingsKey implements Keyed {
        /**
         * The only key in the settings store; it holds the last non-null install referrer.
         */
        REFERRER(0);

        TrackingSettingsKey(int key) {
            this.key = key;
        }

        private final int key;

        @Override
        public int getKey() {
            return key;
        }
    }

	/**
	 * Preference store for TrackingSettingsKey values, opened under a fixed store name.
	 */
	public final PrefStore<TrackingSettingsKey> settings;

    /** Tracker which is always registered */
	public final LocalTracker localTracker;

	/**
	 * Fan-out targets, kept in the order they were added. DataPipelineTracker, when present, gets
	 * each event before localTracker.
	 */
	private LinkedList<ITrackingHelper> trackers = new LinkedList<ITrackingHelper>();

	@Override
	public final void onSettingChanged(Object key) {
		// updateTrackingAllowed ignores every key except TRACKING_ALLOWED.
		updateTrackingAllowed((ApplicationSettings.Key) key);
	}

	private TrackingHelper() {
		Context context = MobileSecurityApplication.getAppContext();
		settings = new PrefStore<TrackingSettingsKey>(context, "c49bdde5-dfef-46fe-acfb-d07f81af4a46");

		// Add upstream analytics only if url is set
		if ("https://upstream.analytics.example".isEmpty() == false) {
            // Added before localTracker, so it comes first in trackers.
            trackers.add(new DataPipelineTracker(context));
        }

		localTracker = new LocalTracker(context);
		trackers.add(localTracker);

        // Applies the current TRACKING_ALLOWED value before listening for later changes.
        updateTrackingAllowed(ApplicationSettings.Key.TRACKING_ALLOWED);
		ApplicationSettings.getInstance().addListener(this);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. The constructor, which
	 * creates and registers the trackers, runs under the class lock.
	 */
	public synchronized static ITrackingHelper getInstance() {
		if (instance == null) {
			instance = new TrackingHelper();
		}
		return instance;
	}

	private void updateTrackingAllowed(ApplicationSettings.Key key) {
		if (key == ApplicationSettings.Key.TRACKING_ALLOWED) {
			for (ITrackingHelper tracker : trackers) {
				// In DataPipelineTracker this value turns UpstreamTracker sending on or off
				// through setEnabled.
				tracker.setDebug(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED).booleanValue());
			}
		}
	}

	@Override
	public final void setDebug(boolean debug) {
		// Has no effect here; each tracker receives the setting in updateTrackingAllowed().
	}

	@Override
    public final void onEvent(final int source, final Object... args) {
		// The referrer is saved before the fan-out, and a null referrer leaves the stored value
		// unchanged. Example: an intent with referrer "abc" stores "abc", and then
		// DataPipelineTracker sends "abc" in an install payload.
		if (source == AFTER_INSTALL_REFERRER_RECEIVED) {
			Intent intent = (Intent) args[0];
			String referrer = intent.getStringExtra("referrer");
			if (referrer != null) {
				settings.putValue(TrackingSettingsKey.REFERRER, referrer);
			}
		}

		for (ITrackingHelper tracker : trackers) {
            tracker.onEvent(source, args);
		}
	}

	/**
	 * Uses the same non-empty test as the constructor, so it returns true exactly when
	 * DataPipelineTracker was added.
	 */
	public static boolean isServiceUrlSet() {
		return "https://upstream.analytics.example".isEmpty() == false;
	}
}
