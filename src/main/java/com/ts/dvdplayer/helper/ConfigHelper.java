/*
 * Persists playback state in the default SharedPreferences, with separate key sets for DVD, video
 * and audio. Callers set setDvdMode and setMediaType first, because nearly every read and write
 * picks its key set from them: DVD mode takes priority, then TYPE_VIDEO, then audio. All writes
 * use apply, which commits asynchronously. The "another" methods work on the other local media
 * type and ignore DVD mode, while the two DVD resets touch only DVD keys.
 */
package com.ts.dvdplayer.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ts.dvdplayer.Constants;

public class ConfigHelper {
    private static final String TAG = "HOOCCHI/Config";
    private static final String CURRENT_AUDIO_INDEX_KEY = "current_audio_index";
    private static final String CURRENT_VIDEO_INDEX_KEY = "current_video_index";
    private static final String CURRENT_AUDIO_TIME_KEY = "current_audio_time";
    private static final String CURRENT_VIDEO_TIME_KEY = "current_video_time";
    private static final String CURRENT_AUDIO_PATH_KEY = "current_audio_path";
    private static final String CURRENT_VIDEO_PATH_KEY = "current_video_path";
    private static final String CURRENT_DVD_INDEX_KEY = "current_dvd_index";
    private static final String CURRENT_DVD_TIME_KEY = "current_dvd_time";
    private static final String CURRENT_DVD_PATH_KEY = "current_dvd_path";
    private static final String AUDIO_REPEAT_MODE_KEY = "audio_repeat_mode";
    private static final String VIDEO_REPEAT_MODE_KEY = "video_repeat_mode";
    private static final String DVD_REPEAT_MODE_KEY = "dvd_repeat_mode";
    private static final String AUDIO_RANDOM_MODE_KEY = "audio_random_mode";
    private static final String VIDEO_RANDOM_MODE_KEY = "video_random_mode";
    private static final String DVD_RANDOM_MODE_KEY = "dvd_random_mode";
    private static final String DECODE_OPTIONS_KEY = "decode_options";
    private static final String AUDIO_TRACK_KEY = "audio_track";
    private static final String DVD_AUDIO_TRACK_KEY = "dvd_audio_track";
    private static final String DVD_MEDIA_TYPE_KEY = "dvd_media_type";
    private SharedPreferences mSettings;
    /**
     * Both fields start as false and 0 until set, so a fresh instance reads the video keys only if
     * TYPE_VIDEO happens to be 0, and otherwise reads the audio keys.
     */
    private boolean isDvdMode;
    private int mMediaType;

