/*
 * Declares a yes-or-no check of a condition string within a context.
 */
package app.core;

import android.content.Context;

public interface ConditionChecker {
	boolean check(Context context, String condition);
}
