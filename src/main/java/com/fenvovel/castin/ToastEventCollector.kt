/*
 * Passes each string emitted by a flow to showToast, together with the shared toast state held
 * here.
 */
package com.fenvovel.castin

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class ToastEventCollector(
    private val toastState: MutableState<MobileToastState?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        showToast(toastState, value)
    }
}