    public ConfigHelper(Context context) {
        mSettings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setDvdMode(boolean isDvdMode) {
        this.isDvdMode = isDvdMode;
    }

    public void setMediaType(int mediaType) {
        mMediaType = mediaType;
    }

    /**
     * DVD mode wins regardless of media type. Any type other than TYPE_VIDEO falls through to the
     * audio keys. Missing values default to 0.
     */
    public int getCurrentIndex() {
        if (isDvdMode) {
            return mSettings.getInt(CURRENT_DVD_INDEX_KEY, 0);
        } else if (mMediaType == Constants.Value.TYPE_VIDEO) {
            return mSettings.getInt(CURRENT_VIDEO_INDEX_KEY, 0);
        } else {
            return mSettings.getInt(CURRENT_AUDIO_INDEX_KEY, 0);
        }
    }

    public long getCurrentTime() {
        if (isDvdMode) {
            return mSettings.getLong(CURRENT_DVD_TIME_KEY, 0);
        } else if (mMediaType == Constants.Value.TYPE_VIDEO) {
            return mSettings.getLong(CURRENT_VIDEO_TIME_KEY, 0);
        } else {
            return mSettings.getLong(CURRENT_AUDIO_TIME_KEY, 0);
        }
    }

    public String getCurrentPath() {
        if (isDvdMode) {
            return mSettings.getString(CURRENT_DVD_PATH_KEY, "");
        } else if (mMediaType == Constants.Value.TYPE_VIDEO) {
            return mSettings.getString(CURRENT_VIDEO_PATH_KEY, "");
        } else {
            return mSettings.getString(CURRENT_AUDIO_PATH_KEY, "");
        }
    }

    /**
     * Unsaved repeat modes read as REPEAT_ALL and unsaved random modes read as RANDOM_NONE, the
     * same values the reset methods write.
     */
    public int getRepeatMode() {
        if (isDvdMode) {
            return mSettings.getInt(DVD_REPEAT_MODE_KEY, Constants.Value.REPEAT_ALL);
        } else if (mMediaType == Constants.Value.TYPE_VIDEO) {
            return mSettings.getInt(VIDEO_REPEAT_MODE_KEY, Constants.Value.REPEAT_ALL);
        } else {
            return mSettings.getInt(AUDIO_REPEAT_MODE_KEY, Constants.Value.REPEAT_ALL);
        }
    }

    public int getRandomMode() {
        if (isDvdMode) {
            return mSettings.getInt(DVD_RANDOM_MODE_KEY, Constants.Value.RANDOM_NONE);
        } else if (mMediaType == Constants.Value.TYPE_VIDEO) {
            return mSettings.getInt(VIDEO_RANDOM_MODE_KEY, Constants.Value.RANDOM_NONE);
        } else {
            return mSettings.getInt(AUDIO_RANDOM_MODE_KEY, Constants.Value.RANDOM_NONE);
        }
    }

    /**
     * Unlike the getter, the audio key is written only for TYPE_AUDIO. For any other type the
     * editor is applied with no changes.
     */
    public void setRepeatMode(int repeatMode) {
        SharedPreferences.Editor editor = mSettings.edit();
        if (isDvdMode) {
            editor.putInt(DVD_REPEAT_MODE_KEY, repeatMode);
        } else if (mMediaType == Constants.Value.TYPE_VIDEO) {
            editor.putInt(VIDEO_REPEAT_MODE_KEY, repeatMode);
        } else if (mMediaType == Constants.Value.TYPE_AUDIO) {
            editor.putInt(AUDIO_REPEAT_MODE_KEY, repeatMode);
        }
        editor.apply();
    }

    /**
     * Falls back to the audio key for any type other than video, the same way the getters do.
     */
    public void setRandomMode(int randomMode) {
        SharedPreferences.Editor editor = mSettings.edit();
        if (isDvdMode) {
            editor.putInt(DVD_RANDOM_MODE_KEY, randomMode);
        } else if (mMediaType == Constants.Value.TYPE_VIDEO) {
            editor.putInt(VIDEO_RANDOM_MODE_KEY, randomMode);
        } else {
            editor.putInt(AUDIO_RANDOM_MODE_KEY, randomMode);
        }
        editor.apply();
    }

    /**
     * Index, time and path are written in one editor, so they are committed together. In DVD mode
     * the media type is saved with them, so the last type can be restored along with the position.
     */
    public void setCurrentInfos(int currentIndex, long currentTime, String currentPath) {
        SharedPreferences.Editor editor = mSettings.edit();
        if (isDvdMode) {
            editor.putInt(CURRENT_DVD_INDEX_KEY, currentIndex);
            editor.putLong(CURRENT_DVD_TIME_KEY, currentTime);
            editor.putString(CURRENT_DVD_PATH_KEY, currentPath);
            editor.putInt(DVD_MEDIA_TYPE_KEY, mMediaType);
        } else if (mMediaType == Constants.Value.TYPE_VIDEO) {
            editor.putInt(CURRENT_VIDEO_INDEX_KEY, currentIndex);
            editor.putLong(CURRENT_VIDEO_TIME_KEY, currentTime);
            editor.putString(CURRENT_VIDEO_PATH_KEY, currentPath);
        } else if (mMediaType == Constants.Value.TYPE_AUDIO) {
            editor.putInt(CURRENT_AUDIO_INDEX_KEY, currentIndex);
            editor.putLong(CURRENT_AUDIO_TIME_KEY, currentTime);
            editor.putString(CURRENT_AUDIO_PATH_KEY, currentPath);
        }
        editor.apply();
        Log.d(TAG, "save isDvdMode = " + isDvdMode + " ---- mediaType = " +
                mMediaType + " ---- index = " + currentIndex + " ---- time = " + currentTime + " ---- path = " + currentPath);
    }

    /**
     * Outside DVD mode nothing is put, and apply commits an empty edit.
     */
    public void saveDvdMediaType(int mediaType) {
        SharedPreferences.Editor editor = mSettings.edit();
        if (isDvdMode) {
            editor.putInt(DVD_MEDIA_TYPE_KEY, mediaType);
        }
        editor.apply();
    }

    /**
     * Resets only the DVD repeat and random modes and keeps the saved position. resetDvdConfig
     * also clears the position and sets the media type back to TYPE_AUDIO.
     */
    public void resetDvdMode() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(DVD_RANDOM_MODE_KEY, Constants.Value.RANDOM_NONE);
        editor.putInt(DVD_REPEAT_MODE_KEY, Constants.Value.REPEAT_ALL);
        editor.apply();
    }

