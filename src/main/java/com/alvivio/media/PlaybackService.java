package com.alvivio.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * خدمة موحدة: تشغيل + إشعار + أزرار تحكم + تكرار محفوظ.
 *
 * التكرار:
 * Player.REPEAT_MODE_OFF = 0  ← وضع عادي (تشغيل من ثم التالي)
 * Player.REPEAT_MODE_ONE = 1  ← إعادة الحلقة الحالية
 * Player.REPEAT_MODE_ALL = 2  ← التكرار الكلي
 */
public class PlaybackService extends Service {

    /**
     * These action strings are matched in onStartCommand and are also put into the PendingIntents
     * that PlayerWidget builds. Renaming one changes both sides together.
     */
    public static final String ACTION_PLAY_PAUSE = "com.example.media.PLAY_PAUSE";
    public static final String ACTION_NEXT       = "com.example.media.NEXT";
    public static final String ACTION_PREV       = "com.example.media.PREV";
    public static final String ACTION_LOOP       = "com.example.media.LOOP";

    private static final String CHANNEL_ID = "playback";

    private ExoPlayer player;
    private List<MediaItem> playlist = new ArrayList<>();
    private List<String> titles      = new ArrayList<>();
    /**
     * This is a position in both playlist and titles. next() and prev() keep it in range, the
     * listener keeps it on the player's own item, and getCurrentTitle() reads it.
     */
    private int currentIndex         = 0;

    // ── Binder ───────────────────────────────────────────────────────────────
    public class LocalBinder extends Binder {
        public PlaybackService getService() { return PlaybackService.this; }
    }
    private final IBinder binder = new LocalBinder();

    // ── Lifecycle ────────────────────────────────────────────────────────────
    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before any notification is posted to CHANNEL_ID, and the listener
        // below posts one.
        createChannel();
        player = new ExoPlayer.Builder(this).build();
        // The mode chosen before, which toggleRepeat saved and PlayerWidget shows.
        player.setRepeatMode(getSharedPreferences("media", MODE_PRIVATE).getInt("repeat", Player.REPEAT_MODE_OFF));
        player.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // The player moves through the playlist by itself; follow it so the title is right.
                currentIndex = player.getCurrentMediaItemIndex();
                updateNotification();
                PlayerWidget.update(PlaybackService.this, getCurrentTitle(), player.isPlaying());
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // The player moves to the following item by itself (see onMediaItemTransition). It
                // ends only after the last item with repeat off, and then playback stops there.
                updateNotification();
                PlayerWidget.update(PlaybackService.this, getCurrentTitle(), player.isPlaying());
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                updateNotification();
                PlayerWidget.update(PlaybackService.this, getCurrentTitle(), isPlaying);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Widget buttons start this service with getForegroundService, so startForeground must run
        // promptly. That is why the notification is posted before the action is handled.
        updateNotification();
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_PLAY_PAUSE: togglePlay(); break;
                case ACTION_NEXT:       next();        break;
                case ACTION_PREV:       prev();        break;
                // The widget is refreshed here directly. toggleRepeat has already saved the new
                // mode, so PlayerWidget.update reads the updated value.
                case ACTION_LOOP:       toggleRepeat(); PlayerWidget.update(this, getCurrentTitle(), player.isPlaying()); break;
            }
        }
        // With START_STICKY, a restart can deliver a null intent. The null check above covers that
        // case.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    // ── Public API ───────────────────────────────────────────────────────────
    public ExoPlayer getPlayer() { return player; }

    /**
     * This replaces the whole playlist with one item, so next() and prev() stay on index 0.
     */
    public void playUri(String uri, String title) {
        playlist.clear();
        titles.clear();
        playlist.add(MediaItem.fromUri(Uri.parse(uri)));
        titles.add(title);
        currentIndex = 0;
        player.setMediaItem(playlist.get(0));
        player.prepare();
        player.play();
        updateNotification();
    }

    /**
     * names should line up with uris by position. startIndex selects the first item, and playback
     * starts at 0 ms.
     */
    public void playList(List<String> uris, List<String> names, int startIndex) {
        playlist.clear();
        titles.clear();
        for (String u : uris) playlist.add(MediaItem.fromUri(Uri.parse(u)));
        titles.addAll(names);
        currentIndex = startIndex;
        player.setMediaItems(playlist, startIndex, 0);
        player.prepare();
        player.play();
        updateNotification();
    }

    /**
     * يتنقل بين: OFF → ONE → ALL → OFF
     * ويحفظ الحالة في SharedPreferences
     */
    public void toggleRepeat() {
        // The cycle is OFF → ONE → ALL → OFF, and any other value falls back to OFF. The result is
        // saved under "repeat" in "media", the same key PlayerWidget.update reads.
        int mode = player.getRepeatMode();
        if (mode == Player.REPEAT_MODE_OFF) {
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
        } else if (mode == Player.REPEAT_MODE_ONE) {
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
        } else {
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
        }
        // احفظ في الذاكرة الدائمة
        getSharedPreferences("media", MODE_PRIVATE)
                .edit()
                .putInt("repeat", player.getRepeatMode())
                .apply();
    }

    public int getRepeatMode() { return player.getRepeatMode(); }

    public void togglePlay() {
        if (player.isPlaying()) player.pause();
        else {
            // With repeat off the player stops after the last item. Play starts that item again,
            // as the player view's own button does.
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekToDefaultPosition();
            player.play();
        }
    }

    public void next() {
        if (playlist.isEmpty()) return;
        // This wraps around: with 3 items, index 2 moves to 0.
        currentIndex = (currentIndex + 1) % playlist.size();
        player.seekTo(currentIndex, 0);
        player.play();
    }

    public void prev() {
        if (playlist.isEmpty()) return;
        // Adding the size keeps the left operand non-negative: with 3 items, (0 - 1 + 3) % 3 = 2.
        currentIndex = (currentIndex - 1 + playlist.size()) % playlist.size();
        player.seekTo(currentIndex, 0);
        player.play();
    }

    public String getCurrentTitle() {
        // The fallback title is used when nothing is loaded or when currentIndex is past the end
        // of titles.
        return (!titles.isEmpty() && currentIndex < titles.size())
                ? titles.get(currentIndex) : "مكتبة الوسائط";
    }

    // ── Notification ─────────────────────────────────────────────────────────
    private void updateNotification() {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder nb = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getCurrentTitle())
                .setContentText(player.isPlaying() ? "▶ قيد التشغيل" : "⏸ متوقف")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(pi)
                .setOngoing(true);

        // The same id, 1, is used on every call, so each update replaces the previous notification
        // instead of adding another.
        startForeground(1, nb.build());
    }

    private void createChannel() {
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Playback",
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(ch);
    }

    @Override
    public void onDestroy() {
        // The player is released before the service itself is destroyed.
        player.release();
        super.onDestroy();
    }
}
