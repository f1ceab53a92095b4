/*
 * Keeps one processor object in a final field set at construction.
 */
package unnamed;

public final class ProcessorHolder {
    public final Object processor;

    public ProcessorHolder(Object processor) {
        this.processor = processor;
    }
}
