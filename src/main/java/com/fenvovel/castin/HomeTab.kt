/*
 * Declares an internal enum with three constants, visible only within this module.
 */
package com.fenvovel.castin

/**
 * Declaration order sets ordinals and values() order: Cast is 0, Settings is 2.
 */
internal enum class HomeTab { Cast, Downloads, Settings }
