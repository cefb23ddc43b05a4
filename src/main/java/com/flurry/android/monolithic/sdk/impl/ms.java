/*
 * Holds an array of alternative expressions with a parallel array of labels. Conversion rebuilds
 * every alternative through its own a, using the same two maps. a(int) returns one alternative by
 * position.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.util.List;
import java.util.Map;

/**
 * Expression which is solved by one of the labelled alternatives it holds.
 */
public class ms extends mq {

    public final mq[] z;
    public final String[] A;

    @Override
    public mq a(Map<ne, ne> conversionMap, Map<ne, List<mx_2>> pendingMap) {
        return b(conversionMap, pendingMap);
    }

    ms(mq[] alternatives, String[] labels) {
        super(na.ALTERNATIVE);
        this.z = alternatives;
        this.A = labels;
    }

    public mq a(int index) {
        return z[index];
    }

    public ms b(Map<ne, ne> conversionMap, Map<ne, List<mx_2>> pendingMap) {
        mq[] newAlternatives = new mq[z.length];

        for (int i = 0; i < newAlternatives.length; i++) {
            newAlternatives[i] = z[i].a(conversionMap, pendingMap);
        }

        // The labels array is passed on as is, so the converted node shares it with this one.
        return new ms(newAlternatives, A);
    }
}
