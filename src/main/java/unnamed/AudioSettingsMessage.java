/*
 * Holds a message with two long timestamps, three nested metadata messages, a name and a repeated
 * list, on the LiteMessage base. One default instance is made and registered when the class loads.
 * parseFrom parses bytes against that instance, and invokeMethod answers the base's numbered
 * requests with the schema table, new instances and the default.
 */
package unnamed;

public final class AudioSettingsMessage extends LiteMessage
{
	private static final AudioSettingsMessage DEFAULT_INSTANCE;
	private int bitField0;
	private long startMillis;
	private long endMillis;
	private MetadataMessage primaryMetadata;
	private MetadataMessage secondaryMetadata;
	private MetadataMessage tertiaryMetadata;
	private String name = "";
	private ProtoList repeatedValues = ProtoLists.EMPTY;


	static
	{
		// DEFAULT_INSTANCE is assigned inside the registration call, so it is set before parseFrom
		// or invokeMethod reads it.
		registerDefaultInstance(
			AudioSettingsMessage.class, 
			DEFAULT_INSTANCE = new AudioSettingsMessage());
	}

	public static AudioSettingsMessage parseFrom(byte[] data)
	{
		final AudioSettingsMessage defaultInstance = AudioSettingsMessage.DEFAULT_INSTANCE;
		final int length = data.length;
		final ExtensionLookup extensionRegistry = ExtensionLookup.DEFAULT;
		final Codec codec = Codec.INSTANCE;
		final LiteMessage parsed = 
			parsePartialFrom(defaultInstance, data, length, ExtensionLookup.DEFAULT);
		// A null parse result skips the check and comes back as null. A result that fails the
		// initialization check is logged and also turned into null.
		if( parsed != null && !isInitialized(parsed, true) )
		{
			Logger2.log(new IncompleteMessageException().getMessage());
			return null;
		}
		return (AudioSettingsMessage)parsed;
	}

	@Override
	public final Object invokeMethod(final int mode, final LiteMessage meta)
	{
		// Modes start at 1, so modes 1 to 6 map to cases 0 to 5; any other mode returns null.
		switch( mode - 1 )
		{
			case 0:
				return Byte.valueOf((byte)1);
			case 1:
				return null;
			case 2:
				// Nine entries: strings at indices 0 to 7 and the ParsedType class at index 8.
				final Object[] array = new Object[9];
				array[4] = "";
				array[3] = "";
				array[2] = "";
				array[1] = "";
				array[0] = "";
				array[5] = "";
				array[6] = "";
				array[7] = "";
				array[8] = ParsedType.class;
				return new FieldInfoTable(
					AudioSettingsMessage.DEFAULT_INSTANCE, 
					"", 
					array);
			case 3:
				return new AudioSettingsMessage();
			case 4:
				return new Wrapper(AudioSettingsMessage.DEFAULT_INSTANCE);
			case 5:
				return AudioSettingsMessage.DEFAULT_INSTANCE;
		}
		return null;
	}

	public final MetadataMessage getPrimaryMetadata()
	{
		final MetadataMessage primary = this.primaryMetadata;
		// Never returns null: an unset field reads as MetadataMessage's default instance.
		return (primary == null) ? MetadataMessage.getDefaultInstance() : primary;
	}

	public final String getName()
	{
		return this.name;
	}

}
