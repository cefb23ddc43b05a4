/*
 * Sequence of expression slots that can be iterated and converted. Conversion is memoized per
 * sequence in conversionMap, so a sequence reached again during its own conversion yields the same
 * result while it is still being filled.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Expression node composed of a sequence of expressions
 * 
 */
public class ne extends mq implements Iterable<mq> {

    @Override
    public mq a(Map<ne, ne> conversionMap, Map<ne, List<mx_2>> pendingMap) {
        return b(conversionMap, pendingMap);
    }

    ne(mq[] slots) {
        super(na.SEQUENCE, slots);
    }

    @Override
    public Iterator<mq> iterator() {
        return new nf(this);
    }

    public ne b(Map<ne, ne> conversionMap, Map<ne, List<mx_2>> pendingMap) {
        ne result = conversionMap.get(this);
        if (result == null) {
            result = new ne(new mq[a()]);
            conversionMap.put(this, result);

            List<mx_2> myPending = new ArrayList<>();
            pendingMap.put(result, myPending);
            a(b, 0, result.b, 0, conversionMap, pendingMap);

            // Each target queued in this list while the slots were being filled gets a copy of the
            // finished slots at its offset; the list is then dropped from pendingMap.
            for (mx_2 pl : myPending) {
                System.arraycopy(result.b, 0, pl.a, pl.b, result.b.length);
            }
            pendingMap.remove(result);
        }
        return result;
    }

    @Override
    public final int a() {
        return a(b, 0);
    }
}
