package unnamed;

import android.app.Activity;

public final class ActivityBinder {
  public final Activity activity;
  public final ConsumerValue model;
  public BinderListener listener;

  public ActivityBinder(Activity activity, EyeSettings eyeSettings, ConsumerValue model) {
    this.activity = activity;
    this.model = model;
  }

}
