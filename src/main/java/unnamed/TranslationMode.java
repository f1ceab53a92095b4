/*
 * Two modes, UNKNOWN and TRANSLATE, exposing codes 0 and 1 through getCode.
 */
package unnamed;

public enum TranslationMode {
    UNKNOWN(0),
    TRANSLATE(1);

    public final int number;

    private TranslationMode(int number) {
        this.number = number;
    }

    public final int getCode() {
        return this.number;
    }
}
