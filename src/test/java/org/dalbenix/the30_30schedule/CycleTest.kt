/*
 * Checks Cycle and CycleSession against the real clock: which stage and status a session has for a
 * given time left, what happens past its end, how pause and resume treat the time left, and that
 * the stored text reads back unchanged. Sessions come from runningSession, whose end is set
 * relative to Instant.now(), so the assertions allow a small tolerance where time passes during
 * the test.
 */
package org.dalbenix.the30_30schedule

import app.alarm.Cycle
import app.alarm.Cycle.CycleStatus
import app.cycle.CycleSession
import app.cycle.CycleStage
import app.notification.PreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import java.time.Instant

/** A running session of 10 work and 5 relax minutes that ends in [secondsLeft] seconds. */
fun runningSession(secondsLeft: Long, relaxSeconds: Long = 300) = CycleSession(
    true, CycleStage.STAGE_WORK, Instant.now().plusSeconds(secondsLeft),
    Duration.ofSeconds(600), Duration.ofSeconds(relaxSeconds), Duration.ofSeconds(600 + relaxSeconds)
)

@RunWith(RobolectricTestRunner::class)
class CycleTest {
    private val prefs = PreferenceStore.instance
    // A new Cycle on each access; it holds only the context, so every instance reads the same
    // store.
    private val cycle get() = Cycle(context)

    @Before
    fun setUp() = resetAppState()

    @Test
    fun stageAndStatusFollowTheClock() {
        // With 450 s left and 300 s of relax, 150 s of work remain: progress is (600 − 150) / 600
        // = 75 %, and the text shows 2:29 because a few milliseconds have passed and seconds are
        // truncated.
        val (working, workStatus) = cycle.getState(runningSession(450))
        assertEquals(CycleStatus.WORKING, workStatus)
        assertEquals(CycleStage.STAGE_WORK, working!!.stage)
        assertEquals(75.0, working.progress, 1.0)
        assertEquals("2:29", working.remainingInStageText)

        // With 240 s left, under the 300 s relax, the session is relaxing: (300 − 240) / 300 = 20
        // %.
        val (relaxing, relaxStatus) = cycle.getState(runningSession(240))
        assertEquals(CycleStatus.RELAXING, relaxStatus)
        assertEquals(CycleStage.STAGE_RELAX, relaxing!!.stage)
        assertEquals(20.0, relaxing.progress, 1.0)

        assertEquals(Pair(null, CycleStatus.FINISHED), cycle.getState(null))
    }

    @Test
    fun aSessionPastItsEndIsFinishedAndCleared() {
        // A session that ended a second ago is FINISHED and is removed from the store.
        prefs.saveSession(context, runningSession(-1))
        assertEquals(Pair(null, CycleStatus.FINISHED), cycle.getState(prefs.getSession(context)))
        assertNull(prefs.getSession(context))

        // update passes the FINISHED status through and gives no session to alert on.
        val (status, _, session) = cycle.update(runningSession(-1))
        assertEquals(CycleStatus.FINISHED, status)
        assertNull(session)
    }

    @Test
    fun pauseKeepsTheTimeLeftAndResumeGivesANewEnd() {
        // 20 work and 10 relax minutes make a 1800 s cycle, and start counts one session at once.
        prefs.setTimeForWork(context, 20)
        prefs.setTimeForRelax(context, 10)
        val started = cycle.start()
        assertEquals(1, prefs.getSessionsCompletedSinceAchievements(context))

        val paused = cycle.pause(started)
        assertFalse(paused.running)
        // Pausing fixes the time left, about 1800 s right after the start.
        assertEquals(1800.0, paused.timeRemainingAtStage.seconds.toDouble(), 1.0)
        assertEquals(Pair(paused, CycleStatus.PAUSED), cycle.getState(prefs.getSession(context)))

        // Resume sets a new end from the time left, here 100 s; since 100 s is under the 600 s
        // relax, the stored session reads as RELAXING.
        val resumed = cycle.resume(paused.copy(timeRemainingAtStage = Duration.ofSeconds(100)))
        assertTrue(resumed.running)
        val expectedEnd = Instant.now().plusSeconds(100)
        assertTrue(Duration.between(resumed.endTime, expectedEnd).abs() < Duration.ofSeconds(1))
        assertEquals(CycleStatus.RELAXING, cycle.getState(prefs.getSession(context)).second)
    }

    @Test
    fun theStoredTextIsReadBackUnchanged() {
        // A paused relaxing session checks that every field survives the text written by toString
        // and read by fromString.
        val session = runningSession(450).copy(running = false, stage = CycleStage.STAGE_RELAX)
        prefs.saveSession(context, session)
        assertEquals(session, prefs.getSession(context))
    }
}
