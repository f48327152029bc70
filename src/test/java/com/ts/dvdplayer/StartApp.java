/*
 * A runner, not a check. It copies the files of the folder named by the media property onto the
 * stick, plugs it and launches the activity named by the activity property. It then steps the main
 * looper for the given seconds, prints the visible texts and the player's state, and writes the
 * decor view as a PNG. The length property, in seconds with 180 by default, sets the length
 * registered for each copied file.
 */
package com.ts.dvdplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.ts.dvdplayer.utils.Strings;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The start: runs the app in Robolectric with the host's part only. It puts the files of the
 * folder named by -Dmedia on the USB stick and announces it, starts the activity named by
 * -Dactivity (USBActivity when none), gives the display's surfaces, runs the main looper a few
 * seconds, prints what the screen shows and writes it to -Dpng (target/screen.png).
 * Left out of the test run; the README gives the command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends HostTestBase {

    @Test
    public void start() throws Exception {
        // listFiles gives null when the folder is missing, and no file is copied then. Sorting
        // makes first the alphabetically first file, which a preview activity is given.
        File[] files = new File(System.getProperty("media", "media")).listFiles();
        if (files != null) Arrays.sort(files);
        File first = null;
        for (File file : files == null ? new File[0] : files) {
            if (!file.isFile()) continue;
            File target = putMedia(USB + "/" + file.getName(), Integer.getInteger("length", 180) * 1000);
            // putMedia has already created the target, so REPLACE_EXISTING is needed for the real
            // bytes to overwrite it.
            Files.copy(file.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            if (first == null) first = target;
        }
        plugUsb();

        String name = System.getProperty("activity", "USBActivity");
        // The name is resolved in com.ts.dvdplayer, and asSubclass throws ClassCastException for a
        // class that is not an Activity.
        Class<? extends Activity> cls = Class.forName("com.ts.dvdplayer." + name).asSubclass(Activity.class);
        Intent intent = new Intent(app, cls);
        if (name.contains("Preview") && first != null) {
            intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(first), name.contains("Video") ? "video/*" : "audio/*");
        }
        View screen = launch(cls, intent).get().getWindow().getDecorView();
        advance(Integer.getInteger("seconds", 3) * 1000);

        List<String> shown = texts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog draws in its own window rather than in screen, so its texts are
        // collected from its own decor view.
        if (dialog != null && dialog.isShowing()) shown.addAll(texts(dialog.getWindow().getDecorView()));
        for (String text : shown) if (!text.isEmpty()) System.out.println("text: " + text);
        System.out.println("player: status " + service.getPlayStatus() + ", " + binder.getPlayName() + ", "
                + Strings.millisToString(service.getTime()) + " / " + Strings.millisToString(service.getLength()));

        // The bitmap takes the decor view's size; a width or height of zero would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
