/*
 * Records which splash ad is ready in the private "splash" SharedPreferences and draws it as an
 * overlay. cacheSplashImage writes the ad key, image path and target URL once the image file
 * exists. canShowSplash and showSplash read these back, and clearSplashCache deletes both the file
 * and the entries. The static listener set through setDownloadEventListener learns whether caching
 * worked, and showSplash counts down on the main thread and removes its own overlay.
 */
package com.dorrarex.SDK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Keeps the preloaded splash image (SharedPreferences "splash") and shows it with its countdown.
 */
class SplashAdHelper {
    private static final String PREFS = "splash";
    private static final String KEY_ADID = "splash_adid";
    private static final String KEY_IMAGE_PATH = "splash_image_path";
    private static final String KEY_TARGET_URL = "splash_target_url";
    /**
     * Countdown length in seconds when showSplash gets neither a displayTime nor a duration.
     */
    private static final int DEFAULT_SECONDS = 5;

    /**
     * Static, so one listener serves every caller; while it is null, caching results go
     * unreported.
     */
    private static EventListener downloadListener;

    interface SplashAdCallback {
        void onClicked(String targetUrl);

        void onShown();

        void onClosed(boolean success);

        void onError(Error error, int closeReason);
    }

    public static boolean isImageCached(String imagePath) {
        // Null or empty paths count as not cached, so callers need no separate null check.
        return !TextUtils.isEmpty(imagePath) && new File(imagePath).exists();
    }

    /**
     * Records the downloaded image as the splash to show and tells the download listener; a
     * missing image is reported as unavailable.
     */
    public static void cacheSplashImage(Context context, String key, String imagePath, String targetUrl) {
        // The ad key is passed to onAdUnavailable and nothing is written, so any splash recorded
        // earlier stays in place.
        if (!isImageCached(imagePath)) {
            if (downloadListener != null) {
                downloadListener.onAdUnavailable(key);
            }
            return;
        }
        // apply writes to disk later, but the in-memory preferences change at once, so an
        // immediate canShowSplash already sees the new values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ADID, key)
                .putString(KEY_IMAGE_PATH, imagePath)
                .putString(KEY_TARGET_URL, targetUrl)
                .apply();
        if (downloadListener != null) {
            downloadListener.onAdPlayableChanged(true);
        }
    }

    public static boolean canShowSplash(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Both an ad key and an existing file are required, so a file removed outside
        // clearSplashCache hides the splash.
        return !TextUtils.isEmpty(sp.getString(KEY_ADID, null)) && isImageCached(sp.getString(KEY_IMAGE_PATH, null));
    }

    public static void setDownloadEventListener(EventListener listener) {
        downloadListener = listener;
    }

    public static void clearSplashCache(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String imagePath = sp.getString(KEY_IMAGE_PATH, null);
        // The result of delete is ignored; the entries are cleared either way.
        if (imagePath != null) {
            new File(imagePath).delete();
        }
        sp.edit().clear().apply();
    }

    /**
     * Shows the cached image over the container (the activity's content when null) and counts
     * down displayTime seconds, else duration; then removes it and reports the close.
     */
    public static void showSplash(Activity activity, ViewGroup container, Integer duration, final String targetUrl,
                                  Integer displayTime, final SplashAdCallback callback) {
        String imagePath = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_IMAGE_PATH, null);
        // A file that exists but does not decode gives a null bitmap and takes the same error
        // path.
        Bitmap bitmap = isImageCached(imagePath) ? BitmapFactory.decodeFile(imagePath) : null;
        if (bitmap == null) {
            // On this path nothing is added to the view tree and onShown is never called.
            callback.onError(new Error("no splash ad resource"), 0);
            return;
        }
        // With no container, the overlay covers the activity's whole content frame.
        final ViewGroup parent = container != null ? container : (ViewGroup) activity.findViewById(android.R.id.content);
        final FrameLayout splashView = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(bitmap);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClicked(targetUrl);
            }
        });
        final TextView countdown = new TextView(activity);
        countdown.setTextColor(Color.WHITE);
        countdown.setBackgroundColor(Color.argb(160, 0, 0, 0));
        countdown.setPadding(16, 8, 16, 8);
        splashView.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        splashView.addView(countdown, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        parent.addView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Called right after the overlay is attached and before the first countdown tick runs.
        callback.onShown();

        // displayTime takes precedence over duration, and duration over the default; for example,
        // displayTime null and duration 3 gives 3 seconds.
        final int seconds = displayTime != null ? displayTime : (duration != null ? duration : DEFAULT_SECONDS);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            // The counter lives inside the Runnable, so each showSplash call has its own
            // countdown.
            private int left = seconds;

            @Override
            public void run() {
                // With seconds = 3 the label shows 3s, 2s and 1s a second apart, and the fourth
                // run removes the overlay about 3 seconds in; zero or a negative value closes it
                // on the first run.
                if (left <= 0) {
                    parent.removeView(splashView);
                    // Always true here; the failure case goes through onError instead.
                    callback.onClosed(true);
                    return;
                }
                countdown.setText(left + "s");
                left--;
                handler.postDelayed(this, 1000);
            }
        });
    }
}
