/*
 * Plays one audio file handed over by an ACTION_VIEW intent with an audio MIME type, and shows its
 * tags, artwork and progress. onCreate checks the intent, startPlayAudio binds the main UI service
 * and shows a loading dialog, and playAudio runs only once that service connects: it builds the
 * player, sets the media and starts decoding tags in the background. Player events dismiss the
 * loading dialog and drive a progress loop on the main-thread handler, while a delayed
 * PLAY_FAILURE reports an error if no event has arrived within 5 seconds. onStop releases
 * everything and finishes, so the screen never survives being hidden.
 */
package com.ts.dvdplayer.audio;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.media.AudioPlayer;
import com.ts.dvdplayer.media.BasePlayer;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.utils.BitmapUtil;
import com.ts.dvdplayer.utils.ResourceUtils;
import com.ts.dvdplayer.utils.Strings;
import com.ts.dvdplayer.utils.VLCInstance;
import com.ts.dvdplayer.widget.LoadingDialog;
import com.ts.main.common.ITsCommon;

import de.hdodenhof.circleimageview.CircleImageView;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class AudioPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "HOOCCHI/AudioStart";

    private ITsCommon mCommonService;
    /**
     * Set to true right after bindService, whose return value is ignored, and checked in onStop
     * before unbinding.
     */
    private boolean mServiceBound;
    /**
     * Path part of the intent's data URI; if it is null or empty, playAudio returns before setting
     * any media.
     */
    private String mPath;
    private LoadingDialog mLoading;
    /**
     * Stays null until the service connects, so the handler, updateProgress and playPause check it
     * first.
     */
    private BasePlayer mTsPlayer;
    /**
     * True while the user holds the seek bar, which keeps the progress loop from rescheduling
     * itself.
     */
    private boolean isDragging;

    // root
    private View mRoot;

    // Song infos
    private CircleImageView mSongThumb;

    private TextView mTvSongPlayName;
    private TextView mTvSongArtist;
    private TextView mTvSongAlumb;
    private TextView mTvSongName;

    // Btns
    private ImageView mBtnPower;
    private ImageView mBtnPlayPause;

    // SeekBar
    private TextView mTvTime;
    private TextView mTvLength;
    private SeekBar mSeekBar;

    
    /**
     * Created while the activity is constructed, so messages run on the main thread. SHOW_PROGRESS
     * is a progress tick, PLAY_FAILURE the open timeout and UPDATE_AUDIO_INFOS decoded media info.
     */
    private Handler mUpdateHandler = new Handler() {
    	
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // progress refresh
                case Constants.Message.SHOW_PROGRESS:
                    if (mTsPlayer == null)
                        break;
                    // The delay lines the next tick up with the next whole second, e.g. time 2350
                    // gives 1000 - 350 = 650 ms, so the tick lands at about 3000.
                    int time = updateProgress();
                    // The loop reschedules only while playing and not dragging; after that only a
                    // Playing or Paused event or onStopTrackingTouch starts it again.
                    if (!isDragging && isPlaying()) {
                        Message message = mUpdateHandler.obtainMessage(Constants.Message.SHOW_PROGRESS);
                        mUpdateHandler.sendMessageDelayed(message, 1000 - (time % 1000));
                    }

                    // Refreshed on every tick, so a Paused event's single tick is enough to switch
                    // the icon.
                    mBtnPlayPause.setImageResource(isPlaying() ? ResourceUtils.getDrawableId("btn_pause_background_audio")
                            : ResourceUtils.getDrawableId("btn_play_background_audio"));
                    break;
                // opening timed out
                case Constants.Message.PLAY_FAILURE:
                    // Any player event dismisses the loading dialog, so if it still shows when the
                    // 5-second message arrives, no event has come and the error is shown.
                    if (mLoading.isShowing()) {
                        mLoading.dismiss();
                        showErrorDialog(ResourceUtils.getStringId("can_not_play"));
                    }
                    break;
                // media info decoded
                case Constants.Message.UPDATE_AUDIO_INFOS:
                    // The same wrapper that decodeAudioInfos filled in on the background thread.
                    MediaWrapper mw = (MediaWrapper) msg.obj;
                    updateAudioInfos(mw);
                    break;
            }
        }
    };
    
    private void updateAudioInfos(MediaWrapper mw) {
        mTvSongPlayName.setText(mw.getPlayName());
        mTvSongArtist.setText(mw.getArtist());
        mTvSongAlumb.setText(mw.getAlbum());
        mTvSongName.setText(mw.getTitle());
        mSongThumb.setImageBitmap(mw.getPicture());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only a VIEW intent with an audio MIME type starts playback; anything else gets the error
        // dialog, whose button finishes the activity.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            String mime = intent.getType();
            if (intent.getData() != null)
                mPath = intent.getData().getPath();
            if (mime != null && mime.startsWith("audio")) {
                startPlayAudio();
                return;
            }
        }
        
        showErrorDialog(ResourceUtils.getStringId("can_not_play"));
    }

    private void startPlayAudio() {
        // Binding comes first because playback waits for onServiceConnected, not for the layout.
        bindCommService();

        setContentView(ResourceUtils.getLayoutId("activity_start_audio"));

        mLoading = new LoadingDialog(this);
        mLoading.setMessage(getString(ResourceUtils.getStringId("loading")));
        // Stays up until the first player event or the PLAY_FAILURE timeout.
        mLoading.show();
    
        initViews();
    }

	private void bindCommService() {
		Intent intent = new Intent("android.intent.action.MAIN_UI");
        intent.setPackage("com.ts.MainUI");
        // Flag 0 omits BIND_AUTO_CREATE, so the connection is made only if the service already
        // exists.
        bindService(intent, mConn, 0);
        mServiceBound = true;
	}

    private void initViews() {
        mRoot = findViewById(ResourceUtils.getId("root"));
        mSongThumb = (CircleImageView) findViewById(ResourceUtils.getId("iv_song_thumb"));
        mTvSongPlayName = (TextView) findViewById(ResourceUtils.getId("tv_song_playname"));
        mTvSongArtist = (TextView) findViewById(ResourceUtils.getId("tv_song_artist"));
        mTvSongAlumb = (TextView) findViewById(ResourceUtils.getId("tv_song_album"));
        mTvSongName = (TextView) findViewById(ResourceUtils.getId("tv_song_name"));

        mBtnPower = (ImageView) findViewById(ResourceUtils.getId("btn_power"));
        mBtnPlayPause = (ImageView) findViewById(ResourceUtils.getId("btn_play_pause"));

        mTvTime = (TextView) findViewById(ResourceUtils.getId("tv_time"));
        mTvLength = (TextView) findViewById(ResourceUtils.getId("tv_length"));
        mSeekBar = (SeekBar) findViewById(ResourceUtils.getId("seekbar"));

        mBtnPower.setOnClickListener(this);
        mBtnPlayPause.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);
    }

    private ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCommonService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCommonService = ITsCommon.Stub.asInterface(service);
            try {
                // If this throws a RemoteException, playAudio is skipped, no player is created,
                // and the timeout message is never queued.
                mCommonService.EnterMode(0);
                playAudio();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    private void playAudio() {
        // The player is created even when the path is empty, so onStop still has one to stop and
        // release.
        mTsPlayer = new AudioPlayer(this);
        if (TextUtils.isEmpty(mPath))
            return;
        MediaWrapper mw = new MediaWrapper(new Media(VLCInstance.get(), mPath));
        mTsPlayer.setEventListener(mMediaPlayerListener);
        mTsPlayer.setMedia(mw);

        decodeAudioInfos(mw);
        
        // show an error if playback has not started after 5 seconds
        mUpdateHandler.sendEmptyMessageDelayed(Constants.Message.PLAY_FAILURE, 5000L);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Releasing the player first, then clearing the handler, stops late ticks from calling a
        // released player.
        if (mTsPlayer != null) {
            mTsPlayer.stop();
            mTsPlayer.release();
        }
        // Nothing queued may reach the player or show a dialog after this.
        mUpdateHandler.removeCallbacksAndMessages(null);
        if (mLoading != null) mLoading.dismiss();

        if (mConn != null && mServiceBound) {
            unbindService(mConn);
            // Nulling the connection stops a second onStop from unbinding twice.
            mConn = null;
        }
        // Finishing here ends the activity whenever it leaves the foreground instead of letting it
        // resume.
        finish();
    }

    private boolean isPlaying() {
        return mTsPlayer != null && mTsPlayer.isPlaying();
    }

    private int updateProgress() {
        if (mTsPlayer == null)
            return 0;
        // Both values are milliseconds, as passed to Strings.millisToString.
        int time = mTsPlayer.getTime();
        int length = mTsPlayer.getLength();

        // A length of 0 leaves the bar and texts untouched and returns 0, which makes the next
        // tick's delay a full second.
        if (length == 0) {
            return 0;
        }

        // Clamps the position, e.g. time 10200 against length 10000 shows 10000.
        if (time > length) {
            time = length;
        }

        mSeekBar.setMax(length);
        mSeekBar.setProgress(time);
        if (time >= 0) {
            mTvTime.setText(Strings.millisToString(time));
        }
        if (length >= 0) {
            mTvLength.setText(Strings.millisToString(length));
        }
        return time;
    }

    @Override
    public void onClick(View v) {
        // IDs are looked up at runtime through ResourceUtils, so they are compared with if rather
        // than used as switch cases.
        if (v.getId() == ResourceUtils.getId("btn_power")) {
            finish();
        } else if (v.getId() == ResourceUtils.getId("btn_play_pause")) {
            playPause();
        }
    }

    private void playPause() {
        if (mTsPlayer != null) {
            // Toggles by the player's current state; the icon follows on the next progress tick.
            if (isPlaying()) {
                mTsPlayer.pause();
            } else {
                mTsPlayer.play();
            }
        }
    }

    private void showErrorDialog(int stringId) {
        // Not cancelable, so the only way out is the exit button, which finishes the activity.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(stringId)
                .setNegativeButton(ResourceUtils.getStringId("exit"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isDragging = false;
            // Sends an immediate tick so the loop resumes as soon as the thumb is released.
            mUpdateHandler.sendEmptyMessage(Constants.Message.SHOW_PROGRESS);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isDragging = true;
            // Drops any pending tick so it cannot pull the thumb back while the user drags.
            mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Seeks on every user move; the time text is then set from progress, overwriting
                // whatever updateProgress read from the player.
                mTsPlayer.seek((long) progress);
                updateProgress();
                mTvTime.setText(Strings.millisToString((long) progress));
            }
        }
    };

    private MediaPlayer.EventListener mMediaPlayerListener = new MediaPlayer.EventListener() {
    
        @Override
        public void onEvent(MediaPlayer.Event event) {
            // Every event type dismisses the dialog, which is what the PLAY_FAILURE check relies
            // on.
            mLoading.dismiss();
            switch (event.type) {
                case MediaPlayer.Event.EndReached:
                    // Reaching the end of the file closes the screen.
                    finish();
                    break;
                case MediaPlayer.Event.Playing:
                    mRoot.setVisibility(View.VISIBLE);
                    // Removing before sending keeps exactly one tick chain running.
                    mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
                    mUpdateHandler.sendEmptyMessage(Constants.Message.SHOW_PROGRESS);
                    break;
                case MediaPlayer.Event.Paused:
                    mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
                    // One tick refreshes the bar and icon; because isPlaying is false, it does not
                    // reschedule.
                    mUpdateHandler.sendEmptyMessage(Constants.Message.SHOW_PROGRESS);
                    break;
                case MediaPlayer.Event.Stopped:
                    // Stopping ends the loop without a final refresh.
                    mUpdateHandler.removeMessages(Constants.Message.SHOW_PROGRESS);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads tags and artwork off the main thread. The views are updated only through
     * UPDATE_AUDIO_INFOS on the handler.
     */
    private void decodeAudioInfos(final MediaWrapper mw) {
        // The tag and artwork reads run off the main thread; the result returns through the
        // handler.
        DVDApplication.runBackground(new Runnable() {

            @Override
            public void run() {
                String playName = MediaRetriever.getPlayName(mw);
                String artistName = MediaRetriever.getId3Info(2, mw);
                String albumName = MediaRetriever.getId3Info(1, mw);
                String songName = MediaRetriever.getId3Info(7, mw);

                Bitmap b = BitmapUtil.getAudioThumb(mw);
                // Falls back to a bundled drawable when the file has no artwork.
                if (b == null) {
                    b = BitmapFactory.decodeResource(DVDApplication.getAppResources(),
                            ResourceUtils.getDrawableId("ic_audio_big_thumb"));
                }
                // The wrapper is filled before the message is sent, so the handler reads complete
                // values.
                mw.setMediaInfo(playName, artistName, albumName, songName);
                mw.setPicture(b);
                mUpdateHandler.obtainMessage(Constants.Message.UPDATE_AUDIO_INFOS, mw).sendToTarget();
            }
        });
    }
}
