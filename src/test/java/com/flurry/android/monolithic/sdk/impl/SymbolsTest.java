/*
 * Runs ne.b with the seen and pending maps that mq.a passes along through each conversion, then
 * checks the resulting slot arrays by identity.
 */
package com.flurry.android.monolithic.sdk.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class SymbolsTest {

    /**
     * Keyed by the original node; after b returns, both tests read the copy of a node from here.
     */
    private final Map<ne, ne> seen = new HashMap<>();
    private final Map<ne, List<mx_2>> pending = new HashMap<>();
    /**
     * The two my nodes have no slots and keep the default mq.a, so they convert to themselves and
     * can be compared by identity.
     */
    private final mq t1 = new my();
    private final mq t2 = new my();

    @Test
    public void nestedSequenceIsFlattenedInPlaceAndConvertedOnce() {
        ne inner = new ne(new mq[] {t1, t2});
        ne outer = new ne(new mq[] {inner, new nb(t1, inner),
                new ms(new mq[] {inner}, new String[] {"x"}), new nc(inner, inner)});

        ne copy = outer.b(seen, pending);

        ne innerCopy = seen.get(inner);
        assertNotSame(inner, innerCopy);
        assertArrayEquals(new mq[] {t1, t2}, innerCopy.b);
        nb rep = (nb) copy.b[2];
        ms alt = (ms) copy.b[3];
        nc pair = (nc) copy.b[4];
        // inner's two slots take inner's place, so the copy has 2 + 1 + 1 + 1 = 5 positions: t1,
        // t2, then the three other converted slots.
        assertArrayEquals(new mq[] {t1, t2, rep, alt, pair}, copy.b);
        assertArrayEquals(new mq[] {rep, t1, t2}, rep.b);
        assertSame(innerCopy, alt.z[0]);
        assertSame(innerCopy, pair.z);
        assertSame(innerCopy, pair.B);
    }

    @Test
    public void cycleThroughRepeaterConvertsOnceAndFillsEveryPendingTarget() {
        // Slot 1 is set after seq is built, so that it can refer back to seq.
        mq[] slots = new mq[2];
        ne seq = new ne(slots);
        slots[0] = t1;
        slots[1] = new nb(t2, seq, seq);

        ne copy = seq.b(seen, pending);

        nb rep = (nb) copy.b[1];
        assertSame(copy, seen.get(seq));
        assertArrayEquals(new mq[] {t1, rep}, copy.b);
        // Each of the two seq entries becomes seq's copy's two slots, t1 and the nb copy, so three
        // slots grow to five.
        assertArrayEquals(new mq[] {rep, t1, rep, t1, rep}, rep.b);
        // No place may still be waiting once the outer b returns.
        assertTrue(pending.isEmpty());
    }
}
