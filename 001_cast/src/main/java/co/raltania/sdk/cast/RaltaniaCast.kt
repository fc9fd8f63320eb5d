package co.raltania.sdk.cast

import org.json.JSONObject
import org.webrtc.VideoTrack

/**
 * Names shared by cast rooms: the events a room reports to the app and the roles a client can take.
 */
object RaltaniaCast {

    /**
     * Implemented by apps to hear from a room. Calls come on background threads (the socket's and
     * the stats poller's), not on the main thread.
     */
    interface CastEventListener {
        /** The room was joined; [data] holds "status" and "roomId". */
        fun onJoined(data: JSONObject)

        fun onError(message: String)

        /** A video track to show: a remote peer's under its peer id, the camera's under "local". */
        fun onVideoTrack(track: VideoTrack, peerId: String)

        /** A peer ("local" for this client) started or stopped speaking. */
        fun onActiveSpeaker(peerId: String, isSpeaking: Boolean)

        /** Another peer left the room; [data] is the server's event. */
        fun onPeerLeft(data: JSONObject)

        /** A room message from another peer, with its payload as JSON text. */
        fun onMessage(event: String, data: String)
    }

    /** A client's role in a room; [getRole] is the name the server knows it by. */
    enum class CastRole(private val role: String) {
        /** Sends its microphone (and camera) to the room. */
        BROADCASTER("broadcaster"),

        /** Only listens. */
        AUDIENCE("audience");

        fun getRole(): String = role
    }
}
