/*
 * Collects the app's fixed values in one place: mount and disc paths, intent actions, stored-value
 * keys, message and status codes, plus the Options switches. Nested classes group the values by
 * purpose, and callers reach them statically, for example Constants.Value.REPEAT_ONE. Only isCDDA
 * and the Options fields can change at run time; DVDApplication rewrites the Options fields during
 * startup.
 */
package com.ts.dvdplayer;

public class Constants {

    public static final String USB = "/storage/udisk";  // 挂载U盘路径
    public static final String SDCARD = "/storage/ext_sdcard";   // 挂载sd卡路径
    public static final String INTERNAL_PATH = "/storage/emulated/0";  // 内部存储路径
    /**
     * Both flag files lie under DVD_PATH, so finding either one also shows that path is present;
     * which one exists is what tells a VCD from a DVD.
     */
    public static final String DISC_VCD_FOLDER_FLAG = "/storage/cdfs/VCD/INFO.VCD";   // 判断插入VCD碟片标识
    public static final String DISC_DVD_FOLDER_FLAG = "/storage/cdfs/VIDEO_TS/VIDEO_TS.IFO";  // 判断插入DVD碟片标识
    public static final String DVD_PATH = "/storage/cdfs";
    /**
     * DVDApplication.initPIPOptions reads this file during startup and uses only its
     * is_open_floating_window line.
     */
    public static final String OPTIONS_PATH = "/system/priv-app/TsPlayer/options.txt"; // 配置文件路径

    public static final String HOME_KEY = "homekey";
    public static final String REASON = "reason";
    public static final int PERMISSION_STORAGE_REQUEST = 100; // 读取sd卡请求码

    /**
     * Unlike the constants around it, this is a mutable static flag: it starts false, any class
     * may set it, and every reader sees the last value written.
     */
    public static boolean isCDDA = false;   // 插入音乐类型碟片

    /**
     * Int codes compared by value and grouped by prefix; the groups reuse the same numbers
     * (FRAGMENT_LOCAL, TYPE_UNKNOWN, DEVICE_NONE, RANDOM_NONE, REPEAT_ALL and SAVE_IDLE are all
     * 0), so a number means nothing unless you know which group it came from.
     */
    public final class Value {
        public static final int FRAGMENT_LOCAL = 0;
        public static final int FRAGMENT_COLLECTION = 1;
        public static final int FRAGMENT_HISTORY = 2;
        public static final int FRAGMENT_DVD = 3;
        public static final int TYPE_UNKNOWN = 0;
        public static final int TYPE_VIDEO = 1;
        public static final int TYPE_AUDIO = 2;

        public static final int DEVICE_NONE = 0;
        public static final int DEVICE_SD = 1;
        public static final int DEVICE_USB = 2;
        /**
         * The device values are 0, 1, 2 and 4; no constant here uses 3.
         */
        public static final int DEVICE_DISC = 4;

        public static final int RANDOM_NONE = 0;
        public static final int RANDOM_ALL = 1;

        /**
         * REPEAT_ALL is 0, so an int repeat-mode field that was never assigned means repeat-all,
         * not no repeat.
         */
        public static final int REPEAT_ALL = 0;
        public static final int REPEAT_ONE = 1;
        public static final int REPEAT_FOLDER = 2;

        public static final int SAVE_IDLE = 0;
        public static final int SAVE_RUNNING = 1;
        public static final int SAVE_SUCCESS = 2;
    }

