package com.fenvovel.castin.service

import com.fenvovel.castin.model.CastMediaItem
import com.fenvovel.castin.model.ServiceState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * What the receiver reports and the screens read: its state, the received items (newest first)
 * and the playback requests.
 */
object CastRepository {
    private val _serviceState = MutableStateFlow(ServiceState())
    private val _items = MutableStateFlow<List<CastMediaItem>>(emptyList())
    private val _playbackRequests = MutableSharedFlow<CastMediaItem>(extraBufferCapacity = 8)

    val serviceState: StateFlow<ServiceState> = _serviceState.asStateFlow()
    val items: StateFlow<List<CastMediaItem>> = _items.asStateFlow()
    val playbackRequests: SharedFlow<CastMediaItem> = _playbackRequests.asSharedFlow()

    fun setServiceState(state: ServiceState) {
        _serviceState.value = state
    }

    fun addItem(item: CastMediaItem) {
        _items.update { listOf(item) + it }
    }

    fun requestPlayback(item: CastMediaItem) {
        _playbackRequests.tryEmit(item)
    }
}
