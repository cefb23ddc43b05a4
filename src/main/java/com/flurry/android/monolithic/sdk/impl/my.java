package com.flurry.android.monolithic.sdk.impl;

/**
 * Node which stands for an action rather than for input. It has no slots.
 */
public class my extends mq {

    my() {
        super(na.IMPLICIT_ACTION);
    }
}
