/*
 * Plays media through the example's play helper and checks which events fire, by each line's first
 * word, and that the figures are cleared after stop.
 */
package com.npaw.youbora.lib6.media3

import com.npaw.youbora.lib6.media3.Media3AdapterExample.Companion.SHIPPED_WAV
import com.npaw.youbora.lib6.media3.Media3AdapterExample.Companion.newAdapter
import com.npaw.youbora.lib6.media3.Media3AdapterExample.Companion.play
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Media3AdapterTest {
    private val adapter = newAdapter()

    @After
    fun release() = adapter.player.release()

    @Test
    fun playsToTheEndWithStartJoinStopAndResetsTheFigures() {
        // Buffering before join goes unreported, and STATE_ENDED fires stop.
        val lines = play(adapter, SHIPPED_WAV)
        assertEquals(listOf("start", "join", "stop"), lines.map { it.substringBefore(' ') })
        // Listeners read the figures before reset; the trailing space pins the URL's end.
        assertTrue(lines.last(), lines.last().contains("urlToParse=$SHIPPED_WAV "))
        assertNull(adapter.analyticsListener.urlToParse)
    }

    @Test
    fun missingFileFiresTheErrorThenStop() {
        val lines = play(adapter, "file:/missing/tone.wav")
        // The file never plays, so it never joins; the error comes before STATE_IDLE fires stop.
        assertEquals(listOf("start", "error", "stop"), lines.map { it.substringBefore(' ') })
        assertTrue(lines[1], lines[1].contains("errorCode=ERROR_CODE_IO_FILE_NOT_FOUND"))
    }

    @Test
    fun unregisterListenersRemovesBothListenersFromThePlayer() {
        adapter.unregisterListeners()
        // Without either listener, nothing fires and no URL is recorded.
        assertEquals(emptyList<String>(), play(adapter, SHIPPED_WAV))
        assertNull(adapter.analyticsListener.urlToParse)
    }
}
