/*
 * Holds the shared constants for a disc, USB and SD media player: broadcast action strings,
 * saved-state keys, numeric codes for media types, devices, repeat and random modes, handler
 * messages and player states, fixed option switches and storage mount roots. Almost every member
 * is a compile-time constant. The one exception is isCDDA, a writable static flag that all code in
 * the process reads and writes as a single shared value. Numeric codes repeat across groups, so a
 * value only has meaning within its own nested class.
 */
package com.ts.dvdplayer;

/**
 * The public no-argument constructor creates an object with no state, so every value is read
 * statically.
 */
public class AppConstants {
    public static final String HOME_KEY = "homekey";
    public static final String REASON = "reason";
    public static final int PERMISSION_STORAGE_REQUEST = 100;

    //store player playing audio or dvd
    public static boolean isCDDA = false;
    /**
     * Both marker paths sit under the same /storage/cdfs root as DVD_PATH, one marker file for
     * each disc format.
     */
    public static final String DISC_VCD_FOLDER_FLAG = "/storage/cdfs/VCD/INFO.VCD";
    public static final String DISC_DVD_FOLDER_FLAG = "/storage/cdfs/VIDEO_TS/VIDEO_TS.IFO";

    public AppConstants() {
    }

    /**
     * Intent action strings: most use the com.ts.dvdplayer prefix, while others use the
     * com.globalconstant prefix or have no prefix at all.
     */
    public final class Action {
        public static final String ACTION_UPDATE_MEDIA_LIST = "com.ts.media.listupdate";
        public static final String ACTION_DVD_SCAN_STATUS = "action.DVD_SCAN_STATUS";
        public static final String ACTION_SCAN_DVD_END = "com.ts.dvdplayer.SCAN_DVD_END";
        public static final String ACTION_START_PLAYBACK = "com.ts.dvdplayer.START_PLAYBACK";
        public static final String ACTION_EXIT_MEDIA = "com.ts.dvdplayer.exit";
        public static final String ACTION_RECOGNIZE_CMD = "com.globalconstant.BROADCAST_SEND_CMD";

        public static final String ACTION_RECOGNIZE_CMD_B = "com.globalconstant.BROADCAST_CAR_SEND_CMD";
        public static final String ACTION_GET_MEDIA_AUTHOR = "com.ts.dvdplayer.ACTION_GET_MEDIA_AUTHOR";
        public static final String ACTION_MEDIA_AUTHOR = "com.ts.dvdplayer.ACTION_MEDIA_AUTHOR";
        public static final String ACTION_DVD_UNMOUNTED = "com.ts.dvdplayer.DVD_UNMOUNTED";
        public static final String ACTION_EXIT_ACTIVITY = "com.ts.dvdplayer.EXIT_ACTIVITY";
        public static final String ACTION_ENTER_DVD_BOX = "action.ENTER_DVD_BOX";
        public static final String ACTION_UPDATE_BMP = "MEDIA_AUDIO_ALBUM_UPDATE";
        public static final String ACTION_EXIT_REAR_PRESENTATION =
                "com.ts.dvdplayer.EXIT_REAR_PRESENTATION";

        /**
         * These two are bare strings, separate from the ACTION_GET_MEDIA_AUTHOR and
         * ACTION_MEDIA_AUTHOR actions above.
         */
        public static final String TS_AUTHOR_INFO="TS_AUTHOR_INFO";
        public static final String TS_GET_AUTHOR_INFO="TS_GET_AUTHOR_INFO";
    }

    /**
     * Saved-state and extra keys come in parallel path, time and index sets for audio, video and
     * DVD, and each key string must be unique.
     */
    public final class Key {
        public static final String CURRENT_AUDIO_PATH = "current_audio_path";
        public static final String CURRENT_AUDIO_TIME = "current_audio_time";
        public static final String CURRENT_AUDIO_INDEX = "current_audio_index";
        public static final String CURRENT_AUDIO_FRAGMENT_ID = "current_audio_fragment_id";
        public static final String AUDIO_RANDOM_MODE = "audio_random_mode";
        public static final String AUDIO_REPEAT_MODE = "audio_repeat_mode";
        public static final String AUDIO_INFO = "audio_info";
        public static final String DVD_RANDOM_MODE = "dvd_random_mode";
        public static final String DVD_REPEAT_MODE = "dvd_repeat_mode";
        public static final String DISPLAY_METHOD = "display_method";
        public static final String SWITCH_LAYOUT = "switch_layout";
        public static final String SCAN_PATH = "scan_path";
        public static final String SCAN_TYPE = "scan_type";
        public static final String NEED_SHOW_LOADING = "need_show_loading";
        public static final String IS_DVD_MODE = "is_dvd_mode";
        public static final String CURRENT_DVD_PATH = "current_dvd_path";
        public static final String CURRENT_DVD_TIME = "current_dvd_time";
        public static final String CURRENT_DVD_INDEX = "current_dvd_index";
        public static final String DECODE_OPTIONS = "decode_options";
        public static final String CURRENT_VIDEO_PATH = "current_video_path";
        public static final String CURRENT_VIDEO_TIME = "current_video_time";
        public static final String CURRENT_VIDEO_INDEX = "current_video_index";
        public static final String CURRENT_VIDEO_FRAGMENT_ID = "current_video_fragment_id";
        public static final String DVD_MEDIA_TYPE = "dvd_media_type";
        //DVD USED SIZE
        public static final String DVD_USED_SIZE = "dvd_used_size";
        public static final String VIDEO_REPEAT_MODE = "video_repeat_mode";
        public static final String VIDEO_RANDOM_MODE = "video_random_mode";
    }

