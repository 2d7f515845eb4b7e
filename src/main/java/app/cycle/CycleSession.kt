package app.cycle

import c.b.a.a.b_2
import c.b.a.a.c_2
import java.time.Duration
import java.time.Instant

/**
 * One cycle: work for workDuration, then relax for relaxDuration, ending at endTime while it runs.
 * timeRemainingAtStage is the time left until the end of the whole cycle, so the relax stage is
 * its final relaxDuration. A paused session keeps timeRemainingAtStage and no longer uses endTime.
 */
data class CycleSession(
    val running: Boolean,
    val stage: CycleStage,
    val endTime: b_2,
    val workDuration: c_2,
    val relaxDuration: c_2,
    val timeRemainingAtStage: c_2
) {
    val remainingInStage: c_2
        get() = if (stage == CycleStage.STAGE_WORK)
            c_2(timeRemainingAtStage.duration - relaxDuration.duration)
        else
            timeRemainingAtStage

    /**
     * How far the current stage has gone, from 0 to 100.
     */
    val progress: Double
        get() {
            val length = if (stage == CycleStage.STAGE_WORK) workDuration else relaxDuration
            if (length.duration.isZero) {
                return 100.0
            }
            val done = length.duration - remainingInStage.duration
            return (100.0 * done.toMillis() / length.duration.toMillis()).coerceIn(0.0, 100.0)
        }

    /**
     * The stored text, read back by fromString.
     */
    override fun toString(): String = listOf(
        running,
        stage,
        endTime.instant,
        workDuration.duration,
        relaxDuration.duration,
        timeRemainingAtStage.duration
    ).joinToString(";")

    companion object {
        fun fromString(text: String): CycleSession {
            val parts = text.split(";")
            return CycleSession(
                parts[0].toBoolean(),
                CycleStage.valueOf(parts[1]),
                b_2(Instant.parse(parts[2])),
                c_2(Duration.parse(parts[3])),
                c_2(Duration.parse(parts[4])),
                c_2(Duration.parse(parts[5]))
            )
        }
    }
}
