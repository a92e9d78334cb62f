package com.renranor.datalock_resources;

/**
 * Retry hook: {@link com.renranor.datalock_resources.utils.AppConstants#handleError} calls it while a failed request
 * may still be repeated.
 */
public interface OnErrorListener {
    void onError();
}
