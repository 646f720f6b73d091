/*
 * Draws the home-screen player widget and wires its buttons to PlaybackService. onUpdate fills
 * every placed widget with a default title, a paused icon and repeat off. The static update is
 * called by PlaybackService on each item transition, state change and playing change, and after a
 * loop tap, and it rereads the repeat mode the service saved under "repeat" in the "media"
 * preferences. Both paths build their views through buildViews, whose buttons send action intents
 * that the service handles in onStartCommand.
 */
package com.alvivio.media;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.media3.common.Player;

/**
 * عنصر يوضع على الواجهة الرئيسية (Home Screen Widget).
 * يعرض اسم الحلقة الحالية + أزرار تحكم صغيرة.
 */
public class PlayerWidget extends AppWidgetProvider {

    // ── استقبال التحديثات ────────────────────────────────────────────────────
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // The system's own refresh knows nothing of the player state, so each widget gets defaults
        // until the next service callback replaces them.
        for (int id : ids) {
            RemoteViews views = buildViews(context, "مكتبة الوسائط", false, Player.REPEAT_MODE_OFF);
            manager.updateAppWidget(id, views);
        }
    }

    /** دالة مساعدة للتطبيق عند تغيير الحالة */
    public static void update(Context context, String title,
                              boolean isPlaying) {
        // اقرأ حالة الـ Loop المحفوظة
        android.content.SharedPreferences prefs =
                context.getSharedPreferences("media", Context.MODE_PRIVATE);
        // The mode is read from preferences rather than passed in, so a missing key falls back to
        // repeat off, value 0.
        int repeatMode = prefs.getInt("repeat",
                Player.REPEAT_MODE_OFF);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, PlayerWidget.class);
        int[] ids = manager.getAppWidgetIds(cn);

        // One RemoteViews serves every placed widget, and when none are placed the loop sends
        // nothing.
        RemoteViews views = buildViews(context, title, isPlaying, repeatMode);
        for (int id : ids) manager.updateAppWidget(id, views);
    }

    // ── بناء RemoteViews ─────────────────────────────────────────────────────
    private static RemoteViews buildViews(Context context, String title,
                                          boolean isPlaying, int repeatMode) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_player);

        // عنوان الحلقة الحالية
        views.setTextViewText(R.id.widget_title, title != null ? title : "مكتبة الوسائط");

        // رمز Play/Pause
        views.setTextViewText(R.id.widget_play, isPlaying ? "⏸" : "▶️");

        // رمز الـ Loop حسب الحالة
        String loopIcon;
        // Any mode other than ONE (1) or ALL (2), OFF included, shows the plain loop icon.
        if      (repeatMode == Player.REPEAT_MODE_ONE) loopIcon = "🔂";
        else if (repeatMode == Player.REPEAT_MODE_ALL) loopIcon = "🔁✓";
        else                                           loopIcon = "🔁";
        views.setTextViewText(R.id.widget_loop, loopIcon);

        // ── PendingIntents للأزرار ────────────────────────────────────────
        views.setOnClickPendingIntent(R.id.widget_play,
                getServiceIntent(context, PlaybackService.ACTION_PLAY_PAUSE, 1));
        views.setOnClickPendingIntent(R.id.widget_next,
                getServiceIntent(context, PlaybackService.ACTION_NEXT, 2));
        views.setOnClickPendingIntent(R.id.widget_prev,
                getServiceIntent(context, PlaybackService.ACTION_PREV, 3));
        views.setOnClickPendingIntent(R.id.widget_loop,
                getServiceIntent(context, PlaybackService.ACTION_LOOP, 4));

        // ضغط على العنوان يفتح التطبيق
        Intent open = new Intent(context, MainActivity.class);
        views.setOnClickPendingIntent(R.id.widget_title,
                PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));

        return views;
    }

    /** يبني PendingIntent يرسل Action للـ Service */
    private static PendingIntent getServiceIntent(Context context, String action, int reqCode) {
        // getForegroundService starts the service with this intent, and
        // PlaybackService.onStartCommand calls updateNotification, and so startForeground, before
        // it acts on the action.
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction(action);
        return PendingIntent.getForegroundService(context, reqCode, i,
                PendingIntent.FLAG_IMMUTABLE);
    }
}
