package app.constraints

import flow.FlowSink

class TriggerSelectCoroutine(
  private val triggers: Array<ConstraintState?>,
  private val collector: FlowSink<ConstraintState>,
) {
  suspend fun run() {
    // The first state that differs from the default wins, otherwise the default is emitted
    val defaultEmission: ConstraintState = DefaultConstraintState
    // A null entry also differs from the default, so it ends the search and then yields the
    // default.
    val emission = triggers.firstOrNull { it != defaultEmission }
    collector.emit(emission ?: defaultEmission)
  }
}
