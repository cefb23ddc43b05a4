package com.flurry.android.monolithic.sdk.impl;

import java.util.List;
import java.util.Map;

/**
 * Repeating expression. It stores itself in b[0].
 */
public class nb extends mq {

    public final mq z;

    @Override
    public mq a(Map<ne, ne> conversionMap, Map<ne, List<mx_2>> pendingMap) {
        return b(conversionMap, pendingMap);
    }

    /**
     * Constructs a node with a body and the slots which follow the repetition.
     */
    nb(mq body, mq... slots) {
        super(na.REPEATER, c(slots));
        this.z = body;
        // Storing the node at position 0 makes it reachable from its own slots. The method c
        // leaves that position empty for this.
        b[0] = this;
    }

    // Copies the slots into a new array, leaving the first position free
    private static mq[] c(mq[] slots) {
        // For example, 2 slots give a 3-element array, with the slots at positions 1 and 2 and
        // position 0 left null.
        mq[] newSlots = new mq[slots.length + 1];
        System.arraycopy(slots, 0, newSlots, 1, slots.length);
        return newSlots;
    }

    public nb b(Map<ne, ne> conversionMap, Map<ne, List<mx_2>> pendingMap) {
        // Position 0 is skipped when sizing and copying because the new node's constructor already
        // puts itself there. The body is reused as is; only the following slots are converted.
        nb result = new nb(z, new mq[a(b, 1)]);
        a(b, 1, result.b, 1, conversionMap, pendingMap);
        return result;
    }
}
