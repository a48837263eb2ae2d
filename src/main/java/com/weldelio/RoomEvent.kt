/*
 * Lists the events a room can report as a sealed set, so a when over them can be exhaustive.
 */
package com.weldelio

sealed interface RoomEvent {
    data class ParticipantConnected(val identity: String) : RoomEvent
    data class ParticipantDisconnected(val identity: String) : RoomEvent
    /**
     * muted gives the new state, so one type covers both muting and unmuting.
     */
    data class ParticipantMuted(val identity: String, val muted: Boolean) : RoomEvent
    data class QualityChanged(val bitrate: Int) : RoomEvent
    data class ConnectionStateChanged(val state: String) : RoomEvent
    data class Error(val message: String) : RoomEvent
}
