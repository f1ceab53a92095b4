/*
 * Holds one value and formats it for display.
 */
package unnamed;

public final class ResultWrapper
{
    public final Object value;
    
    public ResultWrapper(Object value) {
        this.value = value;
    }
    
    @Override
    public final String toString() {
        // A value of 5 gives "[Result: <Value: 5>]", and null gives "[Result: <Value: null>]".
        String valStr = "Value: " + this.value;
        return "[Result: <" + valStr + ">]";
    }
}
