/*
 * Registers a listener on a rule's shared state and keeps it registered until the sink closes.
 * Under the state lock, the first listener computes the initial state and starts tracking. Each
 * newly added listener gets the current state at once, and a duplicate is skipped. awaitClose then
 * runs RemoveListener.
 */
package app.filter

import app.channels.ProducerChannel
import app.coroutines.awaitClose
import app.trackers.TrackerLog
import app.work.Logger

class RuleStateObserver(private val rule: RuleFilter) {
  suspend fun run(sink: ProducerChannel) {
    val listener = StateListener(rule, sink)
    with(rule.state) {
      synchronized(lock) {
        if (pending.add(listener)) {
          // The first listener reads the initial state and starts tracking
          if (pending.size == 1) {
            current = compute()
            Logger.get().debug(TrackerLog.TAG, "${this::class.java.simpleName}: initial state = $current")
            start()
          }

          listener.onState(current)
        }
      }
    }
    awaitClose(sink, RemoveListener(rule, listener))
  }
}
