/*
 * Stores media metadata, a collect list, a play history and a random play list in one SQLite
 * database. Access goes through a lazily created singleton whose methods are synchronized on that
 * instance and share one writable connection. Media and collect rows use the same column layout
 * and are keyed by the media uri string, so writing the same uri again replaces its row. Reads
 * turn cursor rows back into MediaWrapper objects by reading columns in the order they were
 * selected. The nested helper creates the four tables on first open. When the normal open fails,
 * it falls back to opening the file directly or to an in-memory database.
 */
package com.ts.dvdplayer.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.helper.MediaRetriever;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.videolan.libvlc.util.AndroidUtil;

public class MediaDatabase {
    /**
     * Field selectors for the single-field updateMedia(Uri, int, Object); any other value makes
     * that method return without writing.
     */
    public final static int INDEX_MEDIA_LENGTH = 3;
    public final static int INDEX_MEDIA_PICTURE = 5;
    public final static int INDEX_MEDIA_COLLECTED = 14;


    private final static String TAG = "HOOCCHI/MediaDatabase";
    private static final String DB_NAME = "tsplayer_database";
    private static final int DB_VERSION = 1;
    /**
     * Kept as a string because it is passed straight to the LIMIT argument of the history query,
     * so getHistory returns at most the 100 newest entries of a type.
     */
    private static final String HISTORY_TABLE_SIZE = "100";
    /**
     * Rows read per query in getMedias; a chunk that returns fewer than this many rows ends the
     * paging loop.
     */
    private static final int CHUNK_SIZE = 50;
    private static final String MEDIA_TABLE_NAME = "media_table";
    private static final String COLLECT_TABLE_NAME = "collect_table";
    private static final String MEDIA_LOCATION = "_id";
    private static final String MEDIA_TIME = "time";
    private static final String MEDIA_LENGTH = "length";
    private static final String MEDIA_TYPE = "type";
    private static final String MEDIA_PICTURE = "picture";
    private static final String MEDIA_TITLE = "title";
    private static final String MEDIA_ARTIST = "artist";
    private static final String MEDIA_ALBUM = "album";
    private static final String MEDIA_ALBUM_MUSIC = "albummusic";
    private static final String MEDIA_WIDTH = "width";
    private static final String MEDIA_HEIGHT = "height";
    private static final String MEDIA_ARTWORKURL = "artwork_url";
    private static final String MEDIA_COLLECT_TIME = "collect_time";
    private static final String MEDIA_IS_COLLECTED = "is_collected";
    private static final String HISTORY_TABLE_NAME = "history_table";
    private static final String RANDOM_LIST_TABLE_NAME = "random_list_table";
    private static final String HISTORY_URI = "_id";
    private static final String HISTORY_TITLE = "title";
    private static final String HISTORY_ARTIST = "artist";
    private static final String HISTORY_TYPE = "type";
    /**
     * The history date column reuses the column name that the media tables use for collect time.
     */
    private static final String HISTORY_DATE = "collect_time";
    private static final String RANDOM_LIST_URI = "_id";
    private static final String RANDOM_LIST_TYPE = "type";
    private static final String RANDOM_LIST_TITLE = "title";
    private static final String RANDOM_IS_COLLECTED = "is_collected";
    /**
     * Created on the first getInstance call and then kept for the life of the process, along with
     * its open database.
     */
    private static MediaDatabase instance;
    /**
     * Opened once in the constructor and used by every instance method; nothing in this class
     * closes it.
     */
    private SQLiteDatabase mDb;

    private MediaDatabase(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        mDb = helper.getWritableDatabase();
    }

