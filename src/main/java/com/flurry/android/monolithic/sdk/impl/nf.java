/*
 * Walks the slot array of the node it is given, first to last, reading that array on each call
 * rather than copying it.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the slots of a sequence, first to last.
 */
class nf implements Iterator<mq> {

    private final ne a;
    /**
     * Index of the next slot to return; it starts at zero and only grows.
     */
    private int b;

    nf(ne sequence) {
        this.a = sequence;
    }

    @Override
    public boolean hasNext() {
        return b < a.b.length;
    }

    @Override
    public mq next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return a.b[b++];
    }
}
