/*
 * Three connection states, declared in the order Online, Limited, Offline, which fixes their
 * ordinals at 0 to 2.
 */
package com.lanmetra.util;

public enum ConnectionState {
    Online,
    Limited,
    Offline;
}
