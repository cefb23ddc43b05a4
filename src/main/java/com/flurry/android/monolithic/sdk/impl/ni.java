/*
 * Pairs a fixed integer with an inner expression; conversion keeps the integer and converts only
 * the inner expression through a with the same maps.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.util.List;
import java.util.Map;

/**
 * Node holding a number together with an inner expression.
 */
public class ni extends my {

    public final int z;
    public final mq B;

    @Override
    public mq a(Map<ne, ne> conversionMap, Map<ne, List<mx_2>> pendingMap) {
        return b(conversionMap, pendingMap);
    }

    public ni(int count, mq inner) {
        this.z = count;
        this.B = inner;
    }

    public ni b(Map<ne, ne> conversionMap, Map<ne, List<mx_2>> pendingMap) {
        return new ni(z, B.a(conversionMap, pendingMap));
    }
}