    /**
     * Codes overlap between groups: TYPE_UNKNOWN, DEVICE_NONE, REPEAT_ALL, RANDOM_NONE and
     * SAVE_IDLE are all 0, so only compare codes from the same family.
     */
    public final class Value {
        public static final int TYPE_UNKNOWN = 0;
        public static final int TYPE_VIDEO = 1;
        public static final int TYPE_AUDIO = 2;
        /**
         * DEVICE codes 1, 2 and 4 are distinct bits, so DEVICE_SD | DEVICE_DISC gives 5 and each
         * bit can still be tested on its own.
         */
        public static final int DEVICE_NONE = 0;
        public static final int DEVICE_SD = 1;
        public static final int DEVICE_USB = 2;
        public static final int DEVICE_DISC = 4;
        public static final int REPEAT_ALL = 0;
        public static final int REPEAT_ONE = 1;
        public static final int REPEAT_FOLDER = 2;
        public static final int RANDOM_NONE = 0;
        public static final int RANDOM_ALL = 1;
        public static final int SAVE_IDLE = 0;
        public static final int SAVE_RUNNING = 1;
        public static final int SAVE_SUCCESS = 2;
        /**
         * TYPE_DVD is 6, outside the 0 to 2 range of the other TYPE codes.
         */
        public static final int TYPE_DVD = 6;
    }

    /**
     * Message codes run from 0 to 27 without gaps or repeats, so a new message should take 28 to
     * keep each code distinct.
     */
    public final class Message {
        public static final int SHOW_PROGRESS = 0;
        public static final int START_PLAY_BACK = 1;
        public static final int FADE_OUT_OVERLAY = 2;
        public static final int FADE_OUT_OVERLAY_INFOS = 3;
        public static final int SHOW_UNMOUNTED_NOTICE = 4;
        public static final int UPDATE_ITEM = 5;
        public static final int UPDATE_LIST = 6;
        public static final int NO_MEDIA_NOTICE = 7;
        public static final int SHOW_LOADING = 8;
        public static final int HIDE_LOADING = 9;
        public static final int REQUEST_PERMISSION = 10;
        public static final int UPDATE_MOUNTED_STORAGE = 11;
        public static final int COMMON_SERVICE_PREPARED = 12;
        public static final int PLAY_ERROR = 13;
        public static final int PLAY_FAILURE = 14;
        public static final int RESET_PROGRESS = 15;
        public static final int RESET_VIDEO_SURFACE = 16;
        public static final int UPDATE_AUDIO_INFOS = 17;
        public static final int PLAY_COMPLETED = 18;
        public static final int RESTART_USB_ACTIVITY = 19;
        public static final int SCROLL_TO_CURRENT_MEDIA = 20;
        public static final int UPDATE_REPEAT_RANDOM_ICON = 21;
        public static final int CHECK_LAST_PATH = 22;
        public static final int CHECK_FORBID_DRIVING = 23;
        public static final int RESHOW_FLOATING_PIP = 24;
        public static final int HIDE_TIPS_FLOATING = 25;
        public static final int TIPS_LINE_ANIMATION = 26;
        public static final int SHOW_TIPS_FLOATING = 27;
    }

    public final class Status {
        public static final int PLAYER_PREPARING = 0;
        public static final int PLAYER_PLAYING = 1;
        public static final int PLAYER_PAUSE = 2;
        /**
         * Codes 3 and 4 are unused here, so STOP is 5 rather than the next number in order.
         */
        public static final int PLAYER_STOP = 5;
    }

    /**
     * Because these are static final primitive constants, javac copies their values into the code
     * that uses them, so changing one means recompiling that code.
     */
    public final class Options {
        public static final int DEFAULT_DECODE_OPTION = 0;
        public static final boolean IS_ALLOW_REAR_DISPLAY = true;
        public static final boolean IS_SHOW_DECODE_TIP = false;
        public static final boolean IS_MODE_SPLIT = true;
        public static final boolean IS_DEAL_WITH_FOCUS_EVENT = true;
        //whether to display the storage selector
        public static final boolean IS_STORAGE_SELECTOR=false;
    }

    public static final String MEDIAVERSION = "JD_v1.0.0_190517_1600";
    /**
     * Mount roots for disc, USB, SD card and internal storage, used as plain path strings.
     */
    public static final String DVD_PATH = "/storage/cdfs";

    public static final String USB = "/storage/udisk";
    public static final String SDCARD = "/storage/ext_sdcard";
    public static final String INTERNAL_PATH = "/storage/emulated/0";
}
