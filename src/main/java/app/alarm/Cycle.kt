package app.alarm

import android.content.Context
import app.cycle.CycleSession
import app.cycle.CycleStage
import app.notification.PreferenceStore
import java.time.Duration
import java.time.Instant

/**
 * Starts, pauses, resumes and ends the cycle kept in PreferenceStore, and tells its state at the
 * current moment.
 */
class Cycle(private val context: Context) {
    enum class CycleStatus { WORKING, RELAXING, PAUSED, FINISHED }

    /**
     * Stores a new running session of the set work and relax minutes and schedules its first
     * alert, since no screen may be open to do it.
     */
    fun start(): CycleSession {
        val work = Duration.ofSeconds(60L * PreferenceStore.instance.getTimeForWork(context))
        val relax = Duration.ofSeconds(60L * PreferenceStore.instance.getTimeForRelax(context))
        val total = work + relax
        val session = CycleSession(true, CycleStage.STAGE_WORK, Instant.now().plus(total), work, relax, total)
        PreferenceStore.instance.saveSession(context, session)
        // A started session is counted at once; checkAchievements holds it back while it runs.
        PreferenceStore.instance.incrementSessionsCompletedSinceAchievements(context)
        AlarmScheduler.scheduleAlert(context, session)
        return session
    }

    fun pause(session: CycleSession): CycleSession {
        val paused = atNow(session).copy(running = false)
        PreferenceStore.instance.saveSession(context, paused)
        return paused
    }

    fun resume(session: CycleSession): CycleSession {
        val resumed = session.copy(running = true, endTime = Instant.now().plus(session.timeRemainingAtStage))
        PreferenceStore.instance.saveSession(context, resumed)
        return resumed
    }

    fun clear() {
        PreferenceStore.instance.clearSession(context)
    }

    /**
     * The session as it stands now, with its status. A running session whose end has passed is
     * FINISHED and is cleared from the store.
     */
    fun getState(session: CycleSession?): Pair<CycleSession?, CycleStatus> {
        return when {
            session == null -> Pair(null, CycleStatus.FINISHED)
            !session.running -> Pair(session, CycleStatus.PAUSED)
            Instant.now() > session.endTime -> {
                clear()
                Pair(null, CycleStatus.FINISHED)
            }
            else -> atNow(session).let {
                Pair(it, if (it.stage == CycleStage.STAGE_RELAX) CycleStatus.RELAXING else CycleStatus.WORKING)
            }
        }
    }

    /**
     * Brings the session up to the clock and stores it. The third part is the running session to
     * alert on, or null when the cycle is over or paused.
     */
    fun update(session: CycleSession): Triple<CycleStatus, CycleStage, CycleSession?> {
        val (current, status) = getState(session)
        if (current == null || status == CycleStatus.PAUSED) {
            return Triple(status, session.stage, null)
        }
        PreferenceStore.instance.saveSession(context, current)
        return Triple(status, current.stage, current)
    }

    private fun atNow(session: CycleSession): CycleSession {
        if (!session.running) {
            return session
        }
        val now = Instant.now()
        val remaining = if (now > session.endTime) Duration.ZERO else Duration.between(now, session.endTime)
        return session.copy(
            stage = if (remaining < session.relaxDuration) CycleStage.STAGE_RELAX else CycleStage.STAGE_WORK,
            timeRemainingAtStage = remaining
        )
    }
}
