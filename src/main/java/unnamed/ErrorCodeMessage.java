/*
 * Defines a message with a single enum-checked error code (field 1) and a presence bit. A default
 * instance is registered when the class loads. dispatch answers the base's numbered requests:
 * schema, new instance, builder, default and a parser created only once.
 */
package unnamed;

public final class ErrorCodeMessage extends ProtoMessage
{
	public static final int ERROR_CODE_FIELD_NUMBER = 1;
	private static final ErrorCodeMessage DEFAULT_INSTANCE;
	private static volatile MessageParser PARSER;
	private int bitField0_;
	private int errorCode_;

	static
	{
		ProtoMessage.registerDefaultInstance(
			ErrorCodeMessage.class, 
			DEFAULT_INSTANCE = new ErrorCodeMessage());
	}

	@Override
	public final MessageBuilder newBuilder()
	{
		return createBuilder();
	}

	@Override
	public final MessageBuilder toBuilder()
	{
		return createBuilderFromThis();
	}

	@Override
	public final Object dispatch(final int method, final ProtoMessage message)
	{
		// The method number is turned into a zero-based index. Indices 0 to 6 are handled, and any
		// other index calls MessageErrors.fail before returning null.
		switch( PathBuilderHelpers.zeroBasedIndex(method) )
		{
			case 0:
				return Byte.valueOf((byte)1);
			case 1:
				return null;
			case 2:
				final Object[] array;
				array = new Object[3];
				// Lists the presence field, the value field and the verifier that checks decoded
				// error-code values.
				array[2] = EnumVerifiers.ERROR_CODE;
				array[1] = "errorCode_";
				array[0] = "bitField0_";
				return new SchemaInfo(ErrorCodeMessage.DEFAULT_INSTANCE, "", array);
			case 3:
				return new ErrorCodeMessage();
			case 4:
				return new IndexedBuilder(12, ErrorCodeMessage.DEFAULT_INSTANCE);
			case 5:
				return ErrorCodeMessage.DEFAULT_INSTANCE;
			case 6:
				// Double-checked locking: the volatile read avoids the lock once PARSER is set.
				// The second read inside the lock stops two threads from each creating a parser.
				final MessageParser parser = ErrorCodeMessage.PARSER;
				if( parser == null )
				{
					synchronized( ErrorCodeMessage.class )
					{
						final MessageParser parser2 = ErrorCodeMessage.PARSER;
						if( parser2 == null )
						{
							final DefaultInstanceParser parser3 = new DefaultInstanceParser(ErrorCodeMessage.DEFAULT_INSTANCE);
							ErrorCodeMessage.PARSER = (MessageParser)parser3;
							return parser3;
						}
						return parser2;
					}
				}
				return parser;
			default:
				MessageErrors.fail();
				return null;
		}
	}

	@Override
	public final ProtoMessage getDefaultInstanceForType()
	{
		return defaultInstance();
	}
}
