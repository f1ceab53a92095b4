/*
 * Holds two dispatcher instances that are created when the class is loaded and shared by every
 * user of these fields.
 */
package unnamed;

public abstract class DispatcherHolder {
    public static final PrimaryDispatcher PRIMARY_DISPATCHER = new PrimaryDispatcher(2);
    public static final SecondaryDispatcher SECONDARY_DISPATCHER = new SecondaryDispatcher(1);
}