    /**
     * Clears the state of the media type that is not current: playing video resets all audio keys,
     * and playing audio resets all video keys. DVD keys are never touched.
     */
    public void setAnotherDefaultInfos() {
        SharedPreferences.Editor editor = mSettings.edit();
        if (mMediaType == Constants.Value.TYPE_VIDEO) {
            editor.putInt(CURRENT_AUDIO_INDEX_KEY, 0);
            editor.putLong(CURRENT_AUDIO_TIME_KEY, 0);
            editor.putString(CURRENT_AUDIO_PATH_KEY, "");
            editor.putInt(AUDIO_RANDOM_MODE_KEY, Constants.Value.RANDOM_NONE);
            editor.putInt(AUDIO_REPEAT_MODE_KEY, Constants.Value.REPEAT_ALL);
        } else if (mMediaType == Constants.Value.TYPE_AUDIO) {
            editor.putInt(CURRENT_VIDEO_INDEX_KEY, 0);
            editor.putLong(CURRENT_VIDEO_TIME_KEY, 0);
            editor.putString(CURRENT_VIDEO_PATH_KEY, "");
            editor.putInt(VIDEO_RANDOM_MODE_KEY, Constants.Value.RANDOM_NONE);
            editor.putInt(VIDEO_REPEAT_MODE_KEY, Constants.Value.REPEAT_ALL);
        }
        editor.apply();
    }

    /**
     * Returns the saved path of the other local type, or "" when the current type is neither video
     * nor audio.
     */
    public String getAnotherPath() {
        if (mMediaType == Constants.Value.TYPE_VIDEO) {
            return mSettings.getString(CURRENT_AUDIO_PATH_KEY, "");
        } else if (mMediaType == Constants.Value.TYPE_AUDIO) {
            return mSettings.getString(CURRENT_VIDEO_PATH_KEY, "");
        } else {
            return "";
        }
    }

    public void resetDvdConfig() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(DVD_MEDIA_TYPE_KEY, Constants.Value.TYPE_AUDIO);
        editor.putInt(CURRENT_DVD_INDEX_KEY, 0);
        editor.putLong(CURRENT_DVD_TIME_KEY, 0);
        editor.putString(CURRENT_DVD_PATH_KEY, "");
        editor.putInt(DVD_REPEAT_MODE_KEY, Constants.Value.REPEAT_ALL);
        editor.putInt(DVD_RANDOM_MODE_KEY, Constants.Value.RANDOM_NONE);
        editor.apply();
    }

    public int getDecodeOptions(int defaultValue) {
        return mSettings.getInt(DECODE_OPTIONS_KEY, defaultValue);
    }

    /**
     * Only one track is remembered per key, stored as the path, an underscore and the index, for
     * example "/mnt/usb1/a.mkv_2". Saving for a new file overwrites the previous one. Nothing is
     * written unless the type is video.
     */
    public void setAudioTrack(String absPath, int index) {
        if (mMediaType == Constants.Value.TYPE_VIDEO) {
            String key = (isDvdMode ? DVD_AUDIO_TRACK_KEY : AUDIO_TRACK_KEY);
            mSettings.edit().putString(key, absPath + "_" + index).apply();
            Log.d(TAG, "save " + key + " = " + absPath + "_" + index);
        }
    }

    public int getAudioTrack(String absPath) {
        if (mMediaType == Constants.Value.TYPE_VIDEO) {
            String key = (isDvdMode ? DVD_AUDIO_TRACK_KEY : AUDIO_TRACK_KEY);
            String value = mSettings.getString(key, "");
            Log.d(TAG, "get " + key + " = " + value);
            if (!TextUtils.isEmpty(value)) {
                // The split uses the last underscore so that paths containing underscores survive.
                // For "/mnt/usb1/my_film.mkv_2" the path is "/mnt/usb1/my_film.mkv" and the index
                // is 2.
                int pos = value.lastIndexOf("_");
                String path = value.substring(0, pos);
                if (absPath.equals(path)) {
                    return Integer.parseInt(value.substring(pos + 1));
                }
            }
        }
        // Returned when the type is not video, nothing is saved, or the saved track belongs to
        // another file.
        return -2;
    }
}
