package com.flurry.android.monolithic.sdk.impl;

/**
 * Target array and offset into which the slots of a sequence are copied once they are resolved.
 */
class mx_2 {

    /**
     * The resolved slots are copied starting at offset b, so this array needs room for b plus the
     * number of slots copied.
     */
    public final mq[] a;
    public final int b;

    public mx_2(mq[] targetSlots, int targetOffset) {
        this.a = targetSlots;
        this.b = targetOffset;
    }
}
