/*
 * upload sends the queued logs, and Callback receives either the entries sent or a failure reason.
 */
package com.dorrarex.SDK.d.upload;

import java.util.List;

public interface Uploader {
    interface Callback {
        void onSuccess(List list);

        void onFailure(String failureReason);
    }

    void upload(Callback callback);
}
