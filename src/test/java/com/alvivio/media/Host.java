package com.alvivio.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What Android does for the app and what a user sees, in Robolectric: for the tests and Launch. */
final class Host {
    private Host() {}

    /** Creates PlaybackService and has bindService hand over its binder, as Android would. */
    static PlaybackService playbackService() {
        Application app = RuntimeEnvironment.getApplication();
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.onBind(null));
        return service;
    }

    /** Opens MainActivity as the launcher does and waits for its first list or error. */
    static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForList(activity);
        return activity;
    }

    /** Opens MainActivity and taps the first row as many levels down as given. */
    static MainActivity browse(int levels) {
        MainActivity activity = open();
        for (int i = 0; i < levels; i++) tap(activity, 0);
        return activity;
    }

    /** A row of the list, laid out as on screen. */
    static View row(MainActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        rows(list);
        return list.getChildAt(row);
    }

    /** Taps a row of the list and waits for what the tap loads. */
    static void tap(MainActivity activity, int row) {
        row(activity, row).performClick();
        waitForList(activity);
    }

    /** The title of the foreground notification that the service posted last. */
    static String notificationTitle(PlaybackService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    static void waitForList(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TextView status = activity.findViewById(R.id.statusText);
        waitUntil(() -> list.getAdapter() != null || status.getText().toString().startsWith("خطأ"));
    }

    /**
     * Lets the fetch threads and the player run, and the main looper handle what they post, in
     * steps of 100 ms of the host's clock, until done.
     */
    static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Each row on screen as its visible texts, joined by " | ". */
    static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String t = texts(group.getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(t);
            }
        }
        return sb.toString();
    }
}
