/*
 * Builds the pipe component from a config inside an Android trace section named CameraPipe, then
 * wraps it in gq. The section is ended in finally, so it closes even when construction throws.
 */
package unnamed;

import android.os.Trace;

public abstract class CameraPipeFactory {
   public static final kb counter = mc2.b(0);

   public static final gq createCameraPipe(cq config) {
      g30 pipeComponent;
      try {
         Trace.beginSection("CameraPipe");
         uh1 featureHolder = new uh1(config, 12);
         mx1 threadHolder = new mx1(config.b);
         pipeComponent = new g30(featureHolder, threadHolder);
      } finally {
         Trace.endSection();
      }

      return new gq(pipeComponent);
   }
}
