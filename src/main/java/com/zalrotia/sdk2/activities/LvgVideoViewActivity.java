/*
 * Plays a list of videos in an ExoPlayer view, with previous and next buttons, a full-screen
 * toggle and, in portrait layouts with a claim, a clickable list. The starter stores the videos,
 * and optionally a claim, in static fields before launching, because the intent carries no extras.
 * onCreate reads those fields and onBackPressed clears them. playVideo picks the video's HLS URL,
 * swaps in a local file path when one exists, may record a view audit, and hands off to either an
 * HLS stream over HTTP or a progressive file source. The resume window and time live in
 * startWindow and startTimePosition across pauses, saved state and error retries, and are cleared
 * whenever another video is chosen.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.VideoViewsAdapter;
import com.zalrotia.sdk2.model.ServerObject;
import com.zalrotia.sdk2.utils.DateUtils;
import com.zalrotia.sdk2.utils.LvgCommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.video.Video;

public class LvgVideoViewActivity extends LvgAbstractActivity {
    private static final String TAG = "LvgVideoViewActivity";

    /**
     * Bundle keys for the player window, playback time and list index; onSaveInstanceState writes
     * them and onCreate reads them back.
     */
    private static final String KEY_WINDOW = "KEY_WINDOW";
    private static final String KEY_TIME = "KEY_TIME";
    private static final String KEY_INDEX = "KEY_INDEX";

    /**
     * Static, so it carries the value from starter into onCreate and is shared by every instance.
     * The two-argument starter leaves it as it was, and onBackPressed resets it to null. While it
     * is null, no adapter, customer name or claim name is shown.
     */
    private static TicketDetailed claim;
    /**
     * Set by starter before launch. onCreate finishes at once when this is null, so any launch
     * that skips starter, or comes after onBackPressed cleared it, closes immediately.
     */
    private static List<Video> videoList;
    private TextView claimNameTv;

    private PlayerView mExoPlayerView;
    private SimpleExoPlayer mExoPlayer;
    private VideoViewsAdapter mAdapter;

    private ImageButton mPlayPrevVideo;
    private ImageButton mPlayNextVideo;
    private ImageButton mPlayVideo;

    private View mFullScreenButton;
    private ImageView mFullScreenIcon;
    private ImageView mCloseScreen;
    private Player.EventListener mPlayerEventListener;

    private TextView progress;

    /**
     * The last video that playVideo accepted with a usable URL; getCurrentVideoPositionInList
     * compares it by reference.
     */
    private Video currentVideo;

    /**
     * Together with startWindow, this is the point to seek to on the next prepare; C.INDEX_UNSET
     * in startWindow means start from the beginning.
     */
    private long startTimePosition;
    private int startWindow;

    private TextView dateTv;

    /**
     * Runs rotateRunnable on the main thread after a manual orientation change.
     */
    private final Handler rotateHandler = new Handler(Looper.getMainLooper());
    // Gives orientation control back to the sensor after a manual rotation
    private final Runnable rotateRunnable = () -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

    /**
     * Passes the videos through the static field rather than intent extras. claim is not touched,
     * so any value stored by an earlier call stays in effect.
     */
    public static void starter(final AppCompatActivity context, final List<Video> videos) {
        Intent intent = new Intent(context, LvgVideoViewActivity.class);

        videoList = videos;
        context.startActivity(intent);
    }

    /**
     * Also sets the claim, which enables the portrait list adapter, the customer name and the
     * claim name in the header.
     */
    public static void starter(final AppCompatActivity context, final TicketDetailed claim, final List<Video> videos) {
        Intent intent = new Intent(context, LvgVideoViewActivity.class);

        LvgVideoViewActivity.claim = claim;
        videoList = videos;
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lvg_video_view_activity);

        // Index into videoList of the first video to show. It is restored after recreation so the
        // same entry is selected; otherwise it is 0.
        int videoPositionForStarter = 0;
        if (savedInstanceState != null) {
            startWindow = savedInstanceState.getInt(KEY_WINDOW);
            startTimePosition = savedInstanceState.getLong(KEY_TIME);
            videoPositionForStarter = savedInstanceState.getInt(KEY_INDEX, 0);
        } else {
            // A fresh start begins playback at the beginning of the first video.
            clearStartPosition();
        }

        View boxTwo;
        View boxOne;

        // Reads the actual configuration here, whereas isLandscapeMode elsewhere reads the
        // sdk_dual_pane resource.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LvgCommonUtils.setStatusBarVisibility(this, false);
        }

        // With no static list there is nothing to play, so the activity closes before any view or
        // player is set up.
        if (videoList == null) {
            Log.e(TAG, "force close cause videoList is null!");
            finish();
            return;
        }

        // The views must be found before initPlayer attaches the new player to mExoPlayerView.
        initPlayerViews();
        initPlayer();

        boxOne = findViewById(R.id.first_box);
        boxTwo = findViewById(R.id.box_two);

        // With no videos, the controls get no listeners and currentVideo stays null.
        if (videoList.isEmpty()) {
            if (isPortraitMode()) {
                TextView noPlayableVideoTv = findViewById(R.id.noPlayableTv);
                noPlayableVideoTv.setVisibility(View.VISIBLE);
            }
            if (boxOne != null && boxTwo != null) {
                boxOne.setVisibility(View.GONE);
                boxTwo.setVisibility(View.GONE);
            }
        } else {
            // Must run before the portrait setup below, because it assigns adapterClickListener,
            // which setOnItemClickListener reads.
            initPlayerListeners();

            // Only the portrait layout has date, claim and progress views. setHeaderViewData
            // relies on them being looked up here, and setUpdateProgressValue skips its work when
            // progress is null.
            if (isPortraitMode()) {
                dateTv = findViewById(R.id.date_tv);
                claimNameTv = findViewById(R.id.claimName);
                progress = findViewById(R.id.progress_txt);
                ListView mListView = findViewById(R.id.list_view);
                TextView customerName = findViewById(R.id.customerN);
                TextView syncTv = findViewById(R.id.sync_tv);

                TypefaceUtils.setTypeface(R.string.helveticaneue_roman, dateTv, customerName, progress, syncTv);
                if (claim != null) {
                    mAdapter = new VideoViewsAdapter(videoList, claim.getDisplayName());
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(adapterClickListener);
                    customerName.setText(TextFormatterUtils.customerDisplayedName(claim.getCustomer()));
                }
            }

            // Only selects the video; playback starts in onResume, which calls
            // playVideo(currentVideo).
            currentVideo = videoList.get(videoPositionForStarter);
            setHeaderViewData(videoList.get(videoPositionForStarter));
        }
    }

    /**
     * Creates a new player and attaches it to the view; errorOkListener calls this again after
     * releasePlayer.
     */
    private void initPlayer() {
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(this);

        mExoPlayerView.setPlayer(mExoPlayer);
    }

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        // Refreshes the saved window and time from the live player first, so the recreated
        // activity resumes where playback stopped.
        updateStartTimePosition();
        outState.putInt(KEY_WINDOW, startWindow);
        outState.putLong(KEY_TIME, startTimePosition);
        // Saved as a list index because currentVideo itself is not stored; onCreate maps it back
        // through videoList.get.
        outState.putInt(KEY_INDEX, getCurrentVideoPositionInList());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Releases the player and detaches its listener before the activity goes away.
        releasePlayer();
        super.onDestroy();
    }

    /**
     * These buttons sit inside the player's controller layout, so they are looked up in the
     * PlayerControlView rather than in the activity.
     */
    private void initPlayerViews() {
        mExoPlayerView = findViewById(R.id.exoplayer);
        PlayerControlView controlView = mExoPlayerView.findViewById(R.id.exo_controller);

        mFullScreenButton = controlView.findViewById(R.id.exo_fullscreen_button);
        mFullScreenIcon = controlView.findViewById(R.id.exo_fullscreen_icon);

        mCloseScreen = controlView.findViewById(R.id.close_screen);
        mPlayPrevVideo = controlView.findViewById(R.id.play_prev_video);
        mPlayNextVideo = controlView.findViewById(R.id.play_next_video);
        mPlayVideo = controlView.findViewById(R.id.exo_play);
    }

    private void initPlayerListeners() {
        mFullScreenButton.setOnClickListener(view -> changeScreenOrientation());

        // Previous does not wrap: from index 0, -1 clamps to 0, so the first video plays again.
        mPlayPrevVideo.setOnClickListener(view -> {
            if (!videoList.isEmpty()) {
                int findIndex = getCurrentVideoPositionInList() - 1;
                int position = findIndex < 0 ? 0 : findIndex;
                clearStartPosition();
                Log.d(TAG, "mPlayPrevVideo clicked! position " + position);
                playVideo(videoList.get(position));
            }
        });

        // Next wraps: with 3 videos and index 2, the value 3 is past the last index 2, so playback
        // goes to 0. Clearing the start position makes the new video start at its beginning.
        mPlayNextVideo.setOnClickListener(view -> {
            if (!videoList.isEmpty()) {
                int findIndex = getCurrentVideoPositionInList() + 1;
                int position = findIndex > (videoList.size() - 1) ? 0 : findIndex;
                clearStartPosition();
                Log.d(TAG, "mPlayNextVideo clicked! position " + position);
                playVideo(videoList.get(position));
            }
        });

        // Used by the portrait list. It reads the Video straight from the clicked adapter row
        // rather than by index into videoList.
        adapterClickListener = (parent, view, position, id) -> {
            Log.d(TAG, "adapterClickListener clicked! position " + position);
            Video video = (Video) parent.getItemAtPosition(position);
            clearStartPosition();
            playVideo(video);
        };
    }

    /**
     * Matches by reference, not equals, so only the same Video object in videoList counts. When
     * the list or currentVideo is null, or the video is absent, the result falls back to 0.
     */
    private int getCurrentVideoPositionInList() {
        if (videoList == null) return 0;

        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i) == currentVideo) {
                return i;
            }
        }

        return 0;
    }

    private void rotateScreen() {
        changeScreenOrientation();
    }

    /**
     * Switches between forced portrait and forced landscape and shows the status bar only in
     * portrait. The current side comes from isLandscapeMode, that is, the resource value rather
     * than a sensor reading.
     */
    private void changeScreenOrientation() {
        if (isLandscapeMode()) {
            LvgCommonUtils.setStatusBarVisibility(this, true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            LvgCommonUtils.setStatusBarVisibility(this, false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // When system auto-rotate is on, orientation returns to the sensor after 4000 ms, so the
        // forced orientation only holds for a while. With auto-rotate off, it stays locked.
        boolean autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        if (autoRotate) {
            rotateHandler.postDelayed(rotateRunnable, 4000);
        }
    }

    /**
     * Decided by the R.bool.sdk_dual_pane resource, not by Configuration.orientation; the header,
     * the list setup and the orientation switch all key off this value.
     */
    private boolean isLandscapeMode() {
        return getResources().getBoolean(R.bool.sdk_dual_pane);
    }

    private boolean isPortraitMode() {
        return !isLandscapeMode();
    }

    /**
     * Does nothing when there is no player. Otherwise it detaches the listener and records the
     * position before release, so a later initPlayer and playVideo resume from the same point.
     */
    private void releasePlayer() {
        if (mExoPlayer != null) {
            if (mPlayerEventListener != null) {
                mExoPlayer.removeListener(mPlayerEventListener);
                mPlayerEventListener = null;
            }
            updateStartTimePosition();
            mExoPlayer.release();
            mExoPlayer = null;
        }
    }

    /**
     * Landscape gets a shrink icon and a close button that leaves full screen. Portrait gets an
     * expand icon, a close button that exits the activity, and this video's date, claim name and
     * sync percentage. The portrait branch needs dateTv, claimNameTv and progress from onCreate.
     */
    private void setHeaderViewData(final Video video) {
        if (isLandscapeMode()) {
            mFullScreenIcon.setImageResource(R.drawable.ic_fullscreen_skrink);
            mCloseScreen.setOnClickListener(closeFullScreenListener());
        } else {
            mCloseScreen.setOnClickListener(exitFromActivityListener());
            mFullScreenIcon.setImageResource(R.drawable.ic_fullscreen_expand);
            if (video.getCreatedAt() != null) {
                dateTv.setText(DateUtils.dateToDeviceFormat(this, DateUtils.videoListPatternCode(), video.getCreatedAt()));
            }
            if (claim != null) {
                claimNameTv.setText(claim.getDisplayName());
            }

            // Shows this video's own percentage as last computed by setUpdateProgressValue.
            progress.setText(getString(R.string.sync_percents, video.getUploadProgress()));
        }
    }

    /**
     * Cached so that repeated header updates reuse one listener instance.
     */
    private View.OnClickListener closeFullScreenListener;

    /**
     * Creates the listener on the first call and returns the cached one afterwards.
     */
    private View.OnClickListener closeFullScreenListener() {
        return closeFullScreenListener == null ? closeFullScreenListener = view -> changeScreenOrientation() : closeFullScreenListener;
    }

    private View.OnClickListener exitFromActivityListener;

    /**
     * Created lazily the same way. It runs onBackPressed, which also clears the static list and
     * claim.
     */
    private View.OnClickListener exitFromActivityListener() {
        return exitFromActivityListener == null ? exitFromActivityListener = view -> onBackPressed() : exitFromActivityListener;
    }

    /**
     * Assigned in initPlayerListeners; it stays null when the list is empty.
     */
    private AdapterView.OnItemClickListener adapterClickListener;

    /**
     * Only videos with an HLS URL play. If any step of video, content, playback or HLS URL is
     * null, the method returns before touching currentVideo or the header.
     */
    private void playVideo(final Video video) {

        String videoUrl = null;
        if (video != null && video.getContent() != null && video.getContent().getPlayback() != null &&
                video.getContent().getPlayback().getHlsUrl() != null) {
            videoUrl = video.getContent().getPlayback().getHlsUrl();
        }

        if (videoUrl == null) {
            return;
        }

        currentVideo = video;
        setHeaderViewData(video);

        boolean isPlayingFromInternalStorage = false;
        // A video with no id is treated as local, and its HLS URL is used as a file path.
        if (video.getId() == null) {
            isPlayingFromInternalStorage = true;
        }

        // A locally stored copy is preferred over the remote stream
        if (!isPlayingFromInternalStorage) {
            // For a server video, a found local path replaces the remote URL. The view audit then
            // uses the related upload's remote id rather than the video id.
            String localVideoPath = Video.findLocalHlsPath(video);
            if (localVideoPath != null) {
                videoUrl = localVideoPath;
                isPlayingFromInternalStorage = true;

                findRelatedUploadFileAndMakeAuditEventIfFileUploaded(video);
            }
        }

        // Local files play from disk as a progressive source. Remote videos are audited under
        // their own id and streamed as HLS. Videos without an id are never audited.
        if (isPlayingFromInternalStorage) {
            playInternalVideo(videoUrl);
        } else {
            Audit.add(JSONAudit.create()
                    .level("tenant")
                    .objectType("Video")
                    .objectId(String.valueOf(video.getId()))
                    .eventType("view")
                    .eventStatus("success"));

            playExternalVideo(videoUrl);
        }
    }

    /**
     * Records a view audit only when the video, its related upload file and that file's server
     * object all exist; otherwise it returns without recording anything.
     */
    private void findRelatedUploadFileAndMakeAuditEventIfFileUploaded(final Video video) {
        if (video == null) {
            return;
        }

        UploadFiles relatedUploadFile = Video.getRelatedUploadFile(video);

        if (relatedUploadFile == null) {
            return;
        }

        ServerObject serverObject = relatedUploadFile.getServerObject();

        if (serverObject == null) {
            return;
        }

        Audit.add(JSONAudit.create()
                .level("tenant")
                .objectType("Video")
                .objectId(String.valueOf(serverObject.getRemoteId()))
                .eventType("view")
                .eventStatus("success"));
    }

    /**
     * Streams HLS over HTTP, using a user agent built from the app name.
     */
    private void playExternalVideo(final String videoPath) {
        if (videoPath == null) return;

        Log.d(TAG, "playExternalVideo -> " + videoPath);

        Uri uri = Uri.parse(videoPath);

        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(
                Util.getUserAgent(getApplicationContext(), getString(R.string.app_name)));
        MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

        // When a position is kept, the player seeks first and prepares with resetPosition false,
        // so the seek survives. Otherwise prepare resets to the start.
        boolean haveStartPosition = startWindow != C.INDEX_UNSET;

        if (haveStartPosition) {
            mExoPlayer.seekTo(startWindow, startTimePosition);
        }

        mExoPlayer.prepare(mediaSource, !haveStartPosition, false);
        mExoPlayer.setPlayWhenReady(true);
        // The same cached listener object is passed on every play.
        mExoPlayer.addListener(getPlayerEventListener());
    }

    /**
     * Plays a file path as a progressive, non-HLS source, using the same seek-then-prepare start
     * position logic as playExternalVideo.
     */
    private void playInternalVideo(final String videoPath) {
        if (videoPath == null) return;

        Log.d(TAG, "playInternalVideo -> " + videoPath);

        // The path becomes a file URI, which both the probe below and the media source use.
        Uri videoUri = Uri.fromFile(new File(videoPath));
        DataSpec dataSpec = new DataSpec(videoUri);

        // The file is opened and closed once here, and a failure is only printed. The factory
        // below hands this same instance to the player on every request.
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            fileDataSource.open(dataSpec);
            fileDataSource.close();
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }
        DataSource.Factory dataSourceFactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);

        boolean haveStartPosition = startWindow != C.INDEX_UNSET;

        if (haveStartPosition) {
            mExoPlayer.seekTo(startWindow, startTimePosition);
        }

        mExoPlayer.prepare(mediaSource, !haveStartPosition, false);
        mExoPlayer.setPlayWhenReady(true);
        mExoPlayer.addListener(getPlayerEventListener());
    }

    /**
     * Built once and cached in mPlayerEventListener until releasePlayer clears it. Only errors and
     * the ended state have behavior; the other callbacks are empty.
     */
    private Player.EventListener getPlayerEventListener() {
        if (mPlayerEventListener == null)
            mPlayerEventListener = new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                // Shows one dialog per error. The default is a format message with retry. A source
                // error whose message is exactly "Unable to connect" switches to a connection
                // message without retry. getSourceException is read only inside the TYPE_SOURCE
                // branch, the only type for which it is valid.
                @Override
                public void onPlayerError(ExoPlaybackException exp) {
                    String errorMessageToUser = LvgApplication.toString(R.string.video_format_does_not_supported);

                    boolean needRetry = true;

                    Log.e(TAG + " ExoPlaybackException! type = " + exp.type);
                    if (exp.type == ExoPlaybackException.TYPE_SOURCE) {
                        Log.e(TAG + " ExoPlaybackException! source = " + exp.getSourceException().getMessage());
                        exp.getSourceException().printStackTrace();

                        if ("Unable to connect".equals(exp.getSourceException().getMessage())) {
                            needRetry = false;
                            errorMessageToUser = LvgApplication.toString(R.string.error_internet_connection_required_for_video);
                        }
                    }

                    LvgDialogs.showVideoError(LvgVideoViewActivity.this, errorMessageToUser, needRetry, errorOkListener());
                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }

                // At the end of a video, playback advances only while another video follows. With
                // 3 videos, index 1 gives 2 ≤ 2 and moves on, while index 2 gives 3 ≤ 2 and stops.
                // Auto-advance therefore never wraps, although the Next button does. performClick
                // reuses the Next handler, including clearStartPosition.
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (Player.STATE_ENDED == state) {
                        if (getCurrentVideoPositionInList() + 1 <= videoList.size() - 1) {
                            mPlayNextVideo.performClick();
                        }
                    }
                }
            };
        return mPlayerEventListener;
    }

    /**
     * Retry rebuilds the player: releasePlayer saves the position, a new player is created, and
     * currentVideo plays again from that position.
     */
    private LvgDialogs.OnOk errorOkListener() {
        return new LvgDialogs.OnOk() {
            @Override
            public void ok() {
                releasePlayer();
                initPlayer();
                playVideo(currentVideo);
            }
        };
    }

    /**
     * Captures the live window and content position, clamping a negative position to 0. The fields
     * stay unchanged when there is no player.
     */
    private void updateStartTimePosition() {
        if (mExoPlayer != null) {
            startWindow = mExoPlayer.getCurrentWindowIndex();
            startTimePosition = Math.max(0, mExoPlayer.getContentPosition());
        }
    }

    /**
     * Marks that no start position is set, so the next prepare starts the video at its beginning.
     */
    private void clearStartPosition() {
        startWindow = C.INDEX_UNSET;
        startTimePosition = C.TIME_UNSET;
    }

    /**
     * Keeps the screen on while the activity is visible. On API 23 and lower the view resumes
     * here, matching onPause. On newer APIs onStart handles it, unless there is no player.
     */
    @Override
    protected void onResume() {
        super.onResume();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Util.SDK_INT <= Build.VERSION_CODES.M || mExoPlayer == null) {
            if (mExoPlayerView != null) {
                mExoPlayerView.onResume();
            }
        }
        // Each resume prepares currentVideo again, using the window and time saved in onPause or
        // restored in onCreate.
        if (!videoList.isEmpty()) {
            playVideo(currentVideo);
        }

        // Recomputes the sync percentages for the header and the list on every resume.
        setUpdateProgressValue();

    }

    @Override
    public void onPause() {
        // Kept for the next resume, which plays the video again from here.
        updateStartTimePosition();
        // API 23 and lower pause here. Newer APIs pause in onStop instead, because there an
        // activity can stay visible while paused.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            if (mExoPlayerView != null) {
                mExoPlayerView.onPause();
            }

            if (mExoPlayer != null) {
                mExoPlayer.setPlayWhenReady(false);
                mExoPlayer.getPlaybackState();
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Counterpart of the onPause branch, for API levels above 23.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            if (mExoPlayerView != null) {
                mExoPlayerView.onPause();
            }

            if (mExoPlayer != null) {
                mExoPlayer.setPlayWhenReady(false);
                mExoPlayer.getPlaybackState();
            }
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // For API levels above 23, resumes the view on start, pairing with onStop.
        if (Util.SDK_INT > Build.VERSION_CODES.M && mExoPlayerView != null) {
            mExoPlayerView.onResume();
        }
    }

    /**
     * Returns the shared static claim, not a per-instance value.
     */
    public TicketDetailed getClaim() {
        return claim;
    }

    /**
     * Writes the static claim, which every instance reads.
     */
    public void setClaim(TicketDetailed claim) {
        LvgVideoViewActivity.claim = claim;
    }

    /**
     * Restores the status bar and clears the static list and claim before leaving, so any later
     * launch must go through starter again.
     */
    @Override
    public void onBackPressed() {
        LvgCommonUtils.setStatusBarVisibility(this, true);
        videoList = null;
        claim = null;
        super.onBackPressed();
    }

    /**
     * Each upload progress event recomputes the percentages on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUploadInfo ev) {
        setUpdateProgressValue();
    }

    /**
     * A finished upload triggers a recompute as well, so its video can return to 100%.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploadComplete(EventUploadComplete ev) {
        setUpdateProgressValue();
    }

    /**
     * Collects the uploads listed under a null user and, when the session maps to a user, that
     * user's uploads as well. The two lists are appended without removing duplicates. The method
     * is synchronized on the activity instance.
     */
    protected synchronized List<UploadFiles> selectUploadFilesFromDatabase() {
        List<UploadFiles> result = new ArrayList<>();

        List<UploadFiles> everyBodyUploadingFiles = UploadFiles.getUploadingFilesByUser(null);
        if (!everyBodyUploadingFiles.isEmpty()) {
            result.addAll(everyBodyUploadingFiles);
        }

        Users current_user_db = Users.getUserBySession(SessionPrefs.getSession());
        List<UploadFiles> currentUserUploadingFiles = UploadFiles.getUploadingFilesByUser(current_user_db);
        // The user's list is fetched even when no user was found, but it is added only when one
        // was.
        if (current_user_db != null && !currentUserUploadingFiles.isEmpty()) {
            result.addAll(currentUserUploadingFiles);
        }

        return result;
    }

    /**
     * Does nothing without the portrait progress view or with an empty list.
     */
    private void setUpdateProgressValue() {
        if (progress == null) return;
        if (videoList.isEmpty()) return;

        List<UploadFiles> uploadFiles = selectUploadFilesFromDatabase();

        int uploadingVideoCount = 0;

        // Each video starts at 100, and only a video whose local file id matches an upload gets a
        // lower value. For example, offset 250 of size 1000 gives 250 * 100 / 1000 = 25.
        for (Video v : videoList) {
            v.setUploadProgress(100);

            if (v.getLocalFileId() == null) {
                continue;
            }

            for (int i = 0; i < uploadFiles.size(); i++) {
                UploadFiles uf = uploadFiles.get(i);
                if (Objects.equals(v.getLocalFileId(), uf.getId())) {
                    v.setUploadProgress((int) ((uf.getOffset() * 100L) / uf.getFileSize()));
                    uploadingVideoCount++;
                }
            }
        }

        // The total reflects how many videos are still uploading, not how far along they are. With
        // 1 of 3 uploading, integer division gives 100 - 100 / 3 = 100 - 33 = 67.
        int totalProgress = 100 - (uploadingVideoCount * 100) / videoList.size();
        progress.setText(totalProgress + " " + getString(R.string.percent));

        // The adapter exists only in portrait with a claim; this redraws its rows from the updated
        // per-video values.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

}
