package com.alvivio.media;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The app's start on this machine, in its host Robolectric: binds PlaybackService as Android
 * would, opens MainActivity, places both widgets and prints what they show. The README's start
 * command runs it against stubs/media_server.py; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        Host.playbackService();
        MainActivity activity = Host.open();
        System.out.println("media server: " + System.getProperty("media.url"));
        TextView status = activity.findViewById(R.id.statusText);
        if (status.getVisibility() == View.VISIBLE) System.out.println("status: " + status.getText());
        for (String row : Host.rows(activity.findViewById(R.id.recyclerView))) System.out.println("row: " + row);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int player = widgets.createWidget(PlayerWidget.class, R.layout.widget_player);
        int rss = widgets.createWidget(RssWidget.class, R.layout.widget_rss);
        Host.waitUntil(() -> !Host.texts(widgets.getViewFor(rss).findViewById(R.id.rss_title))
                .equals("جاري التحميل..."));
        System.out.println("player widget: " + Host.texts(widgets.getViewFor(player)));
        System.out.println("rss widget: " + Host.texts(widgets.getViewFor(rss)));
    }
}
