/*
 * Reports whether a character sequence is a platform PrecomputedText; a null argument gives false,
 * because instanceof is false for null.
 */
package unnamed;

import android.text.PrecomputedText;

public final class PrecomputedTextCheck {
    public PrecomputedTextCheck(int i) {
    }

    public final boolean isPrecomputedText(CharSequence charSequence) {
        return charSequence instanceof PrecomputedText;
    }
}
