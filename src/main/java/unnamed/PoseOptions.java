/*
 * Protobuf message for pose settings: base options, detector and landmarks-detector sub-options,
 * and a minimum tracking confidence. Each setter stores its value and raises a presence bit in
 * bitField0_. Builders, new instances, field metadata and the shared parser all come from the
 * default instance built in the static block. That block also declares the message as an extension
 * of NodeOptionsMessage.
 */
package unnamed;

public final class PoseOptions extends MediapipeProtoMessage {
  public static final int BASE_OPTIONS_FIELD_NUMBER = 1;
  /**
   * Presence bits: 1 is base options, 2 is pose detector, 4 is landmarks detector and 8 is min
   * tracking confidence; setting all four gives 15.
   */
  private int bitField0_;
  private CoreBaseOptions baseOptions_;
  public static final int POSE_DETECTOR_GRAPH_OPTIONS_FIELD_NUMBER = 2;
  private PoseDetectorOptions poseDetectorGraphOptions_;
  public static final int POSE_LANDMARKS_DETECTOR_GRAPH_OPTIONS_FIELD_NUMBER = 3;
  private PoseLandmarksDetectorOptions poseLandmarksDetectorGraphOptions_;
  public static final int MIN_TRACKING_CONFIDENCE_FIELD_NUMBER = 4;
  /**
   * An unset value reads as 0.5, yet setting it to 0.5 still raises bit 8, so presence and value
   * are tracked separately.
   */
  private float minTrackingConfidence_ = 0.5F;
  public static final int EXT_FIELD_NUMBER = 516587230;
  public static final MediapipeExtension ext;
  private static final PoseOptions DEFAULT_INSTANCE;
  private static volatile MediapipeParser PARSER;

  static {
    PoseOptions defaultInstance = new PoseOptions();
    DEFAULT_INSTANCE = defaultInstance;
    MediapipeProtoMessage.registerDefaultInstance(PoseOptions.class, defaultInstance);
    // Runs after the default instance is registered, and extends NodeOptionsMessage under field
    // number EXT_FIELD_NUMBER as a message-typed field whose default is this class's default
    // instance.
    ext = MediapipeProtoMessage.newExtension(
        NodeOptionsMessage.getDefaultInstance(), defaultInstance, defaultInstance, 516587230, ProtoFieldType.MESSAGE);
  }

  public final void setBaseOptions(CoreBaseOptions value) {
    baseOptions_ = value;
    bitField0_ |= 1;
  }

  public final void setPoseDetectorGraphOptions(PoseDetectorOptions value) {
    poseDetectorGraphOptions_ = value;
    bitField0_ |= (1 << 1);
  }

  public final void setPoseLandmarksDetectorGraphOptions(PoseLandmarksDetectorOptions value) {
    poseLandmarksDetectorGraphOptions_ = value;
    bitField0_ |= (1 << 2);
  }

  public final void setMinTrackingConfidence(float value) {
    bitField0_ |= (1 << 3);
    minTrackingConfidence_ = value;
  }

  public static PoseOptionsBuilder newBuilder() {
    return (PoseOptionsBuilder) DEFAULT_INSTANCE.createBuilder();
  }

  public PoseOptions() {}

  @Override
  public final MediapipeMessageBuilder newBuilderForType() {
    return newBuilderInstance();
  }

  @Override
  public final MediapipeMessageBuilder toBuilder() {
    return toBuilderInstance();
  }

  @Override
  public final Object dynamicMethod(int methodToInvoke, MediapipeProtoMessage other) {
    // ProtoMethods.toOrdinal maps the caller's code to an index from 0 to 6; any other result is
    // reported as unsupported and yields null.
    switch (ProtoMethods.toOrdinal(methodToInvoke)) {
      case 0: {
        return Byte.valueOf((byte) 1);
      }
      case 1: {
        return null;
      }
      case 2: {
        // Keep these names identical to the field declarations and in the same order, with
        // bitField0_ first to match the presence bits.
        Object[] fieldNames = new Object[] {"bitField0_", "baseOptions_", "poseDetectorGraphOptions_",
            "poseLandmarksDetectorGraphOptions_", "minTrackingConfidence_"};
        return new MediapipeMessageInfo(DEFAULT_INSTANCE, "", fieldNames);
      }
      case 3: {
        return new PoseOptions();
      }
      case 4: {
        return new PoseOptionsBuilder(DEFAULT_INSTANCE);
      }
      case 5: {
        return DEFAULT_INSTANCE;
      }
      case 6: {
        MediapipeParser parser = PARSER;
        // Builds one parser lazily under the class lock; because PARSER is volatile, the unlocked
        // first read sees only a finished parser.
        if (parser == null) {
          synchronized (PoseOptions.class) {
            parser = PARSER;
            if (parser == null) {
              parser = new MediapipeDefaultParser(DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
      }
      default: {
        CalibrationEventLogger.reportUnsupported();
        return null;
      }
    }
  }

  @Override
  public final MediapipeProtoMessage getDefaultInstanceForType() {
    return defaultInstanceForType();
  }
}
