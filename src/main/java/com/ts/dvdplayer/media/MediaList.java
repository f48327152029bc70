/*
 * Holds scanned media split by kind for playback: flat video and audio lists for everything
 * outside Constants.DVD_PATH, lists per storage keyed by MediaRetriever.getStorage, and two
 * shuffled lists, one for the DVD storage and one for the rest. mMediaType picks which kind most
 * getters, remove and add act on, and isDvdMode picks the shuffled list. addAll rebuilds from a
 * fresh scan while keeping the DVD lists, and addList merges more items.
 */
package com.ts.dvdplayer.media;

import android.text.TextUtils;
import android.util.Log;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.helper.MediaRetriever;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaList {
    private static final String TAG = "HOOCCHI/MediaList";

    private boolean isDvdMode;
    /**
     * Compared with Constants.Value.TYPE_VIDEO; any other value selects the audio lists.
     */
    private int mMediaType;
    private List<MediaWrapper> mVideoList = new ArrayList<>();
    private List<MediaWrapper> mAudioList = new ArrayList<>();
    /**
     * Shuffled list for storage outside DVD_PATH; shuffle replaces the object, so a list returned
     * earlier keeps its old order.
     */
    private List<MediaWrapper> mRandomList = new ArrayList<>();
    private List<MediaWrapper> mDVDRandomList = new ArrayList<>();
    private Map<String, List<MediaWrapper>> mVideoMap = new HashMap<>();
    private Map<String, List<MediaWrapper>> mAudioMap = new HashMap<>();


    public void setMediaType(int mediaType) {
        this.mMediaType = mediaType;
    }

    public void setDvdMode(boolean isDvd) {
        this.isDvdMode = isDvd;
    }

    /**
     * Example: if the maps hold DVD_PATH and one other storage key, only DVD_PATH survives the
     * clear, and addList then refills the others from ml.
     */
    public synchronized void addAll(Collection<MediaWrapper> ml) {
        mVideoList.clear();
        mAudioList.clear();

        List<MediaWrapper> videoList = mVideoMap.get(Constants.DVD_PATH);
        List<MediaWrapper> audioList = mAudioMap.get(Constants.DVD_PATH);
        mVideoMap.clear();
        mAudioMap.clear();
        if (videoList != null) {
            mVideoMap.put(Constants.DVD_PATH, videoList);
        }
        if (audioList != null) {
            mAudioMap.put(Constants.DVD_PATH, audioList);
        }

        addList(ml);
    }

    public synchronized void addList(Collection<MediaWrapper> ml) {
        // Iterates a copy of the input collection.
        ArrayList<MediaWrapper> list = new ArrayList<>(ml);
        List<MediaWrapper> playList;
        for (MediaWrapper mediaWrapper : list) {
            boolean isVideo = mediaWrapper.getType() == MediaWrapper.TYPE_VIDEO;

            String storage = MediaRetriever.getStorage(mediaWrapper);
            // DVD items go only into the per-storage maps, never into the flat lists.
            if (!storage.equals(Constants.DVD_PATH)) {
                if (isVideo && !mVideoList.contains(mediaWrapper)) {
                    mVideoList.add(mediaWrapper);
                }
                if (!isVideo && !mAudioList.contains(mediaWrapper)) {
                    mAudioList.add(mediaWrapper);
                }
            }

            if (isVideo) {
                playList = mVideoMap.get(storage);
            } else {
                playList = mAudioMap.get(storage);
            }

            // A storage's list is created the first time one of its items arrives.
            if (playList == null) {
                playList = new ArrayList<>();
                if (isVideo) {
                    mVideoMap.put(storage, playList);
                } else {
                    mAudioMap.put(storage, playList);
                }
            }

            // Items equal to one already in a list are skipped, so repeated calls add no
            // duplicates.
            if (!playList.contains(mediaWrapper))
                playList.add(mediaWrapper);
        }
    }

    /**
     * Returns the live list, so later changes here show through.
     */
    public List<MediaWrapper> getAllList() {
        if (mMediaType == Constants.Value.TYPE_VIDEO) {
            return mVideoList;
        }

        return mAudioList;
    }

    /**
     * Gives null when the storage has no list of the current type.
     */
    public List<MediaWrapper> getPlayList(String path) {
        if (mMediaType == Constants.Value.TYPE_VIDEO) {
            return mVideoMap.get(path);
        }

        return mAudioMap.get(path);
    }

    /**
     * Appends without clearing, sorting each item into the DVD or the other list by its storage.
     */
    public void setRandomList(List<MediaWrapper> randomList) {
        for (MediaWrapper mediaWrapper : randomList) {
            String storage = MediaRetriever.getStorage(mediaWrapper);
            if (storage.equals(Constants.DVD_PATH)) {
                mDVDRandomList.add(mediaWrapper);
            } else {
                mRandomList.add(mediaWrapper);
            }
        }
        Log.d(TAG, "random size = " + mRandomList.size());
        Log.d(TAG, "dvd random size = " + mDVDRandomList.size());
    }

    public List<MediaWrapper> getRandomList() {
        if (isDvdMode) {
            return mDVDRandomList;
        } else {
            return mRandomList;
        }
    }

    /**
     * A new list with the DVD items first, then the rest.
     */
    public List<MediaWrapper> getAllRandomList() {
        List<MediaWrapper> allList = new ArrayList<>();
        allList.addAll(mDVDRandomList);
        allList.addAll(mRandomList);
        return allList;
    }

    /**
     * Always takes the audio map, whatever mMediaType is; the path must have an audio list, as new
     * ArrayList of null throws NullPointerException.
     */
    public synchronized void shuffle(String path) {//随机
        ArrayList<MediaWrapper> tmpList = new ArrayList<>(mAudioMap.get(path));
        if (path.equals(Constants.DVD_PATH)) {
            mDVDRandomList = tmpList;
            Collections.shuffle(mDVDRandomList);
        } else {
            mRandomList = tmpList;
            Collections.shuffle(mRandomList);
        }
    }

    public void clearRandomList() {
        if (isDvdMode) {
            mDVDRandomList.clear();
        } else {
            mRandomList.clear();
        }
    }

    public boolean isEmpty() {
        Log.d(TAG, "videoList size = " + mVideoList.size() + " --> audioList size " + mAudioList.size());
        if (mMediaType == Constants.Value.TYPE_VIDEO) {
            return mVideoList.isEmpty();
        }

        return mAudioList.isEmpty();
    }

    /**
     * Returns the first non-DVD key with a non-empty list of the current type; HashMap order
     * decides which one when several qualify, and "" when none do.
     */
    public String getDefaultStorage() {//获取有数据的播放路径
        Map<String, List<MediaWrapper>> playMap;

        if (mMediaType == Constants.Value.TYPE_VIDEO) {
            playMap = mVideoMap;
        } else {
            playMap = mAudioMap;
        }

        for (String key : playMap.keySet()) {
            if (key.equals(Constants.DVD_PATH)) {
                continue;
            }
            List<MediaWrapper> mList = playMap.get(key);
            if (mList != null && mList.size() > 0) {
                return key;
            }
        }

        return "";
    }

    public int indexOf(String path) {
        if (TextUtils.isEmpty(path)) {
            return -1;
        }
        // Searches only the list of the storage the path belongs to, matching each URI path
        // exactly; -1 when the path is empty, the list is missing or empty, or nothing matches.
        List<MediaWrapper> playList = getPlayList(MediaRetriever.getStorage(path));
        if (playList == null || playList.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < playList.size(); i++) {
            if (playList.get(i).getUri().getPath().equals(path)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Chooses lists by mMediaType, not by the wrapper's own type.
     */
    public void remove(MediaWrapper mw) {
        String storage = MediaRetriever.getStorage(mw);
        if (mMediaType == Constants.Value.TYPE_VIDEO) {
            mVideoList.remove(mw);
            List<MediaWrapper> video = mVideoMap.get(storage);
            if (video != null) {
                video.remove(mw);
            }
        } else {
            mAudioList.remove(mw);
            List<MediaWrapper> audio = mAudioMap.get(storage);
            if (audio != null) {
                audio.remove(mw);
            }
        }
    }

    /**
     * The flat lists never hold DVD items, so they are left alone for the DVD storage. Returns the
     * removed items, video first, and drops both map entries.
     */
    public synchronized List<MediaWrapper> removeMedias(String storage) {
        List<MediaWrapper> videoList = mVideoMap.get(storage);
        List<MediaWrapper> audioList = mAudioMap.get(storage);
        boolean isNotDvd = !storage.equalsIgnoreCase(Constants.DVD_PATH);
        if (videoList != null && isNotDvd) {
            mVideoList.removeAll(videoList);
        }
        if (audioList != null && isNotDvd) {
            mAudioList.removeAll(audioList);
        }

        List<MediaWrapper> medias = new ArrayList<>();
        if (videoList != null && videoList.size() > 0) {
            medias.addAll(videoList);
            videoList.clear();
        }

        if (audioList != null && audioList.size() > 0) {
            medias.addAll(audioList);
            audioList.clear();
        }

        mVideoMap.remove(storage);
        mAudioMap.remove(storage);

        return medias;
    }

    /**
     * Replaces the stored list for path outright and leaves the flat lists untouched.
     */
    public void add(String path, List<MediaWrapper> mediaWrappers) {
        if (mMediaType == Constants.Value.TYPE_VIDEO) {
            mVideoMap.put(path, mediaWrappers);
        } else {
            mAudioMap.put(path, mediaWrappers);
        }
    }

    /**
     * Chooses lists by the wrapper's own type, so it works whatever mMediaType is.
     */
    public void update(MediaWrapper mw) {
        List<MediaWrapper> list, listPath;
        Map<String, List<MediaWrapper>> tmpMap;
        if (mw.getType() == MediaWrapper.TYPE_VIDEO) {
            list = mVideoList;
            tmpMap = mVideoMap;
        } else {
            list = mAudioList;
            tmpMap = mAudioMap;
        }

        String storage = MediaRetriever.getStorage(mw);
        if (!Constants.DVD_PATH.equalsIgnoreCase(storage)) {
            update(list, mw);
        }

        listPath = tmpMap.get(storage);
        if (listPath != null) {
            update(listPath, mw);
        }
    }

    /**
     * Puts mw in place of the first equal element, keeping its position; nothing is added when
     * none is found.
     */
    private void update(List<MediaWrapper> list, MediaWrapper mw) {
        int index = list.indexOf(mw);
        if (index != -1) {
            list.remove(index);
            list.add(index, mw);
        }
    }

    /**
     * Gives null when no DVD items of that type have been added.
     */
    public List<MediaWrapper> getDVDList(int type) {
        if (type == Constants.Value.TYPE_VIDEO) {
            return mVideoMap.get(Constants.DVD_PATH);
        } else {
            return mAudioMap.get(Constants.DVD_PATH);
        }
    }
}
