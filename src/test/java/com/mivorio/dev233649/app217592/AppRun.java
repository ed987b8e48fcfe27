/*
 * Robolectric test that starts StubServer and builds and resumes the launcher activity. It then
 * prints the launcher's title and list rows, draws its decor view into a 480 by 800 bitmap and
 * saves the bitmap.
 */
package com.mivorio.dev233649.app217592;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host would: the stand-in server, then the launcher. Prints the rows the
 * launcher shows and writes target/launcher.png. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void startApp() throws Exception {
        // Started first, so anything the launcher requests while it is set up finds the server
        // running.
        StubServer.start();
        Dashboard000 launcher = Robolectric.buildActivity(Dashboard000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        System.out.println("Launcher: " + launcher.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        View root = launcher.getWindow().getDecorView();
        // Exact measure specs and a matching layout give the view tree a real size before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launcher.png");
    }
}
