package unnamed;

public enum DelegateType implements NumberedEnum {
    ANY(0),
    OPENGL(1),
    OPENCL(2);

    public final int number;

    private DelegateType(int number) {
        this.number = number;
    }

    @Override
    public final int getNumber() {
        return this.number;
    }
}
