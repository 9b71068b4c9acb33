/*
 * Runs the app once against a real desktop rather than as a check. It builds ArrangeActivity on a
 * landscape tablet screen, connects to the address in the desktop property, and waits until a
 * preset arrives or the connection drops. It then draws the decor view into a bitmap, writes it as
 * a PNG and prints the status line. Native graphics mode makes the drawn pixels real, not blank.
 */
package com.draterix.remote.arrange;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app on its host here: ArrangeActivity on a tablet screen, connected to the desktop at
 * -Ddesktop (default 127.0.0.1:8765). Saves target/arrange-screen.png and prints the status line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrangeStart {

    @Test
    public void start() throws Exception {
        ArrangeActivity vc = Robolectric.buildActivity(ArrangeActivity.class).setup().get();
        vc.ipEditText.setText(System.getProperty("desktop", "127.0.0.1:8765"));
        vc.connectButton.performClick();
        // Waiting for either outcome means an unreachable desktop still yields a screenshot of the
        // failure state.
        ArrangeTestBase.waitUntil(() -> vc.hasReceivedPreset || vc.connectionState == ArrangeObjects.ConnectionState.DISCONNECTED);
        // Runs the looper for 100 ms so that views added for the preset are laid out before
        // drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        View screen = vc.getWindow().getDecorView();
        // The decor view's size follows the w1280dp-h800dp qualifier.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/arrange-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Status: " + vc.statusTextView.getText());
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
