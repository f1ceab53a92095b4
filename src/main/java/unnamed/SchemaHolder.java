/*
 * Registers a two-level FieldType factory chain when the class loads, with index 2 around a binder
 * built with 1.
 */
package unnamed;

public final class SchemaHolder implements SchemaHandler
{
	public static final SchemaHolder INSTANCE = new SchemaHolder();

	static
	{
		Class<FieldType> type = FieldType.class;
		SchemaRegistry.register(
			FieldFactory.wrap(
				FieldType.class, 
				FieldFactory.withIndex(
					FieldFactory.wrap(
						type, 
						new ConstructorBinder( 1 )), 
					2)));
	}

	@Override
	public final void apply(final Object message, final Object message2)
	{
		// Every path throws. A null message gives NullPointerException after the message2 cast,
		// and a non-null one gives ClassCastException.
		if( message == null )
		{
			final MessageSchema schema = (MessageSchema)message2;
			throw null;
		}
		throw new ClassCastException();
	}

}