    /**
     * Each string must stay distinct and unchanged: two keys with the same text would address the
     * same entry, and renaming one leaves anything stored under the old text unreachable.
     */
    public final class Key {
        public static final String SCAN_TYPE = "scan_type";
        public static final String SCAN_PATH = "scan_path";
        public static final String CURRENT_VIDEO_FRAGMENT_ID = "current_video_fragment_id";
        public static final String CURRENT_AUDIO_FRAGMENT_ID = "current_audio_fragment_id";
        public static final String VIDEO_REPEAT_MODE = "video_repeat_mode";
        public static final String AUDIO_REPEAT_MODE = "audio_repeat_mode";
        public static final String VIDEO_RANDOM_MODE = "video_random_mode";
        public static final String AUDIO_RANDOM_MODE = "audio_random_mode";
        public static final String CURRENT_VIDEO_INDEX = "current_video_index";
        public static final String CURRENT_AUDIO_INDEX = "current_audio_index";
        public static final String CURRENT_VIDEO_TIME = "current_video_time";
        public static final String CURRENT_AUDIO_TIME = "current_audio_time";
        public static final String CURRENT_VIDEO_PATH = "current_video_path";
        public static final String CURRENT_AUDIO_PATH = "current_audio_path";
        public static final String DISPLAY_METHOD = "display_method";
        public static final String AUDIO_TRACK = "audio_track";
        public static final String AUDIO_INFO = "audio_info";  // 音乐名，歌手名，专辑名等信息
        public static final String NEED_SHOW_LOADING = "need_show_loading";   // 是否需要显示loading框
        public static final String DVD_MEDIA_TYPE = "dvd_media_type"; // 碟片类型：DVD、VCD、SVCD
        public static final String IS_DVD_MODE = "is_dvd_mode"; // 是否为DVD模式
        public static final String SWITCH_LAYOUT = "switch_layout"; // 视频模式下在前后屏切换不同layout
        public static final String CURRENT_DVD_INDEX = "current_dvd_index";   // 当前碟片已经播放的item个数
        public static final String CURRENT_DVD_PATH = "current_dvd_path";   // 当前碟片文件路径：DVD、VCD、CDDA
        public static final String CURRENT_DVD_TIME = "current_dvd_time";   // 当前碟片已经播放的时长
        public static final String DVD_AUDIO_TRACK = "dvd_audio_track";   // 音源通道切换
        public static final String DVD_RANDOM_MODE = "dvd_random_mode";    // 随机播放
        public static final String DVD_REPEAT_MODE = "dvd_repeat_mode";  // 重复播放
        public static final String DVD_USED_SIZE = "dvd_used_size";  // 碟片已用空间大小
        public static final String DECODE_OPTIONS = "decode_options";  // 解码选项
    }

    /**
     * Codes run from 0 to 27 with no gaps or repeats; a new code should take the next free number
     * so it cannot be confused with an existing one.
     */
    public final class Message {
        public static final int SHOW_PROGRESS = 0;   // 显示进度
        public static final int START_PLAY_BACK = 1;  // 开始播放
        public static final int FADE_OUT_OVERLAY = 2;  // 隐藏控制器
        public static final int FADE_OUT_OVERLAY_INFOS = 3;  // 隐藏所有信息
        public static final int SHOW_UNMOUNTED_NOTICE = 4;  // 显示没有挂载道U盘/SD卡提醒信息
        public static final int UPDATE_ITEM = 5;  // 更新某个item显示状态，用于扫描U盘/SD卡/内部存储时更新
        public static final int UPDATE_LIST = 6;  // 更新列表
        public static final int NO_MEDIA_NOTICE = 7;  // 当前没有媒体文件信息
        public static final int SHOW_LOADING = 8;
        public static final int HIDE_LOADING = 9;
        public static final int REQUEST_PERMISSION = 10;   // 申请权限
        public static final int UPDATE_MOUNTED_STORAGE = 11;  // 更新已经挂载好的存储列表
        public static final int COMMON_SERVICE_PREPARED = 12;   // MediaPlayerService已准备好
        public static final int PLAY_ERROR = 13;  // 播放出错
        public static final int PLAY_FAILURE = 14;  // 播放失败
        public static final int RESET_PROGRESS = 15;  // 重置进度条为0
        public static final int RESET_VIDEO_SURFACE = 16;  // 关闭视频前后屏显示，音频播放时调用
        public static final int UPDATE_AUDIO_INFOS = 17;   // 更新音乐播放信息：歌名、专辑名等
        public static final int PLAY_COMPLETED = 18;  // 视频或音频播放完成
        public static final int RESTART_USB_ACTIVITY = 19;    // 重启Activity
        public static final int SCROLL_TO_CURRENT_MEDIA = 20;    // 滚动到当前播放媒体文件
        public static final int UPDATE_REPEAT_RANDOM_ICON = 21;  // 更新重复随机icon
        public static final int CHECK_LAST_PATH = 22;  // 检查上次播放的媒体文件路径
        public static final int CHECK_FORBID_DRIVING = 23;  // 检查禁止驾驶状态
        public static final int RESHOW_FLOATING_PIP = 24;  // 重新显示悬浮窗
        public static final int HIDE_TIPS_FLOATING = 25;  // 隐藏提示信息
        public static final int TIPS_LINE_ANIMATION = 26;   // 提示线条动画
        public static final int SHOW_TIPS_FLOATING = 27;  // 显示提示信息
    }

