package co.raltania.sdk.cast

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.AudioManager
import android.os.Looper.getMainLooper
import co.raltania.sdk.RaltaniaBase
import co.raltania.sdk.RaltaniaStubServer
import co.raltania.sdk.auth.RaltaniaAuth
import io.socket.client.Manager
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mediasoup.droid.Producer
import org.mediasoup.droid.Transport
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.VideoTrack

/** Two clients, "alice" broadcasting and "bob" listening, in one room on the stand-in Cast server. */
@RunWith(RobolectricTestRunner::class)
class RaltaniaMediasoupClientTest {

    /** Every room event as one line of text. */
    private class Events : RaltaniaCast.CastEventListener {
        /**
         * Lines are written from the socket's and the stats poller's threads while the test thread
         * reads them, hence a copy-on-write list.
         */
        val lines = CopyOnWriteArrayList<String>()
        override fun onJoined(data: JSONObject) { lines += "joined:${data.optString("roomId")}" }
        override fun onError(message: String) { lines += "error:$message" }
        override fun onVideoTrack(track: VideoTrack, peerId: String) { lines += "video:$peerId" }
        override fun onActiveSpeaker(peerId: String, isSpeaking: Boolean) { lines += "speaker:$peerId:$isSpeaking" }
        override fun onPeerLeft(data: JSONObject) { lines += "left:${data.optString("peerId")}" }
        override fun onMessage(event: String, data: String) { lines += "message:$event:$data" }
        /**
         * Lines are never cleared, so a matching line from earlier in the same test also satisfies
         * the wait.
         */
        fun await(prefix: String) = waitFor { lines.any { it.startsWith(prefix) } }
    }

    private val context = RuntimeEnvironment.getApplication()
    /**
     * This is Robolectric's AudioManager, whose mode and speakerphone state the client's audio
     * routing changes.
     */
    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private lateinit var server: RaltaniaStubServer
    /**
     * Keeps every client made in a test so that tearDown can make each one leave its room.
     */
    private val clients = mutableListOf<RaltaniaMediasoupClient>()
    private val alice = Events()
    private val bob = Events()
    private lateinit var a: RaltaniaMediasoupClient
    private lateinit var b: RaltaniaMediasoupClient

    @Before
    fun setUp() {
        server = RaltaniaStubServer()
        RaltaniaBase.init("test-project", server.baseUrl, castBaseUrl = server.baseUrl)
    }

    @After
    fun tearDown() {
        // Some clients have already left by now; the last test shows that a second leaveRoom does
        // no harm.
        clients.forEach { it.leaveRoom() }
        server.close()
        // currentUser is one global value, so it is cleared before the next test.
        RaltaniaAuth.getInstance().currentUser = null
    }

    private fun client(events: Events, egl: EglBase.Context? = null) =
        RaltaniaMediasoupClient(context, egl, events).also { clients += it }

    private fun RaltaniaMediasoupClient.enter(uid: String, events: Events, broadcaster: Boolean) = apply {
        // The uid set here is the peer id the other side sees, as in "video:alice". Clients
        // therefore enter one at a time, each awaiting its own joined line before the next one
        // changes the shared user.
        RaltaniaAuth.getInstance().currentUser = RaltaniaAuth.User(uid)
        connect("room1", "token", isBroadcaster = broadcaster)
        events.await("joined:room1")
    }

    /** alice joins as broadcaster (with video when [egl] is given), then bob as listener. */
    private fun room(egl: EglBase.Context? = null) {
        a = client(alice, egl).enter("alice", alice, broadcaster = true)
        b = client(bob).enter("bob", bob, broadcaster = false)
    }

