/*
 * Runs the worker's doWork and completes its future with the result, or with any thrown exception.
 */
package app.work

import androidx.work.CoroutineWorker

class DoWorkCoroutine(private val worker: CoroutineWorker) {
  suspend fun run() {
    val future = worker.future

    try {
      val result = worker.doWork()
      future.set(result)
    } catch (t: Throwable) {
      future.setException(t)
    }
  }
}
