package com.ixlerel.dev12180.app159317;

/**
 * A piece of work that another thread may ask to stop; the work polls isCancelled.
 */
public interface CancelableTask {
    void cancel();

    boolean isCancelled();
}
