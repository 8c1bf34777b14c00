/*
 * Callbacks for a splash ad being closed, shown, failing, or clicked.
 */
package com.dorrarex.SDK;

public interface SplashADEventListener {
    void onSplashADClosed();
    void onShowSplashPresentView();
    void onShowSplashError(String error);
    void onSplashADClicked();
}