    /**
     * No status uses 3 or 4, so compare against these names instead of treating the values as a
     * continuous range.
     */
    public final class Status {
        public static final int PLAYER_PREPARING = 0;   // 播放器准备
        public static final int PLAYER_PLAYING = 1;   // 播放
        public static final int PLAYER_PAUSE = 2;   //暂停
        public static final int PLAYER_STOP = 5;   //停止
    }

    /**
     * Most actions start with com.ts.dvdplayer, but ACTION_DVD_SCAN_STATUS, ACTION_ENTER_DVD_BOX,
     * ACTION_UPDATE_BMP, TS_GET_AUTHOR_INFO and TS_AUTHOR_INFO do not, so each must match exactly
     * the string used by whatever sends or receives it.
     */
    public final class Action {
        public static final String ACTION_EXIT_MEDIA = "com.ts.dvdplayer.exit";   // 退出媒体应用
        public static final String ACTION_SCAN_DVD_END = "com.ts.dvdplayer.SCAN_DVD_END";  // DVD碟片扫描完成
        public static final String ACTION_EXIT_ACTIVITY = "com.ts.dvdplayer.EXIT_ACTIVITY";  // 退出影音Activity
        public static final String ACTION_START_PLAYBACK = "com.ts.dvdplayer.START_PLAYBACK";   // 开始播放
        public static final String ACTION_DVD_UNMOUNTED = "com.ts.dvdplayer.DVD_UNMOUNTED";   // 卸载DVD
        public static final String ACTION_DVD_SCAN_STATUS = "action.DVD_SCAN_STATUS";   // 开机DVD正在扫描
        public static final String ACTION_ENTER_DVD_BOX = "action.ENTER_DVD_BOX";   // 插入DVD碟片，轮询碟片状态。
        public static final String ACTION_EXIT_REAR_PRESENTATION = "com.ts.dvdplayer.EXIT_REAR_PRESENTATION";   // 退出后排屏幕显示
        public static final String ACTION_UPDATE_BMP = "MEDIA_AUDIO_ALBUM_UPDATE";
        public static final String ACTION_GET_MEDIA_AUTHOR = "com.ts.dvdplayer.ACTION_GET_MEDIA_AUTHOR";
        public static final String ACTION_MEDIA_AUTHOR = "com.ts.dvdplayer.ACTION_MEDIA_AUTHOR";
        public static final String TS_GET_AUTHOR_INFO = "TS_GET_AUTHOR_INFO";
        public static final String TS_AUTHOR_INFO = "TS_AUTHOR_INFO";
    }

    /**
     * Static, non-final switches read across the app. DVDApplication.initOptionsConfig overwrites
     * every field except IS_OPEN_FLOATING_WINDOW from resources, and initPIPOptions sets that one
     * from the options file. So the defaults written here hold only until startup runs, and a
     * setting should be changed in the resources or the file.
     */
    public static class Options {
        public static String UI_AUTHOR = "UX";              // UI作者
        public static String CODE_AUTHOR = "DV";              // 代码作者
        public static String MEDIAVERSION = "DV_v1.0.0_190329_1400";
        public static int DEFAULT_DECODE_OPTION = 0;
        public static boolean IS_SHOW_DECODE_TIP = false;           // 是否显示选择解码机制提示
        public static boolean IS_MODE_SPLIT = true;                 // 是否独立视频和音频模式
        public static boolean IS_STORAGE_SELECTOR = false;             // 是否使用存储选择器
        public static boolean IS_ALLOW_REAR_DISPLAY = true;             // 是否需要后排屏幕显示
        public static boolean IS_DEAL_WITH_FOCUS_EVENT = false;             // 是否处理焦点事件
        public static boolean IS_NEED_FOLDER_REPEAT = true;              // 是否需要文件夹循环播放
        public static boolean IS_OPEN_CRASH_HANDLER = true;            //是否打开crash日志
        /**
         * Stays false unless the options file has a line starting with is_open_floating_window
         * that ends with true.
         */
        public static boolean IS_OPEN_FLOATING_WINDOW = false;            //是否打开悬浮窗
    }
}
