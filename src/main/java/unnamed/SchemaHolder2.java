/*
 * Registers a three-level chain of FieldAnnotation links when the class loads, with indices 2 and
 * 3 around an AnnotationBinder built with 1.
 */
package unnamed;

public final class SchemaHolder2 implements SchemaHandler
{
	public static final SchemaHolder2 INSTANCE = new SchemaHolder2();


	static
	{
		Class<FieldAnnotation> type = FieldAnnotation.class;
		SchemaRegistry.register(
			FieldFactory.link(
				FieldAnnotation.class, 
				SchemaRegistry.indexed(
					FieldFactory.link(
						type, 
						SchemaRegistry.indexed(
							FieldFactory.link(
								type, 
								new AnnotationBinder(1)), 
							2)), 
					3)));
	}

	@Override
	public final void apply(final Object message, final Object message2)
	{
		// Every path throws. The message2 cast runs first, then throw null raises
		// NullPointerException; a non-null message gets ClassCastException.
		if( message == null )
		{
			final MessageSchema schema = (MessageSchema)message2;
			throw null;
		}
		throw new ClassCastException();
	}
}
