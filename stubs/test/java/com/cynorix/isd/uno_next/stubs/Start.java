package com.cynorix.isd.uno_next.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.MainActivity;
import com.cynorix.isd.uno_next.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (surefire runs it only when named): the host's part of running the app
 * here. It starts the launcher under Robolectric with two stand-in devices nearby, lets it scan,
 * binds the first, prints what each row of the list shows and draws the screen to
 * target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws IOException {
        AppHost.start(false);
        UnoDevice kitchen = new UnoDevice("C0:00:00:00:00:01");
        kitchen.serial = "UNO000000001";
        kitchen.advertise();
        UnoDevice office = new UnoDevice("C0:00:00:00:00:02");
        office.serial = "UNO000000002";
        office.temperature = 27.3f;
        office.humidity = 38.4f;
        office.co2 = 1480;
        office.pm2_5 = 41;
        office.pm10 = 66;
        office.aqi = 120;
        office.advertise();
        ActivityController<MainActivity> controller = AppHost.launch(5000);
        // The first one found is bound from its bind page; back on the launcher.
        AppHost.bleService.getDevices().get(0).setBindAndAddDb();
        controller.pause().resume();
        AppHost.idle(10000);
        MainActivity launcher = controller.get();

        RecyclerView list = launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder("row " + (i + 1) + ":");
            shown(list.getChildAt(i), row);
            System.out.println(row);
        }

        View screen = launcher.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "launcher.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /** Appends the text of every view that shows on screen, in layout order. */
    private static void shown(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(' ').append(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                shown(((ViewGroup) view).getChildAt(i), out);
    }
}
