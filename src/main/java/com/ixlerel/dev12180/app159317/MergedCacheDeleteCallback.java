package com.ixlerel.dev12180.app159317;

/**
 * Completion handler used when the file of a merged cache is deleted; it keeps the service and
 * path.
 */
final class MergedCacheDeleteCallback implements FileDeleteTask.Callback {

    final AudioCacheService service;
    final String filePath;

    MergedCacheDeleteCallback(AudioCacheService service, String filePath) {
        this.service = service;
        this.filePath = filePath;
    }

    @Override
    public final void onComplete(boolean result) {
        // the outcome of removing a merged cache file is not acted upon
    }
}
