/*
 * Compose content lambda that draws the icon or the label for one navigation Destination, in rail
 * or bar form depending on the index. The Composer and flags int supplied by Compose are forwarded
 * unchanged.
 */
package com.melrotor.android.ui;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

public final class DestinationContentRenderer implements Function2 {
    public final int index;
    public final Destination destination;

    public DestinationContentRenderer(Destination destination, int index) {
        this.index = index;
        this.destination = destination;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // Unboxing needs a non-null Integer; a null second argument throws NullPointerException.
        int i = (Integer) obj2;
        switch (index) {
            case 0: return MelroTorAppKt.renderRailDestinationIcon(destination, composer, i);
            case 1: return MelroTorAppKt.renderRailDestinationLabel(destination, composer, i);
            case 2: return MelroTorAppKt.renderBarDestinationIcon(destination, composer, i);
            // Index 3 and every other unmatched index render the bar label.
            default: return MelroTorAppKt.renderBarDestinationLabel(destination, composer, i);
        }
    }
}
