/*
 * Places PlayerWidget and RssWidget through Robolectric's AppWidgetManager shadow and reads their
 * views as visible text. The player widget shows the title passed to update along with the repeat
 * mode saved in preferences, and each button starts PlaybackService with its own action. The RSS
 * widget starts with a loading title and then shows the first feed item, an empty-feed message or
 * a failure message. setUp clears the routes, so each test serves only the feed it sets.
 */
package com.alvivio.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 9 and 10: the player widget and the RSS widget as the home screen places them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;

    @Before public void setUp() {
        TestServer.reset();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private String text(int widget, int view) {
        return Host.texts(widgets.getViewFor(widget).findViewById(view));
    }

    @Test public void playerWidgetShowsTheStateAndItsButtonsSendTheActions() {
        int widget = widgets.createWidget(PlayerWidget.class, R.layout.widget_player);
        // A fresh widget shows the default title, the play icon and the icon for repeat mode 0.
        assertEquals("مكتبة الوسائط | ⏮ | ▶️ | ⏭ | 🔁", Host.texts(widgets.getViewFor(widget)));

        // The loop icon comes from the saved "repeat" value, not from update's arguments: 1 shows
        // 🔂 and 2 shows 🔁✓.
        app.getSharedPreferences("media", Context.MODE_PRIVATE).edit().putInt("repeat", 1).commit();
        PlayerWidget.update(app, "حلقة", true);
        // Passing true shows the pause icon, and passing false brings back the play icon.
        assertEquals("حلقة | ⏮ | ⏸ | ⏭ | 🔂", Host.texts(widgets.getViewFor(widget)));
        app.getSharedPreferences("media", Context.MODE_PRIVATE).edit().putInt("repeat", 2).commit();
        PlayerWidget.update(app, "حلقة", false);
        assertEquals("حلقة | ⏮ | ▶️ | ⏭ | 🔁✓", Host.texts(widgets.getViewFor(widget)));

        View view = widgets.getViewFor(widget);
        int[] buttons = {R.id.widget_play, R.id.widget_next, R.id.widget_prev, R.id.widget_loop};
        String[] actions = {PlaybackService.ACTION_PLAY_PAUSE, PlaybackService.ACTION_NEXT,
                PlaybackService.ACTION_PREV, PlaybackService.ACTION_LOOP};
        // Each button's PendingIntent starts PlaybackService with the action that matches it.
        for (int i = 0; i < buttons.length; i++) {
            view.findViewById(buttons[i]).performClick();
            Intent sent = shadowOf(app).getNextStartedService();
            assertEquals(actions[i], sent.getAction());
            assertEquals(PlaybackService.class.getName(), sent.getComponent().getClassName());
        }
        // Tapping the title opens MainActivity.
        view.findViewById(R.id.widget_title).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Serves the feed late, so what the widget shows before the fetch ends can be seen. */
    private static void feed(int code, String body) {
        TestServer.route("/rss", code, body);
        // The 200 ms header delay keeps the loading title on screen long enough to be asserted.
        TestServer.routes.get("/rss").setHeadersDelay(200, TimeUnit.MILLISECONDS);
    }

    private int placeRssWidget() {
        int widget = widgets.createWidget(RssWidget.class, R.layout.widget_rss);
        // The loading title is checked as soon as the widget is placed, before the delayed feed
        // can arrive.
        assertEquals("جاري التحميل...", text(widget, R.id.rss_title));
        // Returns once the title has left its loading text, whatever it became.
        Host.waitUntil(() -> !text(widget, R.id.rss_title).equals("جاري التحميل..."));
        return widget;
    }

    @Test public void rssWidgetShowsTheFirstItemAndItsTitleOpensTheLink() {
        // Only the first item is shown. The CDATA wrappers in its title and description are
        // unwrapped, and the second item is ignored.
        feed(200, "<rss><channel><title>القناة</title><description>عن القناة</description>\n"
                + "<item><title><![CDATA[خبر أول]]></title><link>https://news.test/1</link>\n"
                + "<description><![CDATA[تفاصيل]]></description><pubDate>Fri, 18 Dec 2026</pubDate></item>\n"
                + "<item><title>خبر ثان</title></item></channel></rss>");
        int widget = placeRssWidget();
        // The widget is updated on the fetch's thread, the date last.
        Host.waitUntil(() -> !text(widget, R.id.rss_date).isEmpty());
        assertEquals("خبر أول", text(widget, R.id.rss_title));
        assertEquals("تفاصيل", text(widget, R.id.rss_description));
        assertEquals("Fri, 18 Dec 2026", text(widget, R.id.rss_date));

        widgets.getViewFor(widget).findViewById(R.id.rss_title).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Tapping the title views the first item's link.
        assertEquals("https://news.test/1", opened.getDataString());
    }

    @Test public void rssWidgetTellsAnEmptyFeedAndAFailedFetch() {
        feed(200, "<rss><channel><title>القناة</title></channel></rss>");
        // A channel with no items shows the no-news message.
        assertEquals("لا توجد أخبار", text(placeRssWidget(), R.id.rss_title));

        feed(500, "");
        // A 500 from the feed shows the load-failure message.
        assertEquals("تعذر تحميل الأخبار", text(placeRssWidget(), R.id.rss_title));
    }
}
