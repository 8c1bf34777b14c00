/*
 * Downloads one DownloadItem's URL to its file path on the calling thread, which is an executor
 * thread when run through call(). download() first checks whether the destination file already
 * exists, and if so it reports success with no request. Otherwise openConnection builds a GET
 * connection and the body streams into a sibling ".temp" file. Only a complete body is renamed
 * onto the destination. Progress goes out through a DownloadNotifier built from the item and
 * listener, as a start report followed by success or failure, and every path returns the item's
 * file path.
 */
package com.dorrarex.SDK;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

class DownloadTask implements Callable {
    private final DownloadItem item;
    private DownloadNotifier notifier;
    private final SSLContext sslContext;

    /**
     * Builds the notifier from the item and the given listener up front, so every report from
     * download() refers to this item. On API levels below 8, HTTP keep-alive is switched off for
     * the whole process through a system property.
     */
    public DownloadTask(DownloadItem item, SSLContext sslContext, DownloadListener notice) {
        this.item = item;
        this.notifier = new DownloadNotifier(this.item, notice);
        this.sslContext = sslContext;
        if (Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Returns a configured GET connection that is not yet connected, or null when the URL cannot
     * be converted to a URI; a malformed URL string throws MalformedURLException, which download()
     * catches and reports as a failure.
     */
    private HttpURLConnection openConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        if (Dorrarex.sharedInstance().isLoggingEnabled()){
            Logger.verbose("Dorrarex", "download :" + urlString);
        }

        URI uri = null;
        try {
            uri = url.toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if(uri == null){
            return null;
        }

        HttpURLConnection conn;
        // Only a case-insensitive "http" scheme gets a plain connection; every other scheme takes
        // the HTTPS branch, where a connection that is not HTTPS throws ClassCastException and
        // reaches download()'s catch.
        if (uri.getScheme().equalsIgnoreCase("http")) {
            conn = (HttpURLConnection) url.openConnection();
        } else {
            PinnedTrustManager.prepare();
            HttpsURLConnection oldNewClient = (HttpsURLConnection) url.openConnection();
            // The verifier hands every host check to the default hostname verifier at the moment
            // of the check, so host names are matched as the platform default would match them.
            oldNewClient.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            });
            conn = oldNewClient;
        }

        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Connection", "Keep-Alive");
        // Both connect and read give up after 30,000 ms (30 s); a timeout throws an IOException
        // that download() reports as a failure.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setRequestMethod("GET");

        // The keep-alive property is process-wide and is rewritten on every connection: off below
        // API level 8, on otherwise, overriding any earlier value.
        if (Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        } else {
            System.setProperty("http.keepAlive", "true");
        }
        conn.setDoOutput(false);
        return conn;

    }

    /**
     * The three report methods forward to the notifier, so they can only be used before
     * download()'s finally block clears it.
     */
    private void reportStart() {
        this.notifier.notifyStart();
    }

    private void reportFailure() {
        this.notifier.notifyFailure();
    }

