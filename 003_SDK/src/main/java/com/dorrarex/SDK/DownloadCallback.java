/*
 * Package-private callback through which a creative download reports success or failure.
 */
package com.dorrarex.SDK;

interface  DownloadCallback{
   void onDownloadSuccess(AdCreative model);
   void onDownloadFailed(AdCreative model);
}
