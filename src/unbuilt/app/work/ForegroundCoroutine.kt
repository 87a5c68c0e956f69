package app.work

import androidx.work.CoroutineWorker

/**
 * Pairs a job future with the worker whose foreground info it should receive.
 */
class ForegroundCoroutine(
  private val jobFuture: JobFuture,
  private val worker: CoroutineWorker,
) {
  suspend fun run() {
    val target = jobFuture
    // No foreground info is provided, so the future is never completed here
    val foregroundInfo: Any? = throw IllegalStateException("Not implemented")
    target.future.set(foregroundInfo)
  }
}
