package app.cycle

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
    val endTime: Instant,
    val workDuration: Duration,
    val relaxDuration: Duration,
    val timeRemainingAtStage: Duration
) {
    val remainingInStage: Duration
        get() = if (stage == CycleStage.STAGE_WORK)
            timeRemainingAtStage - relaxDuration
        else
            timeRemainingAtStage

    /**
     * The time left in the stage as shown: minutes and seconds, such as 24:59.
     */
    val remainingInStageText: String
        get() = String.format("%d:%02d", remainingInStage.seconds / 60, remainingInStage.seconds % 60)

    /**
     * How far the current stage has gone, from 0 to 100.
     */
    val progress: Double
        get() {
            val length = if (stage == CycleStage.STAGE_WORK) workDuration else relaxDuration
            if (length.isZero) {
                return 100.0
            }
            val done = length - remainingInStage
            return (100.0 * done.toMillis() / length.toMillis()).coerceIn(0.0, 100.0)
        }

    /**
     * The stored text, read back by fromString.
     */
    override fun toString(): String = listOf(
        running,
        stage,
        endTime,
        workDuration,
        relaxDuration,
        timeRemainingAtStage
    ).joinToString(";")

    companion object {
        fun fromString(text: String): CycleSession {
            val parts = text.split(";")
            return CycleSession(
                parts[0].toBoolean(),
                CycleStage.valueOf(parts[1]),
                Instant.parse(parts[2]),
                Duration.parse(parts[3]),
                Duration.parse(parts[4]),
                Duration.parse(parts[5])
            )
        }
    }
}
