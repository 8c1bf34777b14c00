/*
 * Request manager whose initialize does nothing and whose getCallback returns a responseCallback
 * field this class never assigns, so it is null.
 */
package com.dorrarex.SDK;

import android.content.Context;

class DefaultRequestManager extends BaseRequestManager {

    DefaultRequestManager(Dorrarex dorrarex) {
        super(dorrarex);
    }

    @Override
    public void initialize(Context context) {
    }

    @Override
    public ResponseCallback getCallback() {
        return responseCallback;
    }

    private ResponseCallback responseCallback;
}