    private fun addFrontCamera() {
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT)
        // Registers a front-facing camera with id "1" on the shadow CameraManager, so the
        // broadcaster has a camera to capture.
        shadowOf(context.getSystemService(CameraManager::class.java)!!).addCamera("1", front)
    }

    /**
     * Reads a private field of the client by name and returns null when the field holds null. A
     * wrong type only shows up where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> RaltaniaMediasoupClient.field(name: String): T? =
        RaltaniaMediasoupClient::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T?

    private fun audioProducer(client: RaltaniaMediasoupClient): Producer {
        // The producer is made asynchronously after the join, so this waits until the field is
        // set.
        waitFor { client.field<Producer>("localAudioProducer") != null }
        return client.field("localAudioProducer")!!
    }

    @Test
    fun broadcasterJoinsAndListenerConsumesItsAudioAndVideo() {
        addFrontCamera()
        room(EglBase.create().eglBaseContext)
        // bob sees alice's camera under her peer id, and alice sees her own under "local".
        bob.await("video:alice")
        alice.await("video:local")
        // Remote audio arrived at bob and was routed for a call
        waitFor { audioManager.mode == AudioManager.MODE_IN_COMMUNICATION }
        // bob only listens, so it never opens a send transport.
        assertNull(b.field("sendTransport"))
        assertTrue(alice.lines.none { it.startsWith("error") } && bob.lines.none { it.startsWith("error") })
    }

    @Test
    fun emptyTokenIsRefused() {
        client(alice).connect("room1", "")
        alice.await("error:Join Room Error: roomId and token are required")
        assertTrue(alice.lines.none { it.startsWith("joined") })
    }

    @Test
    fun roomMessagesReachTheOtherPeerAndGiftsAreDeduplicated() {
        room()
        val gift = JSONObject().put("gift", "rose")
        a.sendRoomBroadcast("CHAT", JSONObject().put("text", "hi"))
        a.sendRoomBroadcast("GIFT", gift)
        // The repeated GIFT is sent within the deduplication window, while the two identical CHATs
        // must both arrive.
        a.sendRoomBroadcast("GIFT", gift)
        a.sendRoomBroadcast("CHAT", JSONObject().put("text", "hi"))
        // The last CHAT was sent after both GIFTs, so waiting for two CHATs gives the duplicate
        // GIFT time to arrive before the test checks that only one was delivered.
        waitFor { bob.lines.count { it == "message:CHAT:{\"text\":\"hi\"}" } == 2 }
        assertEquals(listOf("message:GIFT:{\"gift\":\"rose\"}"), bob.lines.filter { it.startsWith("message:GIFT") })
        // The same gift after the 1200 ms window is a new gift
        Thread.sleep(1300)
        a.sendRoomBroadcast("GIFT", gift)
        waitFor { bob.lines.count { it.startsWith("message:GIFT") } == 2 }
        // The sender never hears its own room messages.
        assertTrue(alice.lines.none { it.startsWith("message") })
    }

    @Test
    fun listeningRoleClosesProducersAndBroadcastingProducesAgain() {
        room()
        val first = audioProducer(a)
        a.setClientRole(RaltaniaCast.CastRole.AUDIENCE)
        // Taking the audience role tells the other peer that alice stopped speaking, closes her
        // producer and drops her send transport.
        bob.await("speaker:alice:false")
        assertTrue(first.isClosed)
        assertNull(a.field("sendTransport"))
        a.startBroadcastingAudio()
        // Broadcasting again makes a new producer, told apart from the closed one by its id.
        waitFor { a.field<Producer>("localAudioProducer")?.id.let { it != null && it != first.id } }
    }

    @Test
    fun listeningRoleStopsTheCameraAndBroadcastingStartsItAgain() {
        addFrontCamera()
        room(EglBase.create().eglBaseContext)
        alice.await("video:local")
        val track = a.localVideoTrack!!
        a.setClientRole(RaltaniaCast.CastRole.AUDIENCE)
        // Listening disables the camera track and drops the capturer. Broadcasting again must
        // create a new track object and a new capturer.
        assertFalse(track.enabled())
        assertNull(a.videoCapturer)
        a.startBroadcastingAudio()
        waitFor { a.localVideoTrack.let { it != null && it !== track } && a.videoCapturer != null }
    }

    @Test
    fun reconnectReleasesThePreviousJoinAndItsPolling() {
        a = client(alice).enter("alice", alice, broadcaster = true)
        val producer = audioProducer(a)
        val track = a.field<AudioTrack>("localAudioTrack")!!
        val send = a.field<Transport>("sendTransport")!!
        val recv = a.field<Transport>("recvTransport")!!
        val timer = a.field<Timer>("statsTimer")!!
        // Drop the connection under the socket: it reconnects and joins again
        val engine = Manager::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(a.socket!!.io())
        (engine as io.socket.engineio.client.Socket).close()
        // A second joined line and a new stats timer show that the fresh join happened.
        waitFor { alice.lines.count { it == "joined:room1" } == 2 && a.field<Timer>("statsTimer") !== timer }
        // The previous join's producer, both of its transports and its microphone track were
        // closed or disabled when that join was replaced.
        assertTrue(producer.isClosed && send.isClosed && recv.isClosed)
        assertFalse(track.enabled())
        // A cancelled timer takes no more tasks
        assertThrows(IllegalStateException::class.java) { timer.schedule(object : TimerTask() { override fun run() {} }, 0) }
        // The new join produces audio again, under a new producer id.
        waitFor { a.field<Producer>("localAudioProducer")?.id.let { it != null && it != producer.id } }
    }

    @Test
    fun muteAudioPausesTheProducerAndSpeakerphoneReachesAudioManager() {
        room()
        val producer = audioProducer(a)
        a.muteAudio(true)
        // Muting pauses the producer rather than closing it, so unmuting resumes the same
        // producer.
        assertTrue(producer.isPaused)
        a.muteAudio(false)
        assertFalse(producer.isPaused)
        a.setSpeakerphoneOn(true)
        assertTrue(audioManager.isSpeakerphoneOn)
        a.setSpeakerphoneOn(false)
        assertFalse(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun serverMusicStartsAndStops() {
        val results = LinkedBlockingQueue<String>()
        client(alice).startServerMusic("http://127.0.0.1/song.mp3") { ok, msg -> results += "$ok:$msg" }
        // Before connecting, the callback comes at once with false. A poll with no wait proves
        // that it ran before startServerMusic returned.
        assertEquals("false:Not connected to room", results.poll())
        room()
        a.startServerMusic("") { ok, msg -> results += "$ok:$msg" }
        assertEquals("false:audioUrl is required", results.poll(10, SECONDS))
        a.startServerMusic("http://127.0.0.1/song.mp3", loop = true) { ok, id -> results += "$ok:$id" }
        // On success the second value is a 36-character id of hex digits and dashes rather than a
        // message.
        assertTrue(results.poll(10, SECONDS)!!.matches(Regex("true:[0-9a-f-]{36}")))
        a.stopServerMusic { results += "stopped:$it" }
        assertEquals("stopped:true", results.poll(10, SECONDS))
        // The server's music appears to the room as the peer "server-music", and bob is told it
        // stopped speaking once the music stops.
        bob.await("speaker:server-music:false")
    }

    @Test
    fun pingAndActiveSpeakersComeFromTransportStats() {
        addFrontCamera()
        room(EglBase.create().eglBaseContext)
        // Bob's inbound-rtp stats are matched to alice by the ssrc of her first audio encoding.
        val ssrc = JSONObject(audioProducer(a).rtpParameters).getJSONArray("encodings").getJSONObject(0).getLong("ssrc")
        // Both of alice's producers consumed, so bob cannot fall back on a lone producer's peer
        waitFor { b.field<Map<*, *>>("consumersMap")!!.size == 2 }
        // A media-source audio level of 0.05 on alice's send transport is enough for her to see
        // herself speaking.
        a.field<Transport>("sendTransport")!!.setStats("""[{"type":"media-source","audioLevel":0.05}]""")
        alice.await("speaker:local:true")
        val recv = b.field<Transport>("recvTransport")!!
        // A candidate-pair round trip of 0.005 s must read as a 15 ms ping, and a level of 0.3 on
        // alice's ssrc as her speaking.
        recv.setStats("""[{"type":"candidate-pair","currentRoundTripTime":0.005},{"type":"inbound-rtp","ssrc":$ssrc,"audioLevel":0.3}]""")
        bob.await("speaker:alice:true")
        waitFor { b.getCurrentPing() == 15L }
        // With only a remote-inbound round trip of 1.5 s the ping must read 999, and a level of
        // 0.04 counts as silence.
        recv.setStats("""[{"type":"remote-inbound-rtp","roundTripTime":1.5},{"type":"inbound-rtp","ssrc":$ssrc,"audioLevel":0.04}]""")
        bob.await("speaker:alice:false")
        waitFor { b.getCurrentPing() == 999L }
    }

    @Test
    fun leaveRoomTellsTheOtherPeerAndIsHarmlessTwice() {
        room()
        a.leaveRoom()
        // bob learns that alice left. A second leaveRoom neither throws nor disconnects bob.
        bob.await("left:alice")
        a.leaveRoom()
        assertFalse(a.isConnected())
        assertTrue(b.isConnected())
    }
}

/** Polls [done] for up to 10 s, running what the main looper has queued meanwhile. */
private fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Once the 10 s deadline passes, check throws IllegalStateException with "Timed out".
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        // Runs the work posted to the main looper, where Retrofit delivers its answers; without
        // this it would never run while the test thread waits here.
        shadowOf(getMainLooper()).idle()
        // The short sleep lets socket and media threads make progress between checks.
        Thread.sleep(20)
    }
}
