/*
 * Declares an empty interface; implementing it adds no methods or state.
 */
package com.minovo.cmpt.utils;

public interface ProguardKeeper {
}
