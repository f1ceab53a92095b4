/*
 * Click callback for a navigation item. Invoking it hands the stored onNavigate callback and
 * destination to the rail selector for index 0, or to the bar selector for any other index.
 */
package com.melrotor.android.ui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class NavigationActionSupplier implements Function0 {
    public final int index;
    /**
     * Never called here directly; it is passed to the selector function along with the
     * destination.
     */
    public final Function1 onNavigate;
    public final Destination destination;

    public NavigationActionSupplier(Function1 onNavigate, Destination destination, int index) {
        this.index = index;
        this.onNavigate = onNavigate;
        this.destination = destination;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (index) {
            case 0: return MelroTorAppKt.selectRailDestination(onNavigate, destination);
            default: return MelroTorAppKt.selectBarDestination(onNavigate, destination);
        }
    }
}
