/*
 * Drives the audio playback screen for a bound playback service (mService) and keeps its views in
 * step with that service. When the service connects, onConnected either starts playback or has the
 * service scan a storage path, retrying through CHECK_LAST_PATH for a short time after boot. A
 * SHOW_PROGRESS message on mUpdateHandler reposts itself about once a second while audio plays,
 * refreshing the seek bar, time labels, lyrics and play/pause icon; player events, seek-bar
 * touches and configuration changes stop or restart that chain. An ACTION_UPDATE_BMP broadcast
 * fills in the track's metadata and lyric file. In multi-window portrait a compact layout is
 * inflated, and every update helper mirrors its values into it.
 */
package com.ts.dvdplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ts.dvdplayer.audio.AudioListActivity;
import com.ts.dvdplayer.base.BaseActivity;
import com.ts.dvdplayer.bean.AudioInfo;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.Strings;
import com.ts.dvdplayer.widget.LyricView;

import java.io.File;
import java.util.List;

import org.videolan.libvlc.MediaPlayer;

/**
 * Relies on mService, mUpdateHandler, mSettings, mRoot, mOrientation, isDvdMode and
 * mClickDelayTime, which are inherited because this class does not declare them. mService may be
 * null until onConnected runs, so most entry points check it first.
 */
public class SDActivity extends BaseActivity {

    /**
     * Window in milliseconds of SystemClock.uptimeMillis() during which a missing last path is
     * retried rather than replaced by the internal path.
     */
    private static final long DELAY_TIME = 30000;

    /**
     * Local copy of the current media's collected flag, reloaded by updateCollectionIcon and
     * flipped by collectMedia.
     */
    private boolean isCollected;

    private View mSongInfosLayout;
    private ImageView mSongThumb;
    private TextView mTvSongPlayName;
    private TextView mTvSongArtist;
    private TextView mTvSongAlumb;
    private TextView mTvSongName;
    private LyricView mTvSongLyric;

    private ImageView mBtnCollection;
    private ImageView mBtnPower;
    private ImageView mBtnVolumn;
    private ImageView mBtnExitDvd;
    private ImageView mBtnLoop;
    private ImageView mBtnRandom;
    private ImageView mBtnSound;
    private ImageView mBtnPlayPre;
    private ImageView mBtnPlayPause;
    private ImageView mBtnPlayNext;
    private ImageView mBtnPlaylist;
    private TextView mTvTime;
    private TextView mTvLength;
    private SeekBar mSeekBar;

    /**
     * The compact views stay null until initSmallViews inflates the stub. Helpers touch them only
     * when isUIInMultiWindowMode() is true.
     */
    private View mSmallRoot;
    private TextView mTvSmallPlayName;
    private ImageView mSmallSongThumb;
    private TextView mTvSmallTime;
    private TextView mTvSmallLength;
    private SeekBar mSmallSeekBar;
    private ImageView mBtnSmallPlayPause;

    /**
     * Registered in onCreate and unregistered in onDestroy. Only ACTION_UPDATE_BMP is acted on,
     * and an intent without an AudioInfo extra is ignored.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constants.Action.ACTION_UPDATE_BMP)) {
                Log.d(TAG, "onReceive: ACTION_UPDATE_BMP");
                AudioInfo audioInfo = (AudioInfo)intent.getSerializableExtra(Constants.Key.AUDIO_INFO);
                if (audioInfo != null) {
                    updateAudioInfos(audioInfo);
                }
            }
        }
    };

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is set, SHOW_PROGRESS
     * does not schedule its next tick.
     */
    private boolean isDragging;
    /**
     * Shared by the main and compact seek bars, so dragging either one seeks the same service.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. The setProgress calls in updateSeekBar arrive with fromUser
            // false, so they never loop back into seek. Drags are also ignored while the service
            // is serving another media type.
            if (fromUser && mService != null && getCurrentMediaType() == mService.getMediaType()) {
                // The bar's max is the media length in milliseconds (set in updateSeekBar), so
                // progress is a position in milliseconds.
                mService.seek(progress);
                updateProgress();
                // Overwrites the time that updateProgress read from the service, so the label
                // follows the thumb even if the service has not reached the new position yet.
                updateTime(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isDragging = true;
            // Stops the tick chain so progress ticks do not move the thumb under the user's
            // finger.
            mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isDragging = false;
            // Restarts the tick chain that onStartTrackingTouch cancelled.
            mUpdateHandler.sendEmptyMessage(Constants.Message.SHOW_PROGRESS);
            if (mService != null && getCurrentMediaType() == mService.getMediaType()) {
                // Seeking while paused resumes playback.
                if (!mService.isPlaying()) {
                    mService.play();
                }
            }
        }
    };

    /**
     * Applies the broadcast only when its path equals the path of the service's current media, so
     * data for a track that is no longer current is dropped. The lyric file is the audio path with
     * its extension replaced, e.g. /music/a.mp3 becomes /music/a.lrc.
     */
    private void updateAudioInfos(AudioInfo audioInfo) {
        if (mService != null) {
            MediaWrapper mediaWrapper = mService.getCurrentMedia();
            if (mediaWrapper != null && audioInfo.getPath().equals(mediaWrapper.getUri().getPath())) {
                Bitmap bmp = MediaRetriever.getAudioThumb(mediaWrapper);
                updateInfo(audioInfo.getPlayName(), bmp);
                mTvSongArtist.setText(audioInfo.getArtist());
                mTvSongAlumb.setText(audioInfo.getAlbum());
                mTvSongName.setText(audioInfo.getTitle());
                String path = audioInfo.getPath();
                String lyricPath = path.substring(0, path.lastIndexOf(".")) + ".lrc";
                File lyricFile = new File(lyricPath);
                mTvSongLyric.setLyricFile(lyricFile);
            }
        }
    }

