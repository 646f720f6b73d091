/*
 * Drives PlaybackService through the intents that PlayerWidget buttons start, and watches the
 * player run through three one-second tracks by itself. setUp serves three silent WAV files and
 * queues them from index 0, so each test starts with playback under way. Checks cover the current
 * index, getCurrentTitle, the foreground notification title, the widget's views and the repeat
 * mode saved in preferences.
 */
package com.alvivio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 8: PlaybackService driven from outside, and the player's own moves through the playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlaybackService service;

    @Before public void setUp() {
        TestServer.reset();
        for (int i = 0; i < 3; i++) TestServer.route("/s/t" + i, wav());
        service = Host.playbackService();
        // The titles list matches the URL list index for index, and playback starts at index 0.
        service.playList(Arrays.asList(TestServer.url("/s/t0"), TestServer.url("/s/t1"), TestServer.url("/s/t2")),
                Arrays.asList("t0", "t1", "t2"), 0);
    }

    /** One second of 8 kHz, 16-bit mono silence. */
    private static byte[] wav() {
        // 8000 samples a second at 2 bytes each for one second gives 16000 data bytes. The RIFF
        // size field is 36 plus that, and the header is 44 bytes.
        int bytes = 16000;
        return ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes).array();
    }

    @Test public void widgetActionsControlPlaybackAndRefreshNotificationAndWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(PlayerWidget.class, R.layout.widget_player);
        Player player = service.getPlayer();
        // The play button is only pressed once the player is really playing, so the first press is
        // a pause.
        Host.waitUntil(player::isPlaying);

        send(widgets.getViewFor(widget), R.id.widget_play);
        assertFalse(player.isPlaying());
        send(widgets.getViewFor(widget), R.id.widget_play);
        // After the second press, playWhenReady is checked instead of isPlaying, since the player
        // may still be buffering.
        assertTrue(player.getPlayWhenReady());

        // Prev from the first track goes to the last and next from the last goes to the first: 0
        // prev 2, next 0, next 1, prev 0.
        int[] prevNextIndexes = {2, 0, 1, 0};
        int[] buttons = {R.id.widget_prev, R.id.widget_next, R.id.widget_next, R.id.widget_prev};
        for (int i = 0; i < buttons.length; i++) {
            send(widgets.getViewFor(widget), buttons[i]);
            String title = "t" + prevNextIndexes[i];
            assertEquals(prevNextIndexes[i], player.getCurrentMediaItemIndex());
            assertEquals(title, service.getCurrentTitle());
            assertEquals(title, Host.notificationTitle(service));
            TextView shown = widgets.getViewFor(widget).findViewById(R.id.widget_title);
            assertEquals(title, shown.getText().toString());
        }

        String[] loopIcons = {"🔂", "🔁✓", "🔁"};
        for (int i = 0; i < 3; i++) {
            send(widgets.getViewFor(widget), R.id.widget_loop);
            // Loop presses give modes 1, 2 and 0 in turn, and each is saved under "repeat".
            int mode = (i + 1) % 3;
            assertEquals(mode, player.getRepeatMode());
            assertEquals(mode, app.getSharedPreferences("media", Context.MODE_PRIVATE).getInt("repeat", -1));
            TextView loop = widgets.getViewFor(widget).findViewById(R.id.widget_loop);
            assertEquals(loopIcons[i], loop.getText().toString());
        }
    }

    /** Clicks a widget button and hands the intent its PendingIntent starts to the service. */
    private void send(View widget, int button) {
        widget.findViewById(button).performClick();
        // The intent started by the button's PendingIntent is taken from the shadow and handed to
        // onStartCommand by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        service.onStartCommand(intent, 0, 1);
    }

    @Test public void titleFollowsThePlayerAndWithRepeatOffTheListStopsAtItsEnd() {
        List<String> seen = new ArrayList<>();
        // The listener is added after the queue started at 0, so the first transition it sees is
        // to index 1.
        service.getPlayer().addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                int index = service.getPlayer().getCurrentMediaItemIndex();
                seen.add(index + " " + service.getCurrentTitle() + " " + Host.notificationTitle(service));
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) seen.add("ended");
            }
        });
        Host.waitUntil(() -> seen.contains("ended"));
        // Each entry is the index, the service title and the notification title. With repeat off,
        // the list ends after t2.
        assertEquals(Arrays.asList("1 t1 t1", "2 t2 t2", "ended"), seen);
        assertEquals(2, service.getPlayer().getCurrentMediaItemIndex());
        assertFalse(service.getPlayer().isPlaying());
        // togglePlay after the end starts playback again.
        service.togglePlay();
        Host.waitUntil(service.getPlayer()::isPlaying);
    }

    @Test public void aNewServiceStartsWithTheSavedRepeatMode() {
        // commit writes before the new service reads the mode when it is created.
        app.getSharedPreferences("media", Context.MODE_PRIVATE).edit().putInt("repeat", Player.REPEAT_MODE_ALL).commit();
        assertEquals(Player.REPEAT_MODE_ALL, Host.playbackService().getRepeatMode());
    }
}
