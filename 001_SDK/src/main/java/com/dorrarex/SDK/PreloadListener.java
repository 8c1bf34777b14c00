/*
 * Reports whether an ad creative finished preloading or failed.
 */
package com.dorrarex.SDK;

interface PreloadListener {
    void onReady(AdCreative adItem);

    void onFailed(AdCreative adItem);
}
