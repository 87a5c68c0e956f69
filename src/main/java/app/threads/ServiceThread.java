package app.threads;

import com.renroren.obnovan.BlockerService;

/**
 * Background step for the blocker service. Kind 1 re-arms the blocker loop a moment after it has
 * launched a block or lock screen, so that screen is not launched again on every pass while it is
 * still coming to the front.
 */
public final class ServiceThread extends Thread {
    public final int kind;
    public final BlockerService service;

    public ServiceThread(int kind, BlockerService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        // 2000 ms covers the time the block screen takes to show and to be seen as the foreground
        // app; after that the loop skips ObnoVan's own screens by itself.
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
        }
        this.service.armed = true;
    }
}
