/*
 * Prepares a list-screen test. It puts files on the USB mount, saves the first as last played and
 * starts playback through the service. It then waits until the history holds that file before
 * launching the list activity. The helpers read the activity's shown texts, find rows, click views
 * by resource id name, and drive the search bar and its results popup.
 */
package com.ts.dvdplayer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.ts.dvdplayer.media.MediaDatabase;
import com.ts.dvdplayer.utils.ResourceUtils;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * A list screen opened while the player plays the first of the given files.
 */
public abstract class ListScreenTestBase extends HostTestBase {
    protected Activity activity;

    /**
     * As the player screens do: the files on the stick, the first one saved as the last played and
     * played in the media type (1 video, 2 audio), then the list screen opened.
     */
    protected void openWhilePlaying(Class<? extends Activity> list, int mediaType, String... paths) throws Exception {
        // Each file gets a 60 s length.
        for (String path : paths) putMedia(path, 60000);
        plugUsb();
        // A mediaType of 1 writes current_video_path; any other value writes current_audio_path.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(mediaType == 1 ? "current_video_path" : "current_audio_path", paths[0]).apply();
        // Registered before playback so messages from the start of playback are recorded in
        // uiMessages.
        service.addUpdateHandler(ui);
        service.setMediaType(mediaType);
        service.playCurrentMedia();
        idle();
        // getHistory takes mediaType - 1, so type 1 reads history 0 and type 2 reads history 1.
        // Waiting for backgroundIdle as well keeps background work from overlapping the launch.
        waitFor(() -> !MediaDatabase.getInstance().getHistory(mediaType - 1).isEmpty() && backgroundIdle());
        activity = launch(list);
    }

    protected List<String> shown() {
        return texts(activity.getWindow().getDecorView());
    }

    protected View row(String text) {
        return row(activity.getWindow().getDecorView(), text);
    }

    /**
     * Types the query into the search bar and returns the results popup, null when none was built.
     */
    protected PopupWindow search(String query) {
        click("btn_menu_search");
        // The 600 ms lets delayed work started by the search button fall due before the query is
        // typed.
        advance(600);
        ((EditText) activity.findViewById(ResourceUtils.getId("et_search_input"))).setText(query);
        idle();
        // Reads the activity's private mWindow field, which is null when no popup was built.
        return ReflectionHelpers.getField(activity, "mWindow");
    }

    /**
     * Types the query into the search bar and returns the laid-out results of its popup.
     */
    protected RecyclerView searchResults(String query) {
        PopupWindow popup = search(query);
        assertTrue(popup.isShowing());
        RecyclerView results = (RecyclerView) popup.getContentView();
        // Measuring and laying out at 800 by 400 creates the list's child rows, so getChildAt can
        // return results.
        results.measure(0, 0);
        results.layout(0, 0, 800, 400);
        return results;
    }

    protected void click(String id) {
        activity.findViewById(ResourceUtils.getId(id)).performClick();
        idle();
    }
}
