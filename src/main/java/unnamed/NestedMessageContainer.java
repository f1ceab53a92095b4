/*
 * A message type with two int fields, three child messages and a repeated list, sharing one
 * default instance that is registered when the class loads. The message runtime drives it through
 * dynamicMethod, asking by number for the memoized flag, schema info, a new instance, a builder or
 * the default. The child getters never return null: an unset child yields that child type's
 * default instance.
 */
package unnamed;

public final class NestedMessageContainer extends ProtoMessage {
    private static final NestedMessageContainer DEFAULT_INSTANCE = new NestedMessageContainer();
    // These field names are resolved reflectively by the message schema.
    private int zzd;
    private int zze;
    private FirstChildMessage zzf;
    private SecondChildMessage zzg;
    private ThirdChildMessage zzh;
    /**
     * Starts at 2, a value different from both the 0 and the 1 that dynamicMethod stores.
     */
    private byte memoizedIsInitialized = 2;
    /**
     * Begins as the shared empty list rather than null.
     */
    private ProtoList zzi = ProtoArrayList.EMPTY;

    static {
        ProtoMessage.registerDefaultInstance(NestedMessageContainer.class, DEFAULT_INSTANCE);
    }

    public static NestedMessageContainer getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int method, ProtoMessage other) {
        // The switch is keyed on method minus 1. So method 1 returns the flag, 3 the schema info,
        // 4 a new instance, 5 a builder and 6 the default instance. Method 2 and any other number
        // fall to the default branch.
        switch (method - 1) {
            case 0:
                return memoizedIsInitialized;
            case 2:
                Object[] objArr = {"", "", KindVerifier.INSTANCE, "", "", "", "", RepeatedChildMessage.class};
                NestedMessageContainer defaultInstance = DEFAULT_INSTANCE;
                return new RawMessageInfo(defaultInstance, "", objArr);
            case 3:
                return new NestedMessageContainer();
            case 4:
                return new NestedMessageContainerBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                // A null argument stores 0 and any non-null one stores 1. The method returns null
                // either way.
                memoizedIsInitialized = other == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }

    public final FirstChildMessage getFirstChild() {
        FirstChildMessage firstChild = this.zzf;
        return firstChild == null ? FirstChildMessage.getDefaultInstance() : firstChild;
    }

    public final SecondChildMessage getSecondChild() {
        SecondChildMessage secondChild = this.zzg;
        return secondChild == null ? SecondChildMessage.getDefaultInstance() : secondChild;
    }

    public final int getFourLevelsDeepEnumValue() {
        // Stored values 0..3 map to 1..4; anything else falls back to 1.
        int number;
        switch (this.zze) {
            case 0:
                number = 1;
                break;
            case 1:
                number = 2;
                break;
            case 2:
                number = 3;
                break;
            case 3:
                number = 4;
                break;
            default:
                number = 0;
                break;
        }
        // For example, a stored 2 gives 3, while a stored 7 hits the default branch's 0 and is
        // returned as 1.
        return number == 0 ? 1 : number;
    }
}
