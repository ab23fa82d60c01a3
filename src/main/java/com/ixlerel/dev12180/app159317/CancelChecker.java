package com.ixlerel.dev12180.app159317;

/**
 * A cancel flag handed to a load or save, raised from another thread.
 */
public class CancelChecker implements CancelableTask {
    private volatile boolean cancelled;

    public CancelChecker() {
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
