/*
 * Plays an ad video full screen or inside a scaled, percent-positioned box, and reports playback
 * events to an AdListener. newInstance packs the URL, ad type, close delay, margins, aspect ratio
 * and scale into arguments, which onCreate reads. onCreateView and applyContainerLayout size the
 * container, and onViewCreated adds the VideoView, countdown label, mute toggle and hidden close
 * button. onPrepared starts playback and a 700 ms progress loop that updates the countdown, shows
 * the close button and reports watch progress. Completion, error and destroy all go through
 * releasePlayer. The host activity must implement OnFragmentInteractionListener, or attaching
 * throws.
 */
package com.dorrarex.SDK;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorrarex.SDK.percent.PercentLayoutHelper;
import com.dorrarex.SDK.percent.PercentRelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface.
 * Use the {@link VideoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VideoFragment extends Fragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {
    // the fragment initialization parameters
    private static final String ARG_VIDEO_URL = "param1";
    /**
     * Argument keys used by newInstance and onCreate. The other arguments use literal keys that
     * must match in both places.
     */
    private static final String ARG_AD_TYPE = "param2";
    /**
     * Set by the first close tap and by releasePlayer. While it is true, further close taps are
     * ignored.
     */
    private boolean closing = false;
    private AdListener callback;
    private String videoUrl;
    private String adType;
    private MediaPlayer mediaPlayer;
    /**
     * The playback position in milliseconds, saved in onPause so that onResume can seek back to
     * it.
     */
    private int savedPosition;
    /**
     * The close button is shown once the whole seconds remaining are at or below this value.
     */
    private int showCloseSeconds;
    /**
     * Source of view ids for nextViewId. It starts at 1 because RelativeLayout rules need
     * positive, distinct ids.
     */
    private final static AtomicInteger idGenerator = new AtomicInteger(1);
    private final static float buttonAlpha = 0.8f;
    /**
     * Each of these dp sizes is multiplied by the scale computed in onViewCreated before dpToPx
     * converts it, so the controls shrink along with the video.
     */
    private final static float buttonSize = 85f/3f; //单位:dp
    private final static float buttonMargin = 50f/3f; //单位:dp
    private final static float timerTextSize = 40f/3f; //单位:dp
    private final static float timerWidth = 210f/3f; //单位:dp
    private final static float timerHeight = 65f/3f; //单位:dp
    private final static float timerTopMargin = 20; //单位:dp
    private final static float reservedSize = 145f/3f; //单位:dp
    private final static float timerRightMargin = 10f/3f;//单位:dp
    private final static String defaultTextColor = "#dadada";
    private final static String highlightColor = "#ea2121";
    /**
     * The two-character label and the one-character suffix are assumed by the span indexes in the
     * progress loop, which highlight characters 2 up to length minus 1.
     */
    private final static String adLabel = "广告";
    private final static String secondsSuffix = "秒";
    private final static String showCloseKey = "showclose";
    /**
     * Both are refreshed by the progress loop. currentSecond is the position passed to the mute
     * and skip callbacks, so it can be up to one tick, 700 ms, behind.
     */
    private int durationSeconds;
    private int currentSecond;
    private float scaleFactor = 0.8f;
    /**
     * Zero means no scale was supplied. onViewCreated then derives the control scale from the
     * margins.
     */
    private float videoScale;
    private float aspectRatio;
    private float topMarginPercent;
    private float leftMarginPercent;

    /**
     * Tracks the toggle state chosen by the user. onPrepared applies it to each newly prepared
     * player.
     */
    private boolean muted;
    /**
     * This handler drives both the progress loop and the delayed close. releasePlayer clears its
     * queue and sets it to null.
     */
    private Handler handler = new Handler();
    private VideoView videoView;
    private TextView countdownText;
    private ImageButton soundButton;
    private ImageButton closeButton;
    /**
     * Built by startProgressUpdates. It reposts itself through handler, so it runs until the
     * handler is cleared.
     */
    private Runnable progressUpdater;
    private ViewGroup videoContainer;

    public VideoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param showCloseSeconds 剩余多少秒时显示关闭按钮
     * @return A new instance of fragment VideoFragment.
     */
    public static VideoFragment newInstance(String videoUrl,
                                            String adType,
                                            int showCloseSeconds,
                                            float topMarginPercent,
                                            float leftMarginPercent,
                                            float aspectRatio,
                                            float videoScale) {
        // Storing the values in the arguments Bundle instead of fields lets them survive when the
        // framework recreates the fragment.
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoUrl);
        args.putString(ARG_AD_TYPE, adType);
        args.putInt(showCloseKey, showCloseSeconds);
        args.putFloat("topMarginPercent", topMarginPercent);
        args.putFloat("leftMarginPercent", leftMarginPercent);
        args.putFloat("aspectRatio", aspectRatio);
        args.putFloat("videoScale", videoScale);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Acts only while the player is playing. When the player is paused or missing, neither the
     * volume nor the icon changes, while the click handler still flips muted.
     */
    public void unmute() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.setVolume(1.0f, 1.0f);
                soundButton.setImageBitmap(loadButtonBitmap("cl_sound_on"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void mute() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.setVolume(0, 0);
                soundButton.setImageBitmap(loadButtonBitmap("cl_sound_off"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each containsKey check keeps the field default when a key is absent: 0 for the margins
        // and scale, and 0.8 for scaleFactor. The defaults passed to getFloat are used only if a
        // key is present with a non-float value.
        if (getArguments() != null) {
            videoUrl = getArguments().getString(ARG_VIDEO_URL);
            adType = getArguments().getString(ARG_AD_TYPE);
            showCloseSeconds = getArguments().getInt(showCloseKey);
            if(getArguments().containsKey("topMarginPercent")){
                topMarginPercent = getArguments().getFloat("topMarginPercent", 0);
            }
            if(getArguments().containsKey("leftMarginPercent")){
                leftMarginPercent = getArguments().getFloat("leftMarginPercent", 0);
            }
            if(getArguments().containsKey("aspectRatio")){
                aspectRatio = getArguments().getFloat("aspectRatio", 1.f);
            }
            if(getArguments().containsKey("videoScale")){
                videoScale = getArguments().getFloat("videoScale", 1.f);
                // scaleFactor follows the supplied scale whenever one is given.
                scaleFactor = videoScale;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The root fills the parent. The inner container starts at wrap_content and gets its
        // percent size and position from applyContainerLayout.
        PercentRelativeLayout root = new PercentRelativeLayout(this.getActivity());
        root.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        PercentRelativeLayout absoluteLayout = new PercentRelativeLayout(this.getActivity());
        absoluteLayout.setLayoutParams(new PercentRelativeLayout.PercentLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        videoContainer = absoluteLayout;
        root.addView(videoContainer);

        // videoContainer must be assigned before this call, because applyContainerLayout reads its
        // PercentLayoutParams.
        applyContainerLayout();

        return root;
    }

    /**
     * Decodes an asset image. If the bitmap carries a nine-patch chunk, it returns a stretchable
     * NinePatchDrawable with zero padding, and otherwise a plain BitmapDrawable.
     */
    private Drawable loadAssetDrawable(String fileName) {

        Bitmap bitmap = null;
        try (InputStream in = getActivity().getAssets().open(fileName)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] chunk = bitmap.getNinePatchChunk();
        if (NinePatch.isNinePatchChunk(chunk)) {
            Rect rect = new Rect();
            return new NinePatchDrawable(getActivity().getResources(), bitmap, chunk, rect, null);
        }

        return new BitmapDrawable(bitmap);
    }

    public void setCallback(AdListener callback) {
        this.callback = callback;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            final Activity context = getActivity();
            // This scale sizes only the overlay controls. A non-zero videoScale is used directly.
            // Otherwise the result is 1 minus the smaller of two non-zero margins: top 0.1 and
            // left 0.2 give 1 - 0.1 = 0.9. A single non-zero margin m gives 1 - m. Both margins at
            // -1, or both at 0, give 0.8.
            float scale = 0;
            //videoScale没有传递的值，根据topMarginPercent和leftMarginPercent判断
            if(videoScale == 0){
                if(topMarginPercent != 0 &&
                        leftMarginPercent != 0){
                    if(topMarginPercent == -1 &&
                            leftMarginPercent == -1) {
                        scale = 0.8f;
                    }else{
                        scale = topMarginPercent - leftMarginPercent > 0 ?
                                (1 - leftMarginPercent) : (1 - topMarginPercent);
                    }
                }else if(topMarginPercent != 0){
                    scale = 1 - topMarginPercent;
                }else if(leftMarginPercent != 0){
                    scale = 1 - leftMarginPercent;
                }else{
                    scale = 0.8f;
                }
            }else{
                scale = videoScale;
            }
            videoView = new VideoView(context);
            try {
                // Ids are needed so the buttons and countdown can anchor to the video with
                // RelativeLayout rules.
                videoView.setId(nextViewId());
                videoView.setVideoURI(Uri.parse(videoUrl));
                videoView.requestFocus();
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
                videoView.setOnPreparedListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The casts below rely on the container handing its children
            // PercentRelativeLayout.PercentLayoutParams once they are added.
            videoContainer.addView(videoView);

            PercentRelativeLayout.PercentLayoutParams videoViewLayoutParams =
                    (PercentRelativeLayout.PercentLayoutParams)videoView.getLayoutParams();
            PercentLayoutHelper.PercentLayoutInfo videoViewPercentLayoutInfo =
                    videoViewLayoutParams.getPercentLayoutInfo();
            // This uses the same full-screen test as applyContainerLayout: scale exactly 1 and
            // both margins 0 stretch the video over the whole container.
            if(videoScale == 1 && topMarginPercent == 0 && leftMarginPercent == 0){
                //全屏铺满
                videoViewPercentLayoutInfo.aspectRatio = 1;
                videoViewPercentLayoutInfo.heightPercent = 1;
                videoViewPercentLayoutInfo.widthPercent = 1;
                videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            countdownText = new TextView(context);
            countdownText.setId(nextViewId());
            countdownText.setText("");
            // The size is truncated to whole dp. At scale 0.8, 40/3 × 0.8 ≈ 10.67 becomes 10.
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (timerTextSize * scale));
            countdownText.setTextColor(Color.WHITE);
            countdownText.setBackgroundDrawable(loadAssetDrawable("timer_background.9.png"));
            countdownText.setGravity(Gravity.CENTER);
            countdownText.setAlpha(buttonAlpha);
            videoContainer.addView(countdownText);

            // The sound button starts with the sound-on icon, which matches muted starting as
            // false.
            soundButton = new ImageButton(context);
            soundButton.setId(nextViewId());
            soundButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            soundButton.setBackgroundColor(Color.TRANSPARENT);
            soundButton.setPadding(0, 0, 0, 0);
            soundButton.setImageBitmap(loadButtonBitmap(
                    "cl_sound_on"));
            soundButton.setAlpha(buttonAlpha);

            videoContainer.addView(soundButton);

            closeButton = new ImageButton(context);
            soundButton.setId(nextViewId());
            closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            closeButton.setVisibility(View.GONE);
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setPadding(0, 0, 0, 0);
            closeButton.setImageBitmap(loadButtonBitmap(
                    "cl_close_video"));
            closeButton.setAlpha(buttonAlpha);
            videoContainer.addView(closeButton);
            // The close button is anchored to the video's top-left corner and inset by the scaled
            // margin on both sides.
            PercentRelativeLayout.PercentLayoutParams closeButtonParams = (PercentRelativeLayout.PercentLayoutParams) closeButton.getLayoutParams();
            closeButtonParams.height = SdkUtils.dpToPx(getActivity(), buttonSize * scale);
            closeButtonParams.width = SdkUtils.dpToPx(getActivity(), buttonSize * scale);
            closeButtonParams.topMargin = SdkUtils.dpToPx(getActivity(), buttonMargin * scale);
            closeButtonParams.leftMargin = SdkUtils.dpToPx(getActivity(), buttonMargin * scale);
            closeButtonParams.addRule(RelativeLayout.ALIGN_LEFT, videoView.getId());
            closeButtonParams.addRule(RelativeLayout.ALIGN_TOP, videoView.getId());

            // The sound button mirrors the close button at the video's top-right corner.
            PercentRelativeLayout.PercentLayoutParams soundButtonParams = (PercentRelativeLayout.PercentLayoutParams) soundButton.getLayoutParams();
            soundButtonParams.height = SdkUtils.dpToPx(getActivity(), buttonSize * scale);
            soundButtonParams.width = SdkUtils.dpToPx(getActivity(), buttonSize * scale);
            soundButtonParams.addRule(RelativeLayout.ALIGN_TOP, videoView.getId());
            soundButtonParams.addRule(RelativeLayout.ALIGN_RIGHT, videoView.getId());
            soundButtonParams.topMargin = SdkUtils.dpToPx(getActivity(), buttonMargin * scale);
            soundButtonParams.rightMargin = SdkUtils.dpToPx(getActivity(), buttonMargin * scale);


            // The countdown sits just left of the sound button along the video's top edge, with
            // its own scaled top and right margins.
            PercentRelativeLayout.PercentLayoutParams countdownParams = (PercentRelativeLayout.PercentLayoutParams) countdownText.getLayoutParams();
            countdownParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            countdownParams.addRule(RelativeLayout.ALIGN_TOP, videoView.getId());
            countdownParams.addRule(RelativeLayout.LEFT_OF, soundButton.getId());
            countdownParams.height = SdkUtils.dpToPx(getActivity(), timerHeight * scale);
            countdownParams.width = SdkUtils.dpToPx(getActivity(), timerWidth * scale);
            countdownParams.topMargin = SdkUtils.dpToPx(getActivity(), timerTopMargin * scale);
            countdownParams.rightMargin = SdkUtils.dpToPx(getActivity(), timerRightMargin * scale);
            // Each tap flips the mute state and reports the new state together with the last whole
            // second seen by the progress loop.
            soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (muted) {
                        unmute();
                        muted = false;
                    } else {
                        mute();
                        muted = true;
                    }
                    if (callback != null) {
                        callback.onSoundMuteChanged(muted, currentSecond);
                    }
                }
            });


            // Close is deferred by 700 ms, and the first tap sets closing, which blocks further
            // taps. Playback is stopped and the position reported only when a callback is set.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (closing) {
                        return;
                    }
                    closing = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closing = true;
                            try {
                                if (callback != null) {
                                    // Playback stops before the skip is reported, so the callback
                                    // gets the second reached just before closing.
                                    videoView.stopPlayback();
                                    callback.onPlayerSkip(currentSecond);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 700);
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lock-free id allocation: it returns the current value and advances it with compareAndSet,
     * retrying if another thread got there first. Ids stay in 1..0x00FFFFFF, so after returning
     * 0x00FFFFFF the next value returned is 1.
     */
    public static int nextViewId() {
        for(;;) {
            final int result = idGenerator.get();
            int newValue = result + 1;
            if(newValue > 0x00FFFFFF) newValue = 1;
            if(idGenerator.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Picks an asset size by screen density: medium gives _28, extra-high gives _56, and every
     * other density gives _85. For example, cl_sound_on on an xhdpi screen loads
     * cl_sound_on_56px.png.
     */
    private Bitmap loadButtonBitmap(String imgName) {
        String suffix = "";
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                suffix = "_28";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                suffix = "_56";
                break;
            default:
                suffix = "_85";
                break;
        }
        return SdkUtils.loadAssetBitmap(getActivity(),
                String.format("%s%spx.png", imgName, suffix));
    }


    /**
     * Clears the handler first so that no progress tick or pending close runs against a stopped
     * view. Then it stops the video and releases the player. Every reference is nulled, so a
     * second call does nothing beyond setting closing again.
     */
    private void releasePlayer() {
        closing = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private OnFragmentInteractionListener activityListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener interface has no methods, so this check only forces the host activity to
        // declare it. Any other host fails when the fragment attaches.
        if (context instanceof OnFragmentInteractionListener) {
            activityListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityListener = null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reports the end through the callback's onPlayerFinished, then frees the player and stops the
        // progress ticks.
        if (callback != null) {
            callback.onPlayerFinished();
        }
        releasePlayer();
    }

    @Override
    public void onPause() {
        if (videoView != null) {
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A saved position of 0 skips the resume, so a video paused at its very start is not
        // restarted here.
        if (savedPosition > 0 && videoView != null) {
            videoView.seekTo(savedPosition);
            videoView.start();
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        callback = null;
        super.onDestroy();
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        if (callback != null) {
            callback.onError(new Error("MediaPlayer Error i = [" + what + "], i1 = [" + extra + "]"));
        }

        return true;
    }

    /**
     * This only builds the runnable; the caller must post it, as onPrepared does. Exceptions
     * inside a tick are printed and the loop still reposts itself every 700 ms.
     */
    public void startProgressUpdates() {
        progressUpdater = new Runnable() {
            int position;
            int duration;
            boolean completed;

            @Override
            public void run() {
                try {
                    position = videoView.getCurrentPosition();
                    duration = videoView.getDuration();
                    // Integer division keeps whole seconds: 12,345 ms gives 12.
                    currentSecond = position / 1000;
                    durationSeconds = duration / 1000;
                    // With a 30 s video and showCloseSeconds 5, the remaining time reaches 5 at
                    // second 25, and from then on the close button is shown.
                    if ((durationSeconds - currentSecond) <= showCloseSeconds &&
                            closeButton.getVisibility() != View.VISIBLE) {
                        closeButton.setVisibility(View.VISIBLE);
                    } else if ((durationSeconds - currentSecond) > showCloseSeconds &&
                            closeButton.getVisibility() != View.INVISIBLE) {
                        closeButton.setVisibility(View.GONE);

                    }
                    // Fires onWatchFinished once per runnable: past 80% for videos over 10 s, past 60% for
                    // 1 to 10 s, and never under 1 s. A 30 s video fires at second 24 and a 10 s
                    // video at second 6.
                    if (!completed && ((duration / 1000 > 10 && position / 1000 >= ((int) (duration * 0.8)) / 1000)
                            || (duration / 1000 > 0 && (duration / 1000 <= 10) && position / 1000 >= ((int) (duration * 0.6)) / 1000))) {
                        if (callback != null) {
                            callback.onWatchFinished();
                        }
                        completed = true;
                    }
                    // The remaining time is truncated to seconds: 17,800 ms left shows 17. The
                    // default color covers the whole text, and the highlight span then recolors
                    // the digits between the label and the suffix.
                    String text = adLabel + Integer.toString((duration - position) / 1000) + secondsSuffix;
                    SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                    ForegroundColorSpan defaultColorSpan = new ForegroundColorSpan(Color.parseColor(defaultTextColor));
                    ssb.setSpan(defaultColorSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    ForegroundColorSpan highlightSpan = new ForegroundColorSpan(Color.parseColor(highlightColor));
                    ssb.setSpan(highlightSpan, 2, text.length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    countdownText.setText(ssb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.postDelayed(progressUpdater, 700);
            }
        };
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (muted) {
            mp.setVolume(0, 0);
        }
        if (mediaPlayer != null) {
            //再次准备时替换旧的MediaPlayer
            mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayer = mp;
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    videoView.start();
                }
            });
        } else {
            if (callback != null) {
                callback.onPlayerStart(mp.getDuration() / 1000);
            }
            mediaPlayer = mp;
            startProgressUpdates();
            handler.post(progressUpdater);
            videoView.start();
        }
        // Keeps the screen from sleeping while whichever player is current is playing.
        mediaPlayer.setScreenOnWhilePlaying(true);

    }

    /***
     *
     * Update videoContainer params
     */
    private void applyContainerLayout() {
        PercentRelativeLayout.PercentLayoutParams containerParams = (PercentRelativeLayout.PercentLayoutParams)videoContainer.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo videoContainerInfo = containerParams.getPercentLayoutInfo();
        if(topMarginPercent >= 0 && topMarginPercent < 1) {
            videoContainerInfo.topMarginPercent = topMarginPercent;
        }

        if(leftMarginPercent >= 0 && leftMarginPercent < 1) {
            videoContainerInfo.leftMarginPercent  = leftMarginPercent;
        }

        if(videoScale == 1 && topMarginPercent == 0 && leftMarginPercent == 0){
            //全屏铺满
            videoContainerInfo.aspectRatio= 1;
            videoContainerInfo.heightPercent = 1;
            videoContainerInfo.widthPercent = 1;
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }else{

            if (topMarginPercent == 0 && leftMarginPercent == 0) {
                containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            if (videoScale > 0 && videoScale <= 1) {
                videoContainerInfo.aspectRatio = aspectRatio;
                if (aspectRatio > 1) {
                    containerParams.height = 0;
                    videoContainerInfo.heightPercent = videoScale;
                } else {
                    containerParams.width = 0;
                    videoContainerInfo.widthPercent = videoScale;
                }
            }
        }

        //取消left和top的控制时，平埋居中显示
        if(!(videoContainerInfo.topMarginPercent > 0) &&
                !(videoContainerInfo.leftMarginPercent > 0)){
            containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }

    }

    /**
     * A marker with no methods. onAttach requires the host activity to implement it.
     */
    public interface OnFragmentInteractionListener {
    }

}
