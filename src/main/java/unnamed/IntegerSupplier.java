/*
 * Declares one method that yields an Integer value on request.
 */
package unnamed;

public interface IntegerSupplier
{
	Integer get();
}
