package com.fenvovel.castin

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class MainActivityCastinHomeScreenClosure2x1x1<T>(
    private val toastState: MutableState<MobileToastState?>,
) : FlowCollector<String> {
    /**
     * Each emitted string replaces the current toast, even when it repeats the previous message.
     */
    override suspend fun emit(value: String) {
        `CastinHomeScreen$showToast`(toastState, value)
    }
}
