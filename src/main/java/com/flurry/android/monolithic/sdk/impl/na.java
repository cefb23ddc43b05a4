package com.flurry.android.monolithic.sdk.impl;

/**
 * Kinds of expression node.
 */
public enum na {
    ALTERNATIVE,
    REPEATER,
    SEQUENCE,
    IMPLICIT_ACTION
}