    /**
     * Rewrites the name only when it differs from the displayed text, but always resets the
     * thumbnail. The compact views are updated only in multi-window mode, where they exist.
     */
    private void updateInfo(String playName, Bitmap bmp) {
        String _playName = playName;
        if (!_playName.equals(mTvSongPlayName.getText().toString())) {
            mTvSongPlayName.setText(_playName);
        }
        mSongThumb.setImageBitmap(bmp);
        if (isUIInMultiWindowMode()) {
            if (!_playName.equals(mTvSmallPlayName.getText().toString())) {
                mTvSmallPlayName.setText(_playName);
            }
            mSmallSongThumb.setImageBitmap(bmp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        // Views must be bound before the receiver is registered, because updateAudioInfos writes
        // to them.
        initViews();
        registerReceiver();
        // Saved so updateConfiguration can tell a real orientation change from a repeated
        // notification.
        mOrientation = getResources().getConfiguration().orientation;
        Log.d(TAG, "onCreate: orientation = " + mOrientation);
        if (isUIInMultiWindowMode()) {
            initSmallViews();
        }
    }

    /**
     * This no-argument helper calls the inherited Context.registerReceiver overload with a filter
     * for the single action.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.Action.ACTION_UPDATE_BMP);
        registerReceiver(mUpdateReceiver, filter);
    }

    /**
     * Every button sends its clicks to this activity's onClick. The random button is shown only
     * when IS_MODE_SPLIT is set, and the screen starts in non-DVD state with the collection button
     * showing.
     */
    private void initViews() {
        mRoot = findViewById(R.id.root);
        mRoot.setFitsSystemWindows(isNeedTranslucentBar());
        mSongInfosLayout = findViewById(R.id.audio_infos_layout);

        mSongThumb = findViewById(R.id.iv_song_thumb);
        mTvSongPlayName = findViewById(R.id.tv_song_playname);
        mTvSongArtist = findViewById(R.id.tv_song_artist);
        mTvSongAlumb = findViewById(R.id.tv_song_album);
        mTvSongName = findViewById(R.id.tv_song_name);
        mTvSongLyric = findViewById(R.id.tv_song_lyric);

        mBtnCollection = findViewById(R.id.btn_collection);
        mBtnPower = findViewById(R.id.btn_power);
        mBtnVolumn = findViewById(R.id.btn_volumn);
        mBtnExitDvd = findViewById(R.id.btn_exit_dvd);
        mBtnLoop = findViewById(R.id.btn_loop);
        mBtnRandom = findViewById(R.id.btn_random);
        mBtnSound = findViewById(R.id.btn_equalizer);
        mBtnPlayPre = findViewById(R.id.btn_play_pre);
        mBtnPlayPause = findViewById(R.id.btn_play_pause);
        mBtnPlayNext = findViewById(R.id.btn_play_next);
        mBtnPlaylist = findViewById(R.id.btn_playlist);
        mTvTime = findViewById(R.id.tv_time);
        mTvLength = findViewById(R.id.tv_length);
        mSeekBar = findViewById(R.id.seekbar);

        mBtnCollection.setOnClickListener(this);
        mBtnPower.setOnClickListener(this);
        mBtnVolumn.setOnClickListener(this);
        mBtnExitDvd.setOnClickListener(this);
        mBtnLoop.setOnClickListener(this);
        mBtnRandom.setOnClickListener(this);
        mBtnSound.setOnClickListener(this);
        mBtnPlayPre.setOnClickListener(this);
        mBtnPlayPause.setOnClickListener(this);
        mBtnPlayNext.setOnClickListener(this);
        mBtnPlaylist.setOnClickListener(this);
        mSongInfosLayout.setOnClickListener(this);
        mTvSongLyric.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);

        mBtnRandom.setVisibility(Constants.Options.IS_MODE_SPLIT ? View.VISIBLE : View.GONE);
        showExitDvdButton(false);

        if (Constants.Options.IS_DEAL_WITH_FOCUS_EVENT) {
            initFocusDirection();
        }
    }

    /**
     * The exit-DVD and collection buttons share one place in the row; exactly one of them is
     * visible.
     */
    protected void showExitDvdButton(boolean isDvd) {
        mBtnExitDvd.setVisibility(isDvd ? View.VISIBLE : View.GONE);
        mBtnCollection.setVisibility(!isDvd ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a left/right focus ring: volume, equalizer, previous, play/pause, next, exit-DVD or
     * collection, playlist, and back to volume. Power, loop and random are taken out of focus. The
     * slot after next is chosen from isDvdMode when this runs. Both shared-slot buttons get the
     * same neighbours, so the ring works whichever one is shown.
     */
    private void initFocusDirection() {
        mBtnPower.setFocusable(false);
        mBtnLoop.setFocusable(false);
        mBtnRandom.setFocusable(false);
        initFocusViewList(mRoot);

        final int exitDvdOrCollection = isDvdMode ? R.id.btn_exit_dvd : R.id.btn_collection;
        setNextFocusLeftRightId(mBtnVolumn, R.id.btn_playlist, R.id.btn_equalizer);
        setNextFocusLeftRightId(mBtnSound, R.id.btn_volumn, R.id.btn_play_pre);
        setNextFocusLeftRightId(mBtnPlayPre, R.id.btn_equalizer, R.id.btn_play_pause);
        setNextFocusLeftRightId(mBtnPlayPause, R.id.btn_play_pre, R.id.btn_play_next);
        setNextFocusLeftRightId(mBtnPlayNext, R.id.btn_play_pause, exitDvdOrCollection);
        setNextFocusLeftRightId(mBtnCollection, R.id.btn_play_next, R.id.btn_playlist);
        setNextFocusLeftRightId(mBtnExitDvd, R.id.btn_play_next, R.id.btn_playlist);
        setNextFocusLeftRightId(mBtnPlaylist, exitDvdOrCollection, R.id.btn_volumn);
        updateFocusView(mBtnVolumn);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUpdateReceiver != null) unregisterReceiver(mUpdateReceiver);
    }

    /**
     * Acts only when the orientation differs from mOrientation. Because both
     * onConfigurationChanged and onMultiWindowModeChanged call this, the second notice of the same
     * change does nothing. Portrait shows the compact layout, inflating it the first time;
     * landscape restores the full layout.
     */
    private void updateConfiguration(Configuration newConfig) {
        int orientation = newConfig.orientation;
        Log.d(TAG, "updateConfiguration: orientation = " + orientation);
        Log.d(TAG, "updateConfiguration: last orientation = " + mOrientation);
        if (mOrientation != orientation) {
            mOrientation = orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                Log.d(TAG, "updateConfiguration: ORIENTATION_PORTRAIT");
                initSmallViews();
            } else {
                Log.d(TAG, "updateConfiguration: ORIENTATION_LANDSCAPE");
                showSmallLayout(false);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateConfiguration(newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        updateConfiguration(newConfig);
    }

    /**
     * Walks only the direct children of mRoot. The compact root is switched between VISIBLE and
     * GONE, while the other children become INVISIBLE so they keep their space behind it.
     */
    private void showSmallLayout(boolean isShow) {
        if (mRoot != null) {
            ViewGroup parent = (ViewGroup)mRoot;
            for (int i = 0, count = parent.getChildCount(); i < count; i++) {
                View view = parent.getChildAt(i);
                if (view.getId() == R.id.small_root) {
                    view.setVisibility(isShow ? View.VISIBLE : View.GONE);
                } else {
                    view.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
                }
            }
            // Setting every child back to VISIBLE could undo the per-button rules, so those rules
            // are applied again here. The lyric view is hidden so the info panel is what shows.
            if (!isShow) {
                mBtnRandom.setVisibility(Constants.Options.IS_MODE_SPLIT ? View.VISIBLE : View.GONE);
                showExitDvdButton(isDvdMode);
                mTvSongLyric.setVisibility(View.GONE);
            }
        }
    }

    private void initSmallViews() {
        // The stub can be inflated only once; after that a lookup of its id finds nothing.
        // mSmallRoot being non-null marks that inflation already happened.
        if (mSmallRoot == null) {
            ((ViewStub) findViewById(R.id.small_audio_stub)).inflate();
            mSmallRoot = findViewById(R.id.small_root);
            mTvSmallPlayName = findViewById(R.id.tv_small_playname);
            mSmallSongThumb = findViewById(R.id.iv_small_thumb);
            mTvSmallTime = findViewById(R.id.tv_small_time);
            mTvSmallLength = findViewById(R.id.tv_small_length);
            mSmallSeekBar = findViewById(R.id.small_seekbar);
            mSmallSeekBar.setOnSeekBarChangeListener(mSeekListener);
            mBtnSmallPlayPause = findViewById(R.id.btn_small_play_pause);
            mBtnSmallPlayPause.setOnClickListener(this);
            findViewById(R.id.btn_small_play_pre).setOnClickListener(this);
            findViewById(R.id.btn_small_play_next).setOnClickListener(this);
        }
        showSmallLayout(true);

        // Fills the name and thumbnail from the current media right away instead of waiting for
        // the next broadcast.
        if (mService != null && mSmallRoot != null) {
            MediaWrapper mediaWrapper = mService.getCurrentMedia();
            mTvSmallPlayName.setText(MediaRetriever.getPlayName(mediaWrapper));
            mSmallSongThumb.setImageBitmap(MediaRetriever.getAudioThumb(mediaWrapper));
        }
        if (mUpdateHandler != null) {
            // Removing before sending leaves a single tick chain, which then fills in the compact
            // time and seek bar.
            mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
            mUpdateHandler.sendEmptyMessage(Constants.Message.SHOW_PROGRESS);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back with a current media: icons are refreshed, playback starts if the player is
        // stopped or the content is shown if not, and the tick chain is kicked.
        if (mService != null) {
            MediaWrapper mediaWrapper = mService.getCurrentMedia();
            if (mediaWrapper != null) {
                updateCollectionIcon();
                updateModeIcon();
                if (mService.getPlayStatus() == Constants.Status.PLAYER_STOP) {
                    startPlayback();
                } else {
                    showContentView(true);
                }
                mUpdateHandler.sendEmptyMessage(Constants.Message.SHOW_PROGRESS);
            }
        }
        // With no service, checkIfNoMedia returns false, so only the final branch can run.
        if (checkIfNoMedia()) {
            return;
        }

        if (!isLoadingShowing() && !isDialogShowing()) {
            showContentView(true);
        }
    }

    /**
     * Returns true only when the service exists, is not in DVD mode and has an empty media list.
     * DVD mode is never treated as empty.
     */
    private boolean checkIfNoMedia() {
        if (mService != null && !mService.isDvdMode() && mService.getMediaList().isEmpty()) {
            Log.d(TAG, "checkIfNoMedia: no audio media");
            if (isUIInMultiWindowMode()) {
                // In multi-window the notice goes through the handler as NO_MEDIA_NOTICE. There the
                // dialog is skipped while another media type owns the service.
                mService.notifyUpdateHandlers(Constants.Message.NO_MEDIA_NOTICE);
            } else {
                showNoMediaDialog();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the content while the screen is not visible; onStart or startPlayback shows it
        // again.
        showContentView(false);
    }

    /**
     * DVD mode goes straight to playback. Otherwise the path to scan is the storage root of the
     * last saved audio path, or the internal path when none is saved.
     */
    @Override
    protected void onConnected() {
        Log.d(TAG, "onConnected");
        if (mService.isDvdMode()) {
            startPlayback();
        } else {
            String scanPath;
            String lastPath = mSettings.getString(Constants.Key.CURRENT_AUDIO_PATH, "");
            if (TextUtils.isEmpty(lastPath)) {
                scanPath = Constants.INTERNAL_PATH;
            } else {
                scanPath = MediaRetriever.getStorage(lastPath);
            }
            boolean isScanFinished = mService.isScanFinished(scanPath);
            // After a finished scan, an empty playlist for the path triggers a new scan, while a
            // non-empty one is loaded into the service and played.
            if (isScanFinished) {
                List<MediaWrapper> list = mService.getMediaList().getPlayList(scanPath);
                if (list == null || list.isEmpty()) {
                    mService.scanCurrentPath(scanPath);
                } else {
                    mService.updatePlayList(scanPath);
                    startPlayback();
                }
            } else {
                // An uptime under DELAY_TIME means the device booted less than 30 s ago, so the
                // storage may not be mounted yet. The scan is then deferred to the retry loop in
                // handleUpdateMsg (CHECK_LAST_PATH) instead of scanning right away.
                boolean isRebootedInDelayTime = SystemClock.uptimeMillis() < DELAY_TIME;
                Log.d(TAG, "onConnected: uptime = " + SystemClock.uptimeMillis());
                Log.d(TAG, "onConnected: sinceBoot = " + isRebootedInDelayTime);
                if (isRebootedInDelayTime) {
                    Message msg = Message.obtain();
                    msg.what = Constants.Message.CHECK_LAST_PATH;
                    msg.obj = scanPath;
                    mUpdateHandler.sendMessage(msg);
                } else {
                    mService.scanCurrentPath(scanPath);
                }
            }
        }
    }

    /**
     * Any repeat value other than REPEAT_ALL or REPEAT_FOLDER shows the repeat-one icon.
     */
    private void updateRepeatModeIcon(int repMode) {
        if (repMode == Constants.Value.REPEAT_ALL) {
            mBtnLoop.setImageResource(R.drawable.btn_repeat_all_background_audio);
        } else if (repMode == Constants.Value.REPEAT_FOLDER) {
            mBtnLoop.setImageResource(R.drawable.btn_repeat_folder_background_audio);
        } else {
            mBtnLoop.setImageResource(R.drawable.btn_repeat_one_background_audio);
        }
    }

    private void updateRandomModeIcon(int randomMode) {
        if (randomMode == Constants.Value.RANDOM_ALL) {
            mBtnRandom.setImageResource(R.drawable.btn_random_on_background_audio);
        } else {
            mBtnRandom.setImageResource(R.drawable.btn_random_background_audio);
        }
    }

    /**
     * Single-button mode: random on with repeat-all or repeat-folder shows the random icon on the
     * loop button. Repeat-one shows its own icon whatever the random mode is.
     */
    private void updateRandomRepeatModeIcon(int randomMode, int repMode) {
        if (repMode == Constants.Value.REPEAT_ALL) {
            if (randomMode == Constants.Value.RANDOM_ALL) {
                mBtnLoop.setImageResource(R.drawable.btn_random_background_audio);
            } else {
                mBtnLoop.setImageResource(R.drawable.btn_repeat_all_background_audio);
            }
        } else if (repMode == Constants.Value.REPEAT_FOLDER) {
            if (randomMode == Constants.Value.RANDOM_ALL) {
                mBtnLoop.setImageResource(R.drawable.btn_random_background_audio);
            } else {
                mBtnLoop.setImageResource(R.drawable.btn_repeat_folder_background_audio);
            }
        } else {
            mBtnLoop.setImageResource(R.drawable.btn_repeat_one_background_audio);
        }
    }

    /**
     * Chooses between the split random and repeat buttons and the combined loop button, following
     * IS_MODE_SPLIT.
     */
    private void updateModeIcon() {
        if (Constants.Options.IS_MODE_SPLIT) {
            updateRepeatModeIcon(mService.getRepeatMode());
            updateRandomModeIcon(mService.getRandomMode());
        } else {
            updateRandomRepeatModeIcon(mService.getRandomMode(), mService.getRepeatMode());
        }
    }

    /**
     * Empty hook called just before playCurrentMedia in startPlayback; subclasses can override it.
     */
    protected void initBeforePlay() {
    }

    /**
     * The empty-list check comes first, so an empty library shows the no-media notice instead of
     * trying to play. A stopped player starts the current media; a playing or paused one only has
     * its content shown and the tick chain restarted. The update broadcast is sent on both paths.
     */
    @Override
    protected void startPlayback() {
        if (mService == null) return;
        if (checkIfNoMedia()) {
            return;
        }
        updateCollectionIcon();
        updateModeIcon();
        if (mService.getPlayStatus() == Constants.Status.PLAYER_STOP) {
            Log.d(TAG, "playCurrentMedia");
            initBeforePlay();
            mService.playCurrentMedia();
        } else {
            showContentView(true);
            mUpdateHandler.sendEmptyMessage(Constants.Message.SHOW_PROGRESS);
        }
        mService.sendUpdateBroadcast();
    }

    /**
     * Compared with mService.getMediaType() throughout, so messages and drags are ignored while
     * the service is serving another media type.
     */
    @Override
    protected int getCurrentMediaType() {
        return Constants.Value.TYPE_AUDIO;
    }

    @Override
    protected void handleUpdateMsg(Message msg) {
        switch (msg.what) {
            case Constants.Message.SHOW_PROGRESS:
                // While another type owns the service, the compact button shows the play icon and
                // no tick is scheduled, which ends the chain.
                if (mService == null || mService.getMediaType() != getCurrentMediaType()) {
                    if (mBtnSmallPlayPause != null) {
                        mBtnSmallPlayPause.setImageResource(R.drawable
                                .btn_small_play_background_audio);
                    }
                    return;
                }
                // Each tick closes any loading indicator, since a tick for this type means
                // progress is being reported.
                dismissLoading();
                int pos = updateProgress();
                if (!isDragging && mService != null && mService.isPlaying()) {
                    Message message = mUpdateHandler.obtainMessage(Constants.Message.SHOW_PROGRESS);
                    // The next tick is aimed at the next whole second of playback. For example,
                    // pos 12,340 gives a delay of 660 ms and a tick at 13,000. The chain only
                    // continues while playing and not dragging; anything that stops it must post
                    // SHOW_PROGRESS again to restart it.
                    mUpdateHandler.sendMessageDelayed(message, 1000 - (pos % 1000));
                }
                // Runs on every tick, including the last one after a pause, so the icons catch up
                // with the player state.
                updatePlayPauseIcon();
                break;
            case Constants.Message.SHOW_LOADING:
                // In multi-window, while another type owns the service, no spinner is shown here;
                // only the compact icon is reset.
                if (isUIInMultiWindowMode() && mService != null
                        && mService.getMediaType() != getCurrentMediaType()) {
                    mBtnSmallPlayPause.setImageResource(R.drawable.btn_small_play_background_audio);
                    return;
                }
                showLoading();
                break;
            // Sent for a new media. The collection icon is refreshed, the bar gets the media
            // length as max with progress 0, and the labels are reset. A negative length such as
            // -1 is clamped to 0.
            case Constants.Message.RESET_PROGRESS:
                if (mService != null) {
                    MediaWrapper mediaWrapper = mService.getCurrentMedia();
                    if (mediaWrapper == null || mService.getMediaType() != getCurrentMediaType()) {
                        return;
                    }
                    updateCollectionIcon();
                    int length = (int)mediaWrapper.getLength();
                    if (length <= 0) length = 0;
                    updateSeekBar(length , 0);
                    updateLength(length);
                    updateTime(0);
                }
                break;
            case Constants.Message.NO_MEDIA_NOTICE:
                if (isUIInMultiWindowMode() && mService != null
                        && mService.getMediaType() != getCurrentMediaType()) {
                    mBtnSmallPlayPause.setImageResource(R.drawable.btn_small_play_background_audio);
                    return;
                }
                showNoMediaDialog();
                break;
            // The path is retried every 500 ms until it exists or the boot window ends, then the
            // internal path is scanned. For example, a first check at 12,000 ms uptime allows at
            // most about 36 retries.
            case Constants.Message.CHECK_LAST_PATH:
                String lastPlayPath = (String)msg.obj;
                File lastPath = new File(lastPlayPath);
                if (lastPath.exists()) {
                    Log.d(TAG, "CHECK_LAST_PATH: scan path = " + lastPlayPath);
                    mService.scanCurrentPath(lastPlayPath);
                } else {
                    // delay check
                    boolean isRebootedInDelayTime = SystemClock.uptimeMillis() < DELAY_TIME;
                    Log.d(TAG, "CHECK_LAST_PATH: uptime = " + SystemClock.uptimeMillis());
                    Log.d(TAG, "CHECK_LAST_PATH: sinceBoot = " + isRebootedInDelayTime);
                    if (isRebootedInDelayTime) {
                        // Message.obtain(msg) sends a copy, because the handler recycles the
                        // message it is currently dispatching.
                        mUpdateHandler.sendMessageDelayed(Message.obtain(msg), 500);
                    } else {
                        lastPlayPath = Constants.INTERNAL_PATH;
                        mService.scanCurrentPath(lastPlayPath);
                    }
                }
                break;
            case Constants.Message.UPDATE_REPEAT_RANDOM_ICON:
                updateModeIcon();
                break;
            default:
                break;
        }
    }

    private void updatePlayPauseIcon() {
        boolean isPlaying = mService.isPlaying();
        mBtnPlayPause.setImageResource(isPlaying ? R.drawable.btn_pause_background_audio
                : R.drawable.btn_play_background_audio);
        // The compact button exists only in multi-window mode.
        if (isUIInMultiWindowMode()) {
            mBtnSmallPlayPause.setImageResource(isPlaying ? R.drawable.btn_small_pause_background_audio :
                    R.drawable.btn_small_play_background_audio);
        }
    }

    /**
     * Returns the position used for the display, or 0 when there is no service or the length is 0,
     * in which case nothing is updated. The position is clamped to the length, e.g. 185,200 with
     * length 185,000 gives 185,000.
     */
    private int updateProgress() {
        if (mService == null) return 0;
        int pos = mService.getTime();
        int length = mService.getLength();
        if (length == 0) return 0;

        if (pos > length) pos = length;
        updateSeekBar(length , pos);
        mTvSongLyric.setCurrentTimeMillis(pos);

        // A negative position still reaches the seek bar but not the time label. It is also
        // returned, and Java's remainder makes the next delay longer: pos -200 gives 1000 - (-200)
        // = 1200 ms.
        if (pos >= 0) updateTime(pos);
        if (length >= 0) updateLength(length);
        return pos;
    }

    /**
     * Writes the formatted time to the main label, and to the compact label in multi-window mode.
     */
    private void updateTime(int duration) {
        mTvTime.setText(Strings.millisToString(duration));
        if (isUIInMultiWindowMode()) {
            mTvSmallTime.setText(Strings.millisToString(duration));
        }
    }

    /**
     * Same pattern as updateTime, for the length label.
     */
    private void updateLength(int length) {
        mTvLength.setText(Strings.millisToString(length));
        if (isUIInMultiWindowMode()) {
            mTvSmallLength.setText(Strings.millisToString(length));
        }
    }

    /**
     * Sets max before progress so the progress is checked against the new length.
     */
    private void updateSeekBar(int max, int progress) {
        mSeekBar.setMax(max);
        mSeekBar.setProgress(progress);
        if (isUIInMultiWindowMode()) {
            mSmallSeekBar.setMax(max);
            mSmallSeekBar.setProgress(progress);
        }
    }

    /**
     * Acts only when arg1 is 0: further starts are disallowed in the service, playCurrentMedia is
     * called, and the unmounted dialog is shown.
     */
    @Override
    protected void showUnmountedNotice(Message msg) {
        Log.d(TAG, "showUnmountedNotice: msg.arg1 = " + msg.arg1);
        if (msg.arg1 == 0) {
            if (mService != null) {
                mService.setAllowStartPlay(false);
                mService.playCurrentMedia();
            }
            showUnmountedDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Focus navigation from initFocusDirection consumes the key before default handling.
        if (dealFocusEvent(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_collection:
                collectMedia();
                break;
            case R.id.btn_power:
                exitAudioPlayer();
                break;
            case R.id.btn_volumn:
                mService.setupVolume();
                break;
            case R.id.btn_exit_dvd:
                mService.pause();
                // Pauses before sending the key code to the MCU, then closes this screen.
                mService.sendMcuKey(71);
                finish();
                break;
            case R.id.btn_loop:
                if (Constants.Options.IS_MODE_SPLIT) {
                    updateRepeatMode();
                } else {
                    updateRandomRepeatMode();
                }
                break;
            case R.id.btn_random:
                updateRandomMode();
                break;
            case R.id.btn_play_pre:
            case R.id.btn_small_play_pre:
                // After moving to another track, the collection and mode icons are reloaded for
                // the new current media.
                mService.playPre();
                updateCollectionIcon();
                updateModeIcon();
                break;
            case R.id.btn_small_play_pause:
            case R.id.btn_play_pause:
                // Time since mClickDelayTime. A compact play/pause click within 500 ms of it is
                // dropped, and the stamp is cleared to -1 so only one click is dropped. For
                // example, a stamp of 10,000 and a click at 10,300 gives 300, so the click is
                // ignored. The main button is never filtered.
                long time = SystemClock.uptimeMillis() - mClickDelayTime;
                if (id == R.id.btn_small_play_pause && mClickDelayTime != -1 && time <= 500) {
                    mClickDelayTime = -1;
                    Log.d(TAG, "time = " + time);
                    return;
                }
                mService.playPause();
                break;
            case R.id.btn_play_next:
            case R.id.btn_small_play_next:
                mService.playNext();
                updateCollectionIcon();
                updateModeIcon();
                break;
            case R.id.btn_playlist:
                displayMediaList();
                break;
            case R.id.btn_equalizer:
                enterEQ();
                break;
            case R.id.audio_infos_layout:
                showLyricView(true);
                break;
            case R.id.tv_song_lyric:
                showLyricView(false);
                break;
            default:
                break;
        }
        // Moves the focus highlight to the clicked view when it is in the focus list.
        View view = getFocusViewById(id);
        if (view != null) {
            updateFocusView(view);
        }
    }

    /**
     * Flips the flag, stores it on the current media, refreshes the icon, and writes the change to
     * MediaDatabase for the media's URI.
     */
    private void collectMedia() {
        isCollected = !isCollected;
        MediaWrapper mediaWrapper = mService.getCurrentMedia();
        mediaWrapper.setCollected(isCollected);
        updateCollectionIcon();

        MediaDatabase.getInstance().updateMedia(mediaWrapper.getUri(),
                14, isCollected);
    }

    /**
     * Reads the flag back from the current media, so the next collectMedia toggles from the stored
     * state.
     */
    private void updateCollectionIcon() {
        isCollected = mService.getCurrentMedia().isCollected();
        if (isCollected) {
            mBtnCollection.setImageResource(R.drawable.btn_collected_background_audio);
        } else {
            mBtnCollection.setImageResource(R.drawable.btn_uncollect_background_audio);
        }
    }

    private void enterEQ() {
        if (mService != null) {
            mService.setupEQ();
        }
        // Disables the transition animation for whatever setupEQ opens.
        overridePendingTransition(0,0);
    }

    @Override
    protected void displayMediaList() {
        // Request code 0. The list screen's result codes NO_MEDIA_NOTICE and SHOW_LOADING are
        // handled in onActivityResult.
        startActivityForResult(new Intent(SDActivity.this, AudioListActivity.class), 0);
        overridePendingTransition(0,0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, so requestCode plays no part.
        switch (resultCode) {
            case Constants.Message.NO_MEDIA_NOTICE:
                Log.d(TAG, "mService.isScanEnd() = " + (mService == null || mService.isScanEnd()));
                Log.d(TAG, "onActivityResult: NO_MEDIA_NOTICE");
                // While the service is still scanning, an empty list means the scan is not done
                // yet, so loading is shown instead of the no-media dialog.
                if (mService != null && !mService.isScanEnd()) {
                    showLoading();
                } else {
                    showNoMediaDialog();
                }
                break;
            case Constants.Message.SHOW_LOADING:
                Log.d(TAG, "onActivityResult: SHOW_LOADING");
                showLoading();
                break;
            default:
                break;
        }
    }

    /**
     * The info panel and the lyric view swap places; tapping the visible one shows the other.
     */
    private void showLyricView(boolean isShow) {
        if (isShow) {
            mSongInfosLayout.setVisibility(View.GONE);
            mTvSongLyric.setVisibility(View.VISIBLE);
        } else {
            mSongInfosLayout.setVisibility(View.VISIBLE);
            mTvSongLyric.setVisibility(View.GONE);
        }
    }

    private void exitAudioPlayer() {
        // Stops the tick chain first, so no pending tick fires after the service leaves work mode.
        mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
        mService.exitWorkMode();
        finish();
    }

    /**
     * Toggles random in the service, then redraws both the random and repeat icons from the
     * service's current values.
     */
    private void updateRandomMode() {
        mService.toggleRandomMode();
        updateRandomModeIcon(mService.getRandomMode());
        updateRepeatModeIcon(mService.getRepeatMode());
    }

    private void updateRepeatMode() {
        mService.toggleRepeatMode();
        updateRepeatModeIcon(mService.getRepeatMode());
    }

    /**
     * With random on and not repeat-one, only random is toggled. With random off and not
     * repeat-one, only repeat is advanced. At repeat-one both are toggled. For example, random all
     * with repeat folder turns random off and leaves repeat unchanged.
     */
    private void updateRandomRepeatMode() {
        if (mService.getRandomMode() == Constants.Value.RANDOM_ALL
                && mService.getRepeatMode() != Constants.Value.REPEAT_ONE) {
            mService.toggleRandomMode();
        } else if (mService.getRandomMode() == Constants.Value.RANDOM_NONE
                && mService.getRepeatMode() != Constants.Value.REPEAT_ONE) {
            mService.toggleRepeatMode();
        } else {
            mService.toggleRepeatMode();
            mService.toggleRandomMode();
        }
        updateRandomRepeatModeIcon(mService.getRandomMode(), mService.getRepeatMode());
    }

    @Override
    public void onMediaPlayerEvent(MediaPlayer.Event event) {
        // Playing restarts the tick chain and Stopped ends it. Paused sends one tick, which
        // refreshes the icon and position and then does not reschedule because the player is not
        // playing. EndReached only refreshes the collection icon.
        switch (event.type) {
            case MediaPlayer.Event.EndReached:
                updateCollectionIcon();
                break;
            case MediaPlayer.Event.Playing:
                showContentView(true);
                mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
                mUpdateHandler.sendEmptyMessage(Constants.Message.SHOW_PROGRESS);
                break;
            case MediaPlayer.Event.Stopped:
                mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
                break;
            case MediaPlayer.Event.Paused:
                mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
                mUpdateHandler.sendEmptyMessage(Constants.Message.SHOW_PROGRESS);
                break;
            default:
                break;
        }
    }
}
