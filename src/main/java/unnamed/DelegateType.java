/*
 * Three delegate kinds, each tagged with a fixed number: 0, 1 or 2.
 */
package unnamed;

public enum DelegateType {
    ANY(0),
    OPENGL(1),
    OPENCL(2);

    public final int number;

    private DelegateType(int number) {
        this.number = number;
    }

    public final int getNumber() {
        return this.number;
    }
}
