/*
 * Pairs two expressions; a delegates to b, which converts the left and then the right expression
 * with the same maps and wraps both in a new node.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.util.List;
import java.util.Map;

/**
 * Node which is composed of a pair of expressions.
 */
public class nc extends my {

    public final mq z;
    public final mq B;

    @Override
    public mq a(Map<ne, ne> conversionMap, Map<ne, List<mx_2>> pendingMap) {
        return b(conversionMap, pendingMap);
    }

    nc(mq left, mq right) {
        this.z = left;
        this.B = right;
    }

    public nc b(Map<ne, ne> conversionMap, Map<ne, List<mx_2>> pendingMap) {
        return new nc(z.a(conversionMap, pendingMap), B.a(conversionMap, pendingMap));
    }
}
