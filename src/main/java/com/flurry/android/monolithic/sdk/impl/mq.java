package com.flurry.android.monolithic.sdk.impl;

import java.util.List;
import java.util.Map;

/**
 * Base of the expression nodes: a kind and the slots the node is made of.
 */
public abstract class mq {

    public final na a;
    public final mq[] b;

    protected mq(na kind) {
        this(kind, null);
    }

    protected mq(na kind, mq[] slots) {
        this.a = kind;
        this.b = slots;
    }

    /**
     * Converts this node with the two maps. A node holding nothing to convert is returned as is.
     */
    public mq a(Map<ne, ne> conversionMap, Map<ne, List<mx_2>> pendingMap) {
        return this;
    }

    /**
     * Number of slots this node takes once flattened. Only a sequence takes more than one.
     */
    public int a() {
        return 1;
    }

    /**
     * Sum of the flattened sizes of the slots from position start on.
     */
    static int a(mq[] slots, int start) {
        int size = 0;
        for (int i = start; i < slots.length; i++) {
            size += slots[i].a();
        }
        return size;
    }

    /**
     * Converts the slots of in from position start on and writes them into out from position skip
     * on. A converted sequence is not written as one slot: its own slots are copied in its place.
     * If that copy is still being filled, the place is registered in its pending list and is
     * written once the copy is finished.
     */
    static void a(mq[] in, int start, mq[] out, int skip, Map<ne, ne> conversionMap,
            Map<ne, List<mx_2>> pendingMap) {
        int j = skip;
        for (int i = start; i < in.length; i++) {
            mq converted = in[i].a(conversionMap, pendingMap);
            if (converted instanceof ne) {
                mq[] slots = converted.b;
                List<mx_2> pending = pendingMap.get(converted);
                if (pending == null) {
                    System.arraycopy(slots, 0, out, j, slots.length);
                } else {
                    pending.add(new mx_2(out, j));
                }
                // The place is reserved either way, so the slots after it keep their positions.
                j += slots.length;
            } else {
                out[j++] = converted;
            }
        }
    }
}