    /**
     * Synchronized so two threads calling at once cannot each build an instance and open the
     * database twice. The application context is used, so the singleton holds no shorter-lived
     * context.
     */
    public static synchronized MediaDatabase getInstance() {
        if (instance == null) {
            instance = new MediaDatabase(DVDApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Writes SQL NULL when the string is null and the string itself otherwise.
     */
    private static void safePut(ContentValues values, String key, String strVal) {
        if (strVal == null) values.putNull(key);
        else values.put(key, strVal);
    }

    /**
     * Add or replace a media in the media table.
     *
     * @param media MediaWrapper object to be added
     */
    public synchronized void addMedia(MediaWrapper media) {
        addMedia(media, false);
    }

    /**
     * Add or replace a media in the database.
     *
     * @param media MediaWrapper object to be added
     * @param force store in the collect table instead of the media table
     */
    public synchronized void addMedia(MediaWrapper media, boolean force) {
        // REPLACE deletes any row with the same uri and inserts this one. Columns not put here,
        // such as the picture blob, therefore come back NULL after a media is re-added.
        ContentValues cv = new ContentValues();
        cv.put(MEDIA_LOCATION, media.getUri().toString());
        cv.put(MEDIA_TIME, media.getTime());
        cv.put(MEDIA_LENGTH, media.getLength());
        cv.put(MEDIA_TYPE, media.getType());
        // The title column receives the display name from MediaRetriever, while the media's own
        // title is stored in the albummusic column.
        cv.put(MEDIA_TITLE, MediaRetriever.getPlayName(media));
        safePut(cv, MEDIA_ARTIST, media.getArtist());
        safePut(cv, MEDIA_ALBUM, media.getAlbum());
        safePut(cv, MEDIA_ALBUM_MUSIC, media.getTitle());
        cv.put(MEDIA_WIDTH, media.getWidth());
        cv.put(MEDIA_HEIGHT, media.getHeight());
        cv.put(MEDIA_ARTWORKURL, media.getArtworkURL());
        cv.put(MEDIA_COLLECT_TIME, media.getCollectTime());
        cv.put(MEDIA_IS_COLLECTED, (media.isCollected() ? 1 : 0));
        // The collect table has the same columns as the media table, so the same values fit either
        // one.
        String table = force ? COLLECT_TABLE_NAME : MEDIA_TABLE_NAME;
        mDb.replace(table, "NULL", cv);
    }

    /**
     * Looks only in the media table, not the collect table. A query error is logged and reported
     * as false, the same as a missing row.
     */
    public synchronized boolean isMediaExist(MediaWrapper media) {
        try {
            final Cursor cursor = mDb.query(MEDIA_TABLE_NAME, new String[]{MEDIA_LOCATION},
                    MEDIA_LOCATION + "=?", new String[]{media.getUri().toString()}, null, null, null);
            if (cursor != null) {
                // moveToFirst is true exactly when the uri matched a row; the cursor is closed
                // before the result is returned.
                boolean b = cursor.moveToFirst();
                cursor.close();
                return b;
            }
        } catch (Exception e) {
            Log.e(TAG, "Query failed");
        }
        return false;
    }

    /**
     * Retrieve all medias of a storage
     *
     * @return map of media keyed by uri
     */
    public synchronized ArrayMap<String, MediaWrapper> getMedias(String storage) {
        return getMedias(storage, false);
    }

    /**
     * Pages through the chosen table CHUNK_SIZE rows at a time with LIMIT and OFFSET rather than
     * through one large cursor. With 120 rows the queries return 50, 50 and 20 rows, and the third
     * chunk ends the loop. With exactly 100 rows, a third query returns 0 rows and ends it.
     */
    public synchronized ArrayMap<String, MediaWrapper> getMedias(String storage, boolean force) {
        ArrayMap<String, MediaWrapper> mediaArray = new ArrayMap<>();
        String table = force ? COLLECT_TABLE_NAME : MEDIA_TABLE_NAME;
        int chunk = 0;
        int count; // rows read from the current chunk
        do {
            count = 0;
            final Cursor cursor = mDb.rawQuery(String.format(Locale.US,
                    "SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s LIMIT %d OFFSET %d",
                    MEDIA_LOCATION, MEDIA_TIME, MEDIA_LENGTH, MEDIA_TYPE, MEDIA_TITLE, MEDIA_ARTIST, MEDIA_ALBUM,
                    MEDIA_ALBUM_MUSIC, MEDIA_WIDTH, MEDIA_HEIGHT, MEDIA_ARTWORKURL, MEDIA_COLLECT_TIME, MEDIA_IS_COLLECTED,
                    table, CHUNK_SIZE, chunk * CHUNK_SIZE), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    boolean hasNext;
                    do {
                        try {
                            Uri uri = AndroidUtil.LocationToUri(cursor.getString(0));
                            // Skip media of other storages, and the disc storage when no storage is given
                            if (!TextUtils.isEmpty(storage) && !MediaRetriever.getStorage(uri.getPath()).equals(storage)) {
                                // Skipped rows still count, so count measures rows read rather
                                // than rows kept. A chunk made up entirely of other storages'
                                // media therefore does not stop paging early.
                                count++;
                            } else if (TextUtils.isEmpty(storage)
                                    && MediaRetriever.getStorage(uri.getPath()).equals(Constants.DVD_PATH)) {
                                count++;
                            } else {
                                // Cursor indexes follow the SELECT order above. The picture column
                                // is not selected, so null is passed here and the picture is read
                                // separately through getPicture.
                                MediaWrapper media = new MediaWrapper(uri, cursor.getLong(1), cursor.getLong(2), cursor.getInt(3), null,
                                        cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                                        cursor.getInt(8), cursor.getInt(9), cursor.getString(10), cursor.getLong(11),
                                        cursor.getInt(12) != 0);
                                mediaArray.put(media.getUri().toString(), media);
                                count++;
                            }
                            hasNext = cursor.moveToNext();
                        } catch (IllegalStateException e) {
                            // An invalid cursor ends this chunk, and rows read so far stay in the
                            // map. The outer loop then stops unless count had already reached
                            // CHUNK_SIZE.
                            break;
                        }
                    } while (hasNext);
                }
                cursor.close();
            }
            chunk++;
        } while (count == CHUNK_SIZE);
        return mediaArray;
    }

    /**
     * Retrieve a media
     *
     * @param uri
     * @return the media
     */
    public synchronized MediaWrapper getMedia(Uri uri) {
        // Returns null when the uri is not in the media table or when the query rejects its
        // arguments.
        MediaWrapper media = null;
        Cursor cursor;
        try {
            cursor = mDb.query(MEDIA_TABLE_NAME,
                    new String[]{MEDIA_TIME, MEDIA_LENGTH, MEDIA_TYPE, MEDIA_TITLE, MEDIA_ARTIST, MEDIA_ALBUM,
                            MEDIA_ALBUM_MUSIC, MEDIA_WIDTH, MEDIA_HEIGHT, MEDIA_ARTWORKURL, MEDIA_COLLECT_TIME, MEDIA_IS_COLLECTED},
                    MEDIA_LOCATION + "=?",
                    new String[]{uri.toString()}, null, null, null);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = 0;
                // The collected flag is read first by its fixed position, 11. index then walks 0
                // through 9 for time, length, type, title, artist, album, albummusic, width,
                // height and artwork. Collect time is read at index 10 without a further
                // increment, which matches the twelve selected columns.
                boolean collected = cursor.getInt(11) != 0;
                media = new MediaWrapper(uri, cursor.getLong(index++), cursor.getLong(index++), cursor.getInt(index++), null,
                        cursor.getString(index++), cursor.getString(index++), cursor.getString(index++), cursor.getString(index++),
                        cursor.getInt(index++), cursor.getInt(index++), cursor.getString(index++), cursor.getLong(index), collected);
            }
            cursor.close();
        }
        return media;
    }

    /**
     * Reads the stored JPEG blob for the uri and decodes it; returns null when there is no row, no
     * blob, or decoding fails.
     */
    public synchronized Bitmap getPicture(Uri uri) {
        Bitmap ret = null;
        final Cursor cursor = mDb.query(MEDIA_TABLE_NAME, new String[]{MEDIA_PICTURE}, MEDIA_LOCATION + "=?",
                new String[]{uri.toString()}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Decode failures, including running out of memory on a large image, leave the
                // result null.
                try {
                    byte[] data = cursor.getBlob(0);
                    // A 1-byte blob is the marker updateMedia writes for a null picture, so length
                    // 1 yields null without decoding. Blobs of 500000 bytes or more are not
                    // decoded either.
                    if (data != null && data.length > 1 && data.length < 500000) {
                        ret = BitmapFactory.decodeByteArray(data, 0,
                                data.length);
                    }
                } catch (Exception | OutOfMemoryError e) {
                }
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Remove an existing media from the collect table.
     *
     * @param media The media to remove
     */
    public synchronized void removeCollectMedia(MediaWrapper media) {
        // Deletes by uri from the collect table only, leaving the media row and history entry in
        // place. SQLite errors are swallowed.
        try {
            mDb.delete(COLLECT_TABLE_NAME,
                    MEDIA_LOCATION + "=?", new String[]{media.getUri().toString()});
        } catch (SQLiteException ignored) {

        }
    }

    /**
     * Deletes only from the media table; removeMediaWrapper is the method that also clears the
     * matching history row.
     */
    public synchronized void removeMedia(Uri uri) {
        try {
            mDb.delete(MEDIA_TABLE_NAME,
                    MEDIA_LOCATION + "=?", new String[]{uri.toString()});
        } catch (SQLiteException ignored) {

        }
    }

    /**
     * Remove an existing media and its history entry in the database.
     *
     * @param media The media to remove
     */
    public synchronized void removeMediaWrapper(MediaWrapper media) {
        // The two deletes run as separate statements here. If the history delete fails, the media
        // row has already been removed.
        removeMedia(media.getUri());
        deleteHistoryUri(media.getUri().toString());
    }

    /**
     * Remove a media list and their history entries in a single transaction.
     *
     * @param medias The media list to remove
     */
    public synchronized void removeMediaWrappers(Collection<MediaWrapper> medias) {
        // Running all the deletes in one transaction commits them together, and calling the
        // synchronized helpers from here works because Java monitors are reentrant. If
        // deleteHistoryUri throws, setTransactionSuccessful is skipped and endTransaction rolls
        // back every delete in the batch. Errors caught inside removeMedia do not cause a
        // rollback.
        mDb.beginTransaction();
        try {
            for (MediaWrapper media : medias) {
                removeMedia(media.getUri());
                deleteHistoryUri(media.getUri().toString());
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Update an existing media in the database.
     *
     * @param media The new media object values
     */
    public synchronized void updateMedia(MediaWrapper media) {
        // Writes only length, width, height, artist, album, title and the collected flag, so time,
        // type, picture and the other columns keep their stored values. A uri with no row in the
        // media table is not inserted.
        ContentValues cv = new ContentValues();
        cv.put(MEDIA_LENGTH, media.getLength());
        cv.put(MEDIA_WIDTH, media.getWidth());
        cv.put(MEDIA_HEIGHT, media.getHeight());
        cv.put(MEDIA_ARTIST, media.getArtist());
        cv.put(MEDIA_ALBUM, media.getAlbum());
        cv.put(MEDIA_ALBUM_MUSIC, media.getTitle());
        cv.put(MEDIA_IS_COLLECTED, (media.isCollected() ? 1 : 0));
        mDb.update(MEDIA_TABLE_NAME,
                cv,
                MEDIA_LOCATION + "=?",
                new String[]{media.getUri().toString()});
    }

    /**
     * Update a single media info field in the database.
     *
     * @param mediaPath The media path
     * @param fieldID   The MediaWrapper field
     * @param newValue  The new value of this field
     */
    public synchronized void updateMedia(Uri mediaPath, int fieldID, Object newValue) {
        // Only the media table is changed. A null uri or an unknown field id writes nothing.
        if (mediaPath == null)
            return;
        ContentValues cv = new ContentValues();
        String table = MEDIA_TABLE_NAME;
        switch (fieldID) {
            case INDEX_MEDIA_LENGTH:
                // The value must be a Long; the cast rejects any other boxed number with
                // ClassCastException.
                if (newValue != null)
                    cv.put(MEDIA_LENGTH, (Long) newValue);
                break;
            case INDEX_MEDIA_PICTURE:
                if (newValue != null) {
                    Bitmap bmp = (Bitmap) newValue;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The bitmap is stored as JPEG at quality 90, so getPicture returns a lossy
                    // copy rather than the original pixels.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    cv.put(MEDIA_PICTURE, stream.toByteArray());
                } else {
                    // For a missing picture, a single zero byte is stored instead of NULL;
                    // getPicture treats any 1-byte blob as no picture.
                    cv.put(MEDIA_PICTURE, new byte[1]);
                }
                break;
            case INDEX_MEDIA_COLLECTED:
                if (newValue != null)
                    cv.put(MEDIA_IS_COLLECTED, (((Boolean) newValue).booleanValue() ? 1 : 0));
                break;
            default:
                return;
        }
        // A null length or collected flag leaves the row as it is.
        if (cv.size() == 0)
            return;
        mDb.update(table,
                cv,
                MEDIA_LOCATION + "=?",
                new String[]{mediaPath.toString()});
    }

    /**
     * Add or update a history item
     *
     * @param media MediaWrapper object to be added
     */
    public synchronized void addHistoryItem(MediaWrapper media) {
        // A new formatter is built on each call. Its zero-padded fields make text order match time
        // order, which getHistory relies on when it sorts this column descending.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date dateTime = new Date();
        ContentValues cv = new ContentValues();
        cv.put(HISTORY_URI, media.getUri().toString());
        cv.put(HISTORY_TITLE, media.getPlayName());
        cv.put(HISTORY_ARTIST, media.getArtist());
        cv.put(HISTORY_TYPE, media.getType());
        cv.put(HISTORY_DATE, dateFormat.format(dateTime));
        // REPLACE on the uri key keeps one history row per uri and refreshes its date, which moves
        // a replayed item to the top of getHistory.
        mDb.replace(HISTORY_TABLE_NAME, null, cv);
    }

    /**
     * Read history from database
     *
     * @param type History entry type to be returned
     */
    public synchronized ArrayList<MediaWrapper> getHistory(int type) {
        // Returns up to HISTORY_TABLE_SIZE entries of the given type, newest first. Older rows
        // remain in the table but are not returned.
        final ArrayList<MediaWrapper> itemList = new ArrayList<>();
        final Cursor cursor = mDb.query(HISTORY_TABLE_NAME, new String[]{
                        HISTORY_URI, HISTORY_TITLE, HISTORY_ARTIST, HISTORY_TYPE, HISTORY_DATE},
                HISTORY_TYPE + " = ?", new String[]{String.valueOf(type)},
                null, null, HISTORY_DATE + " DESC", HISTORY_TABLE_SIZE);
        if (cursor == null)
            return itemList;

        while (cursor.moveToNext()) {
            // Only uri, play name, artist and type are set on the item; the stored date is
            // selected but not read back.
            MediaWrapper item = new MediaWrapper(Uri.parse(cursor.getString(0)));
            item.setPlayName(cursor.getString(1));
            item.setArtist(cursor.getString(2));
            item.setType(cursor.getInt(3));
            itemList.add(item);
        }
        cursor.close();

        return itemList;
    }

    /**
     * Delete the uri of history entry.
     *
     * @param uri param of the history to be deleted.
     */
    public synchronized void deleteHistoryUri(String uri) {
        // Removes the history row for this uri string, whatever its type. There is no exception
        // handling, so SQLite errors reach the caller.
        mDb.delete(HISTORY_TABLE_NAME, HISTORY_URI + "=?", new String[]{uri});
    }

    /**
     * Removes every history row of the given type and leaves rows of other types.
     */
    public synchronized void clearHistory(int type) {
        mDb.delete(HISTORY_TABLE_NAME, HISTORY_TYPE + "=?", new String[]{String.valueOf(type)});
    }

    /**
     * Static and not synchronized itself; the write goes through the synchronized updateMedia on
     * the singleton. A full database is logged and ignored, and the media is marked as parsed
     * whether or not the picture was stored.
     */
    public static void setPicture(MediaWrapper media, Bitmap picture) {
        try {
            getInstance().updateMedia(media.getUri(), INDEX_MEDIA_PICTURE, picture);
        } catch (SQLiteFullException e) {
            Log.d(TAG, "SQLiteFullException while setting picture");
        }
        media.setPictureParsed(true);
    }

    /**
     * Inserts one row per item outside any transaction, so each insert is its own write. Because
     * it uses insert rather than replace, an item whose uri is already in the table is not added
     * again; insert reports that conflict by returning -1 instead of throwing.
     */
    public synchronized void addRandomList(List<MediaWrapper> audioList) {
        for (int i = 0; i < audioList.size(); i++) {
            MediaWrapper item = audioList.get(i);
            ContentValues cv = new ContentValues();
            cv.put(RANDOM_LIST_URI, item.getUri().toString());
            cv.put(RANDOM_LIST_TYPE, item.getType());
            cv.put(RANDOM_LIST_TITLE, MediaRetriever.getPlayName(item));
            cv.put(RANDOM_IS_COLLECTED, (item.isCollected() ? 1 : 0));

            mDb.insert(RANDOM_LIST_TABLE_NAME, null, cv);
        }
    }

    public synchronized void clearRandomList() {
        mDb.delete(RANDOM_LIST_TABLE_NAME, null, null);
    }

    public synchronized void clearRandomList(List<MediaWrapper> audioList) {
        // Perform the clear operation inside a single transaction
        mDb.beginTransaction();
        try {
            for (MediaWrapper item : audioList) {
                // Deletes by uri only, so items that are not in the table are ignored. A failure
                // on any delete rolls back the whole batch.
                mDb.delete(RANDOM_LIST_TABLE_NAME, RANDOM_LIST_URI + "=?", new String[]{item.getUri().toString()});
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public synchronized List<MediaWrapper> getRandomList() {
        final List<MediaWrapper> itemList = new ArrayList<>();
        // The query has no ORDER BY, so rows come back in whatever order SQLite returns them.
        final Cursor cursor = mDb.query(RANDOM_LIST_TABLE_NAME, new String[]{RANDOM_LIST_URI, RANDOM_LIST_TITLE, RANDOM_LIST_TYPE, RANDOM_IS_COLLECTED},
                null, null, null, null, null);
        if (cursor == null)
            return itemList;

        // The table stores no artist or media fields, so only uri, play name, type and the
        // collected flag are set.
        while (cursor.moveToNext()) {
            MediaWrapper item = new MediaWrapper(Uri.parse(cursor.getString(0)));
            item.setPlayName(cursor.getString(1));
            item.setType(cursor.getInt(2));
            item.setCollected((cursor.getInt(3) != 0));
            itemList.add(item);
        }
        cursor.close();

        return itemList;
    }

    /**
     * Binds SQLiteOpenHelper to a fixed name and version. MediaDatabase calls only
     * getWritableDatabase, once, in its constructor.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public SQLiteDatabase getWritableDatabase() {
            try {
                // On the normal path, SQLiteOpenHelper runs onCreate or onUpgrade itself before
                // returning the database.
                return super.getWritableDatabase();
            } catch (SQLiteException ex) {
                /* Open the database file directly, falling back to an in-memory database */
                SQLiteDatabase db;
                // Opening by file path bypasses the helper, so the version check below has to
                // repeat the helper's create-or-upgrade step.
                try {
                    db = SQLiteDatabase.openOrCreateDatabase(
                            DVDApplication.getAppContext().getDatabasePath(DB_NAME), null);
                } catch (SQLiteException e) {
                    Log.w(TAG, "SQLite database could not be created! Media library cannot be saved.");
                    // An in-memory database starts at version 0, so onCreate below gives it all
                    // four tables, but its contents are lost when it is closed.
                    db = SQLiteDatabase.create(null);
                }
                final int version = db.getVersion();
                if (version != DB_VERSION) {
                    // Creation or upgrade and the version stamp run in one transaction, so a
                    // failure part way leaves the stored version unchanged and never claims tables
                    // that were not created.
                    db.beginTransaction();
                    try {
                        if (version == 0)
                            onCreate(db);
                        else
                            onUpgrade(db, version, DB_VERSION);
                        db.setVersion(DB_VERSION);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }

                return db;
            }
        }

        /**
         * A failure to drop, such as a missing table, is logged and ignored so that the create
         * that follows still runs.
         */
        private void dropMediaTableQuery(SQLiteDatabase db) {
            try {
                db.execSQL("DROP TABLE " + MEDIA_TABLE_NAME + ";");
            } catch (SQLiteException e) {
                Log.w(TAG, "SQLite tables could not be dropped! Maybe they were missing...");
            }
        }

        /**
         * Logs and ignores a failed drop, in the same way as the media table drop.
         */
        private void dropCollectTableQuery(SQLiteDatabase db) {
            try {
                db.execSQL("DROP TABLE " + COLLECT_TABLE_NAME + ";");
            } catch (SQLiteException e) {
                Log.w(TAG, "SQLite tables could not be dropped! Maybe they were missing...");
            }
        }

        /**
         * IF NOT EXISTS lets this run over an existing table without error. Reads do not depend on
         * this column order, because every query names its columns.
         */
        private void createMediaTableQuery(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    MEDIA_TABLE_NAME + " (" +
                    MEDIA_LOCATION + " TEXT PRIMARY KEY NOT NULL, " +
                    MEDIA_TIME + " INTEGER, " +
                    MEDIA_LENGTH + " INTEGER, " +
                    MEDIA_TYPE + " INTEGER, " +
                    MEDIA_PICTURE + " BLOB, " +
                    MEDIA_TITLE + " TEXT, " +
                    MEDIA_ARTIST + " TEXT, " +
                    MEDIA_ALBUM + " TEXT, " +
                    MEDIA_ALBUM_MUSIC + " TEXT, " +
                    MEDIA_WIDTH + " INTEGER, " +
                    MEDIA_HEIGHT + " INTEGER, " +
                    MEDIA_ARTWORKURL + " TEXT, " +
                    MEDIA_COLLECT_TIME + " INTEGER," +
                    MEDIA_IS_COLLECTED + " INTEGER);");
        }

        /**
         * Uses the same columns as the media table, so addMedia and getMedias can target either
         * table with the same values and SELECT.
         */
        private void createCollectTableQuery(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    COLLECT_TABLE_NAME + " (" +
                    MEDIA_LOCATION + " TEXT PRIMARY KEY NOT NULL, " +
                    MEDIA_TIME + " INTEGER, " +
                    MEDIA_LENGTH + " INTEGER, " +
                    MEDIA_TYPE + " INTEGER, " +
                    MEDIA_PICTURE + " BLOB, " +
                    MEDIA_TITLE + " TEXT, " +
                    MEDIA_ARTIST + " TEXT, " +
                    MEDIA_ALBUM + " TEXT, " +
                    MEDIA_ALBUM_MUSIC + " TEXT, " +
                    MEDIA_WIDTH + " INTEGER, " +
                    MEDIA_HEIGHT + " INTEGER, " +
                    MEDIA_ARTWORKURL + " TEXT, " +
                    MEDIA_COLLECT_TIME + " INTEGER," +
                    MEDIA_IS_COLLECTED + " INTEGER);");
        }

        /**
         * Title, type and date are NOT NULL. A media whose play name is null therefore gets no
         * history row, because replace returns -1 on the constraint failure.
         */
        private void createHistoryTableQuery(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    HISTORY_TABLE_NAME + " (" +
                    HISTORY_URI + " TEXT PRIMARY KEY NOT NULL," +
                    HISTORY_TITLE + " TEXT NOT NULL," +
                    HISTORY_ARTIST + " TEXT," +
                    HISTORY_TYPE + " INTEGER NOT NULL," +
                    HISTORY_DATE + " DATETIME NOT NULL);");
        }

        /**
         * The uri primary key lets each uri appear only once in the list, and the title must be
         * non-null.
         */
        private void createRandomListTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    RANDOM_LIST_TABLE_NAME + " (" +
                    RANDOM_LIST_URI + " TEXT PRIMARY KEY NOT NULL," +
                    RANDOM_LIST_TITLE + " TEXT NOT NULL," +
                    RANDOM_LIST_TYPE + " INTEGER NOT NULL," +
                    RANDOM_IS_COLLECTED + " INTEGER);");
        }

        /**
         * Called by the helper for a new database, and directly by the fallback path when the
         * stored version is 0.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            synchronized (this) {
                createMediaTableQuery(db);
                createCollectTableQuery(db);
                createHistoryTableQuery(db);
                createRandomListTable(db);
            }
        }

        /**
         * Rebuilds only the media table, discarding its rows and pictures, while the collect,
         * history and random list tables keep their data. It runs only when the stored version
         * differs from DB_VERSION.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            synchronized (this) {
                dropMediaTableQuery(db);
                createMediaTableQuery(db);
            }
        }
    }
}
