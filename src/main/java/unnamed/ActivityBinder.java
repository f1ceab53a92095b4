/*
 * Keeps an activity and a model object together; listener is left null until a caller assigns it.
 */
package unnamed;

import android.app.Activity;

public final class ActivityBinder {
  public final Activity activity;
  public final Object model;
  public Object listener;

  public ActivityBinder(Activity activity, Object eyeSettings, Object model) {
    this.activity = activity;
    this.model = model;
  }

}
