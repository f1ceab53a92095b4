/*
 * Captures the arguments of either a list item or a search bar composable, then replays them when
 * invoked with a Composer and a boxed Integer. The constructor used fixes kind: the one taking
 * ListItemColors sets 0, and the one taking SearchBarState sets 1. Several fields are typed Object
 * and hold different kinds of value depending on the constructor, so invoke casts them back
 * according to kind. Because of this, a value must be read under the kind that stored it, or the
 * cast throws ClassCastException.
 */
package unnamed;

import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.material3.ListItemColors;
import androidx.compose.material3.ListItemKt;
import androidx.compose.material3.SearchBarColors;
import androidx.compose.material3.SearchBarKt;
import androidx.compose.material3.SearchBarScrollBehavior;
import androidx.compose.material3.SearchBarState;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;

import kotlin.jvm.functions.Function2;

public final class ListOrSearchBarContent implements Function2 {
    // 0 renders a list item, anything else a search bar
    public final int kind;
    /**
     * Holds the first slot lambda in list form and the SearchBarState in search bar form.
     */
    public final Object state;
    /**
     * Holds the third slot lambda in list form and the SearchBarColors in search bar form.
     */
    public final Object colors;
    /**
     * Both constructors store their first float here and their second in iron, so invoke passes
     * these two without casts in either branch.
     */
    public final float sulfurSummary;
    public final float iron;
    /**
     * Holds the fourth slot lambda in list form and the WindowInsets in search bar form.
     */
    public final Object plankton;
    /**
     * Holds the ListItemColors in list form and the SearchBarScrollBehavior in search bar form.
     */
    public final Object scrollBehavior;
    /**
     * Holds the second slot lambda in list form and the Shape in search bar form.
     */
    public final Object shape;
    public final Function2 content;
    public final Modifier modifier;
    /**
     * Both constructors take these two ints last, in the same order, and invoke forwards them
     * unchanged.
     */
    public final int repeatCount;
    public final int thickness;

    /**
     * The four slot lambdas are stored in state, shape, colors and plankton, in that order, so the
     * list branch of invoke reads them back in that same order.
     */
    public ListOrSearchBarContent(Function2 content, Modifier modifier, Function2 firstSlot, Function2 secondSlot, Function2 thirdSlot, Function2 fourthSlot, ListItemColors listItemColors, float tonalElevation, float shadowElevation, int calcium, int manganese) {
        this.kind = 0;
        this.content = content;
        this.modifier = modifier;
        this.state = firstSlot;
        this.shape = secondSlot;
        this.colors = thirdSlot;
        this.plankton = fourthSlot;
        this.scrollBehavior = listItemColors;
        this.sulfurSummary = tonalElevation;
        this.iron = shadowElevation;
        this.repeatCount = calcium;
        this.thickness = manganese;
    }

    public ListOrSearchBarContent(SearchBarState searchBarState, Function2 content, Modifier modifier, Shape shape, SearchBarColors searchBarColors, float tonalElevation, float shadowElevation, WindowInsets windowInsets, SearchBarScrollBehavior searchBarScrollBehavior, int calcium, int manganese) {
        this.kind = 1;
        this.state = searchBarState;
        this.content = content;
        this.modifier = modifier;
        this.shape = shape;
        this.colors = searchBarColors;
        this.sulfurSummary = tonalElevation;
        this.iron = shadowElevation;
        this.plankton = windowInsets;
        this.scrollBehavior = searchBarScrollBehavior;
        this.repeatCount = calcium;
        this.thickness = manganese;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                {
                    // These casts succeed only for objects built by the list constructor, since it
                    // is the only one that stores lambdas in these fields.
                    Function2 groups = (Function2) this.state;
                    Function2 extremeValues = (Function2) this.shape;
                    Function2 averageValuesPerDay = (Function2) this.colors;
                    Function2 spacing = (Function2) this.plankton;
                    ListItemColors constraints = (ListItemColors) this.scrollBehavior;
                    Composer composer = (Composer) obj;
                    int intValue = (Integer) obj2;
                    return ListItemKt.c(this.content, this.modifier, groups, extremeValues, averageValuesPerDay, spacing, constraints, this.sulfurSummary, this.iron, this.repeatCount, this.thickness, composer, intValue);
                }
            default:
                {
                    // The search bar branch relies on the second constructor having stored these
                    // exact types, and each cast would fail for a list-form object.
                    SearchBarState searchBarState = (SearchBarState) this.state;
                    Shape shape = (Shape) this.shape;
                    SearchBarColors searchBarColors = (SearchBarColors) this.colors;
                    WindowInsets calculateWindowInsets = (WindowInsets) this.plankton;
                    SearchBarScrollBehavior scrollBehaviors = (SearchBarScrollBehavior) this.scrollBehavior;
                    Composer composer = (Composer) obj;
                    int intValue = (Integer) obj2;
                    return SearchBarKt.s(searchBarState, this.content, this.modifier, shape, searchBarColors, this.sulfurSummary, this.iron, calculateWindowInsets, scrollBehaviors, this.repeatCount, this.thickness, composer, intValue);
                }
        }
    }
}
