package com.ts.dvdplayer;

/**
 * What the player service offers other apps; MediaPlayerService.AIDLBinder implements it.
 */
interface ITsPlayerService {
    void enterMedia(int type);
    int getMediaDevice();
    void playByPath(String path);
    void playByPos(int pos);
    String getPlayName();
    int getRepeatMode();
    int getShuffleMode();
    int getPlayStatus();
    void next();
    void playPause();
    void prev();
    void toggleRepeatMode();
    void toggleShuffleMode();
    void seek(long delta);
    int getMediaType();
    String getId3AlbumName();
    long getCurrentTime();
    long getTotoalTime();
    int getPlayId();
    int getMediaCnt();
    int nDealMediaKey(int keyCode);
    String getMediaVersion();
    int mediaTask(int type);
    void changeMediaType(int mediaType);
    String getId3Title();
    String getId3Artist();
    void play();
    void pause();
    void dealBTCall(int callState);
    Map getMediaList();
    void clickDVDMenuItem(int type, int id);
    void Rotate();
    void ZoomIn();
    void ZoomOut();
    int getTitleId();
    int getDiscType();
    int getTitleCount();
    int getChapterCount();
    int getChapterId();
    int getChannelCount();
    int getChannelId();
    int getSubtitleCount();
    int getSubtitleId();
    boolean isDvdLoadOK();
    void setTitle(int id);
    void setChapter(int id);
    void toggleAudioChannel();
    void toggleSubtitle();
    void toggleScrRate();
    void gotoMenu();
    String getDvdVersion();
    String getDvdUpdateInfo(String path);
    int getFilterType();
    void setFilterType(int num);
    int getMediaPlayerId();
    String getMediaUpdateInfo(String path);
}
