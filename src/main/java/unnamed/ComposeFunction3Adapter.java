/*
 * Packages a composable call that takes a receiver, a Composer and a change mask, and reuses one
 * set of fields for two different targets. The constructor with a Profile sets kind 1, which
 * renders ScreensKt.ProfileSection in a ColumnScope. The constructor with a Role sets kind 0,
 * which calls ClickableKt.e with a Modifier receiver. The meaning of each field depends on kind.
 */
package unnamed;

import androidx.compose.foundation.ClickableKt;
import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.semantics.Role;

import com.melrotor.android.domain.Profile;
import com.melrotor.android.domain.UnitSystem;
import com.melrotor.android.ui.screens.ScreensKt;

import java.util.List;

import kotlin.Function;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public final class ComposeFunction3Adapter implements Function3 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final boolean flag;
    public final Object third;
    public final Object fourth;
    public final Function fifth;
    public final Function sixth;

    /**
     * All seven arguments are stored in the order they are passed to ProfileSection.
     */
    public ComposeFunction3Adapter(Profile profile, UnitSystem unitSystem, boolean flag, List list, List list2, Function1 function1, Function1 function12) {
        this.kind = 1;
        this.first = profile;
        this.second = unitSystem;
        this.flag = flag;
        this.third = list;
        this.fourth = list2;
        this.fifth = function1;
        this.sixth = function12;
    }

    @Override
    public final Object invoke(Object receiver, Object composer, Object changed) {
        switch (this.kind) {
            case 0:
                return ClickableKt.e(this.flag, (String) this.first, (Role) this.third, (String) this.second, (Function0) this.fourth, (Function0) this.fifth, (Function0) this.sixth, (Modifier) receiver, (Composer) composer, (Integer) changed);
            default:
                return ScreensKt.ProfileSection((Profile) this.first, (UnitSystem) this.second, this.flag, (List) this.third, (List) this.fourth, (Function1) this.fifth, (Function1) this.sixth, (ColumnScope) receiver, (Composer) composer, (Integer) changed);
        }
    }

    /**
     * The trailing String goes into second, so it reaches ClickableKt.e right after the Role. For
     * example, (true, "a", role, f0, f1, f2, "b") calls e(true, "a", role, "b", f0, f1, f2,
     * modifier, composer, changed).
     */
    public ComposeFunction3Adapter(boolean flag, String str, Role role, Function0 function0, Function0 function02, Function0 function03, String str2) {
        this.kind = 0;
        this.flag = flag;
        this.first = str;
        this.third = role;
        this.second = str2;
        this.fourth = function0;
        this.fifth = function02;
        this.sixth = function03;
    }
}
