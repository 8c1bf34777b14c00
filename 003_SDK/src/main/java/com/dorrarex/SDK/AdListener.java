package com.dorrarex.SDK;

/**
 * Callbacks that report a video ad's mute changes, skip, finish, watched point, start and errors.
 */
public interface AdListener {
    public void onSoundMuteChanged(final boolean muted, final int position);
    public void onPlayerSkip(final int position);
    public void onPlayerFinished();
    public void onWatchFinished();
    public void onError(final Error error);
    public void onPlayerStart(final int duration);
}
