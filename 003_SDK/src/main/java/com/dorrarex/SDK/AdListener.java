package com.dorrarex.SDK;

/**
 * Callbacks that report an ad's readiness, position, start, stop, progress and errors.
 */
public interface AdListener {
    public void onStateChanged(final boolean isReady, final int errorCode);
    public void onPosition(final int position);
    public void onStart();
    public void onStop();
    public void onError(final Error error);
    public void onProgress(final int progress);
}
