/*
 * Callbacks for playback state, progress, buffering, completion, closing and errors.
 */
package com.dorrarex.SDK;

public interface PlayerListener {
    void onStateChanged(boolean state, int code);

    void onProgress(int progress);

    void onCompleted();

    void onClosed();

    void onError(Error error);

    void onBuffering(int percent);
}