    private void reportSuccess() {
        this.notifier.notifySuccess();
    }
    /**
     * Downloads the item unless its destination already exists and returns the item's file path on
     * every path, failures included; exceptions are caught, logged and reported as failure rather
     * than thrown.
     */
    public String download() {
        int count = 0;
        HttpURLConnection ucon = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        File destFile;
        File tmpFile = null;

        int statusCode = -1;

        // An existing destination counts as a finished download; partial bodies never land at this
        // path because they are written to the temp file first.
        destFile = new File(item.getFilePath());
        if(!destFile.exists()){
            try {
                // Names the worker thread for the request; the name is not restored afterwards.
                Thread.currentThread().setName("request.download()");
                reportStart();
                ucon = openConnection(item.getUrl());
                if (ucon == null) {
                    reportFailure();
                    return item.getFilePath();
                }
                statusCode = ucon.getResponseCode();
                InputStream is = null;

                String tmp = item.getFilePath() + ".temp";
                tmpFile = new File(tmp);
                // A leftover temp file is deleted before the status is checked, so an error status
                // leaves no temp file behind.
                if (tmpFile.exists()){
                    tmpFile.delete();
                }
                // Statuses 200 to 399 read the body; anything else, including -1 for a response
                // that is not valid HTTP, takes the error-stream branch.
                if (statusCode >= 200 && statusCode < 400) {
                    is = ucon.getInputStream();
                    bis = new BufferedInputStream(is);

                    // Parent directories are created first because FileOutputStream does not
                    // create them.
                    if(!tmpFile.getParentFile().exists()) {
                        tmpFile.getParentFile().mkdirs();
                    }
                    // A failed createNewFile is only logged; FileOutputStream below still opens or
                    // creates the file and throws if it cannot, which ends in the catch.
                    try
                    {
                        tmpFile.createNewFile();
                    }
                    catch (Exception e)
                    {
                        if (Dorrarex.sharedInstance().isLoggingEnabled()) {
                            Logger.error("Dorrarex", "create file Error[" + tmpFile + "]");
                        }

                    }

                    bos = new BufferedOutputStream(new FileOutputStream(tmpFile));
                    byte[] bytesIn = new byte[8192];
                    int read;
                    // Copies in 8192-byte chunks and stops early if the thread is interrupted, as
                    // ExecutorService.shutdownNow does; an early stop leaves count short of the
                    // content length, so the download is reported as failed.
                    while (!Thread.currentThread().isInterrupted() && (read = bis.read(bytesIn)) != -1) {
                        count += read;
                        bos.write(bytesIn, 0, read);
                    }
                    // The stream is closed and nulled here so the rename works on a closed file
                    // and finally does not close it again.
                    bos.flush();
                    bos.close();
                    bos = null;


                    // Success needs the bytes read to equal the Content-Length header: reads of
                    // 8192 and 1808 give 10000, matching a length of 10000, while a short read or
                    // a missing length (-1) fails.
                    if(count == ucon.getContentLength()) {
                        if (Dorrarex.sharedInstance().isLoggingEnabled()){
                            Logger.info("Dorrarex", "downloaded [" + item.getUrl() + "] to path: [" + tmpFile + "]");
                        }

                        // renameTo moves the complete temp file onto the destination; if that
                        // fails, an existing destination is deleted and the rename is tried once
                        // more.
                        boolean result = tmpFile.renameTo(destFile);

                        if (!result) {
                            if (destFile.exists()) {
                                destFile.delete();
                                Logger.warn("Dorrarex", "rename file failed,do delete file");
                            }

                            result = tmpFile.renameTo(destFile);
                            if (!result) {
                                Logger.error("Dorrarex", "rename file failed");
                                reportFailure();
                            }
                            else {
                                reportSuccess();
                            }
                        }
                        else {
                            reportSuccess();
                        }

                    } else {
                        if (Dorrarex.sharedInstance().isLoggingEnabled()){
                            Logger.warn("Dorrarex", "download failed [" + item.getUrl() + "] to path: [" + tmpFile + "]");
                        }
                        reportFailure();
                    }

                } else {
                    is = ucon.getErrorStream();

                    // On an error status, the error body is read byte by byte only so it can be
                    // logged, decoded as UTF-8.
                    bis = new BufferedInputStream(is);
                    ByteArrayOutputStream buf = new ByteArrayOutputStream(256);

                    int nextByte;
                    while ((nextByte = bis.read()) != -1) {
                        buf.write(nextByte);
                    }

                    if (Dorrarex.sharedInstance().isLoggingEnabled()){
                        Logger.warn("Dorrarex", "request [" + item.getUrl() + "] failed statusCode:" + statusCode + "response:" + buf.toString("UTF-8"));
                    }
                    buf.close();
                    reportFailure();
                }

                if (Dorrarex.sharedInstance().isLoggingEnabled()){
                    Logger.debug("Dorrarex", "task %s success." + item.getUrl());
                }
            } catch (Exception e) {
                if (Dorrarex.sharedInstance().isLoggingEnabled()){
                    Logger.errorWithThrowable("Dorrarex", "Got exception while trying to submit event data: ", e);
                }

                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e2) {
                    }
                }
                reportFailure();


            } finally {
                // Cleanup sits in finally so the streams and connection are released after
                // success, failure and exception alike.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                    }
                }

                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                    }
                }

                if (ucon != null && ucon instanceof HttpURLConnection) {
                    ucon.disconnect();
                }

                ++count;
                // Drops the task's reference to the notifier once the network path ends; no report
                // can be sent through this task afterwards.
                this.notifier = null;
            }
        } else {
            // An existing file skips the start report and goes straight to success.
            if (Dorrarex.sharedInstance().isLoggingEnabled()){
                Logger.debug("Dorrarex","request [" + item.getUrl() + "] did downloaded:");
            }
            reportSuccess();
        }

        return item.getFilePath();
    }

    /**
     * Executor entry point: runs download() on the executor's thread and returns the file path,
     * which a FutureTask exposes through get().
     */
    @Override
    public Object call() {
        return this.download();
    }
}
