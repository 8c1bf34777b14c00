/*
 * Hook through which the host app receives the SDK's log output.
 */
package com.dorrarex.SDK;

/**
 * Receives each line the SDK logs, with its android.util.Log priority.
 */
public interface LogProcListener {
    void onLogMessage(String message, int priority);
}
