/*
 * The two stages of a cycle session, work then relax.
 */
package app.cycle

enum class CycleStage { STAGE_WORK, STAGE_RELAX }
