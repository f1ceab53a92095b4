package unnamed;

import android.text.PrecomputedText;

public final class PrecomputedTextCheck extends CharSequenceCheck {
    public PrecomputedTextCheck(int i) {
        super(i);
    }

    @Override
    public final boolean isPrecomputedText(CharSequence charSequence) {
        return charSequence instanceof PrecomputedText;
    }
}
