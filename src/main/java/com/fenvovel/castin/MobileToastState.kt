/*
 * Holds a toast message together with a creation-time token.
 */
package com.fenvovel.castin

/**
 * Because equality includes the nanoTime token, two states with the same message normally compare
 * unequal.
 */
internal data class MobileToastState(
    val message: String,
    val token: Long = System.nanoTime(),
)
