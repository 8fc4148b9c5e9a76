package com.zalreria.antterminal;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host, Robolectric, launches the manifest's launcher activity and
 * prints the texts its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Activity activity = TerminalHost.launch();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : TerminalHost.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
