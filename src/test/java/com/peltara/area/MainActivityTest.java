/*
 * Opens MainActivity and checks for the map fragment, the pen button, the action bar and an AdView
 * as the first child of adContainer. It then draws the whole window into a bitmap and writes it to
 * target/MainActivity.png.
 */
package com.peltara.area;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** アプリを開く: 地図・ツールバー・広告。画面を target/MainActivity.png に書き出す（README の起動方法） */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensWithMapToolbarAndAd() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.getFragmentManager().findFragmentById(R.id.fragment));
        assertNotNull(main.findViewById(R.id.imageButtonPen));
        assertNotNull(main.getActionBar());
        // The ad view is expected as the first child of adContainer.
        assertTrue(((LinearLayout) main.findViewById(R.id.adContainer)).getChildAt(0) instanceof com.google.android.gms.ads.AdView);

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup, and NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist. try-with-resources closes the stream even if
        // compress throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "MainActivity.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
