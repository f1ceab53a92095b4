/*
 * Declares seven distinct instances of a class with no state or behaviour, so the constants differ
 * from one another only by reference identity.
 */
package unnamed;

public final class SentinelInstances {
   public static final SentinelInstances INSTANCE_A = new SentinelInstances();
   public static final SentinelInstances INSTANCE_B = new SentinelInstances();
   public static final SentinelInstances INSTANCE_C = new SentinelInstances();
   public static final SentinelInstances INSTANCE_D = new SentinelInstances();
   public static final SentinelInstances INSTANCE_E = new SentinelInstances();
   public static final SentinelInstances INSTANCE_F = new SentinelInstances();
   public static final SentinelInstances INSTANCE_G = new SentinelInstances();
}
