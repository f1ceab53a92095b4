/*
 * Registers a factory chain for FieldType when the class loads, three wrap levels deep with
 * indices 2 and 3 around a binder built with 1. apply never returns normally.
 */
package unnamed;

public final class NestedMessageSchema implements SchemaHandler
{
	public static final NestedMessageSchema INSTANCE = new NestedMessageSchema();


	static
	{
		Class<FieldType> type = FieldType.class;
		SchemaRegistry.register(
			FieldFactory.wrap(
				FieldType.class, 
				FieldFactory.withIndex(
					FieldFactory.wrap(
						type, 
						FieldFactory.withIndex(
							FieldFactory.wrap(
								type, 
								new ConstructorBinder( 1 )), 
							2)), 
					3)));
	}

	@Override
	public final void apply(final Object message, final Object message2)
	{
		// For a null message, message2 is cast first, so a non-MessageSchema value throws
		// ClassCastException. Otherwise throw null raises NullPointerException.
		if( message == null )
		{
			final MessageSchema schema = (MessageSchema)message2;
			throw null;
		}
		// Any non-null message gets a ClassCastException.
		throw new ClassCastException();
	}
}
