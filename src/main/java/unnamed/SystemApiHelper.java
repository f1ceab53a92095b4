/*
 * Wraps three Android platform calls in static methods. One sets a pending-intent background start
 * mode on ActivityOptions and another scopes a JobScheduler to a fixed work namespace. The third
 * sets a display shape on a WindowInsets builder.
 */
package unnamed;

import android.app.ActivityOptions;
import android.app.job.JobScheduler;
import android.view.DisplayShape;
import android.view.WindowInsets;

public abstract class SystemApiHelper {
   public static ActivityOptions withBackgroundStartMode(ActivityOptions options) {
      return options.setPendingIntentBackgroundActivityStartMode(1);
   }

   public static JobScheduler forWorkNamespace(JobScheduler scheduler) {
      return scheduler.forNamespace("androidx.work.systemjobscheduler");
   }

   public static void applyDisplayShape(WindowInsets.Builder builder, DisplayShape displayShape) {
      builder.setDisplayShape(displayShape);
   }
}
