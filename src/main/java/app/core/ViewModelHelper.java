package app.core;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.ViewModel;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Hands out view models per activity: the same model survives a recreation of its activity
 * (same class, same task) and is cleared when that activity finishes for good.
 */
public final class ViewModelHelper {

	/** Live models, keyed by owner key and model class name. */
	private static final Map<String, ViewModel> models = new HashMap<String, ViewModel>();
	private static boolean watching;

	private final Activity activity;

	private ViewModelHelper(Activity activity) {
		this.activity = activity;
	}

	public static ViewModelHelper ofActivity(Activity activity) {
		watch(activity.getApplication());
		return new ViewModelHelper(activity);
	}

	private static String ownerKey(Activity activity) {
		return activity.getClass().getName() + "#" + activity.getTaskId() + "/";
	}

	/** Returns the model of the given class for this activity, creating it on first use. */
	public <T extends ViewModel> T get(Class<T> modelClass) {
		String key = ownerKey(activity) + modelClass.getName();
		synchronized (models) {
			ViewModel model = models.get(key);
			if (model == null) {
				model = create(modelClass);
				models.put(key, model);
			}
			return modelClass.cast(model);
		}
	}

	private <T extends ViewModel> T create(Class<T> modelClass) {
		try {
			if (AndroidViewModel.class.isAssignableFrom(modelClass)) {
				return modelClass.getConstructor(Application.class).newInstance(activity.getApplication());
			}
			return modelClass.getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot create an instance of " + modelClass, e);
		}
	}

	private static synchronized void watch(Application app) {
		if (watching || app == null) {
			return;
		}
		watching = true;
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityDestroyed(Activity activity) {
				if (!activity.isFinishing()) {
					return; // recreated: the models stay
				}
				String prefix = ownerKey(activity);
				synchronized (models) {
					for (Iterator<Map.Entry<String, ViewModel>> it = models.entrySet().iterator(); it.hasNext(); ) {
						Map.Entry<String, ViewModel> entry = it.next();
						if (entry.getKey().startsWith(prefix)) {
							it.remove();
							entry.getValue().clear();
						}
					}
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}
}
