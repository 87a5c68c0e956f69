// Moved unchanged from src/main/java/app/vpn/DnsTask.kt (lines 6, 8-10, 12-13, 29, 186-210): the datatransport Uploader upload/retry step (run_net) and its imports and dispatch branch (library internals; nobody constructs DnsTask with a kind other than 0).
import app.actions.CallbackRouter
import app.net.NetworkHolder
import app.net.NetworkRetryTask
import app.retry.RetryCallback
import app.scheduler.RetryException
import app.store.TaskStore

            else -> run_net()

    private fun run_net() {
        val nh = first as NetworkHolder
        val cb = second as RetryCallback
        val rc = slot
        val done = target as Runnable

        val te = nh.executor
        try {
            val store = nh.store
            val r = CallbackRouter(8, store)
            (te as TaskStore).execute(r)
            val cm = nh.context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val ni = cm.activeNetworkInfo
            if (ni != null && ni.isConnected) {
                nh.process(cb, rc)
            } else {
                val rt = NetworkRetryTask(nh, cb, rc)
                (te as TaskStore).execute(rt)
            }
        } catch (e: RetryException) {
            nh.scheduler.schedule(cb, rc + 1, false)
        } finally {
            done.run()
        }
    }
