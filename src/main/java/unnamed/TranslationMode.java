package unnamed;

public enum TranslationMode implements CodedEnum {
    UNKNOWN(0),
    TRANSLATE(1);

    public final int number;

    private TranslationMode(int number) {
        this.number = number;
    }

    @Override
    public final int getCode() {
        return this.number;
    }
}
