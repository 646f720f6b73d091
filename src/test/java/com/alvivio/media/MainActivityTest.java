/*
 * Exercises MainActivity against TestServer routes: the first list, empty and failed fetches,
 * drilling down and back, search, and playing a folder. setUp routes a four-level path of category
 * c1, actor a1, folder f1 and files x0 to x2. Each test opens the activity through Host and reads
 * rows as their visible texts. Requests are checked through TestServer.paths, and playback through
 * the PlaybackService that Host binds.
 */
package com.alvivio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;

/** Jobs 1 to 4: browsing, drilling down and back, searching and playing, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This photo value must leave row 0's image visible, while row 1's photo "A" and row 2's
     * missing photo leave theirs hidden.
     */
    private static final String PHOTO =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    private PlaybackService service;

    @Before public void setUp() {
        TestServer.reset();
        // The service is created and registered for binding before any activity opens, so
        // MainActivity can bind to it.
        service = Host.playbackService();
        TestServer.route("/media/actors", 200, "[{\"id\":\"c1\",\"arabicName\":\"فئة\"}]");
        TestServer.route("/media/actors/c1", 200, "[{\"id\":\"a1\",\"arabicName\":\"قارئ\"}]");
        TestServer.route("/media/actors/a1/folders", 200, "[{\"id\":\"f1\",\"arabicName\":\"مجلد\"}]");
        // x2 has only an English name, which the row then shows.
        TestServer.route("/media/folders/f1/files", 200, "[{\"id\":\"x0\",\"arabicName\":\"ملف 0\"},"
                + "{\"id\":\"x1\",\"arabicName\":\"ملف 1\"},{\"id\":\"x2\",\"englishName\":\"File 2\"}]");
    }

    private static List<String> rows(MainActivity activity) {
        return Host.rows(activity.findViewById(R.id.recyclerView));
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }

    @Test public void firstScreenListsCategoriesWithOrderDurationAndPhoto() {
        // Durations are in seconds: 125 shows as 2:05 and 3725 as 1:02:05, which is 1 h, 2 min and
        // 5 s. Order 3 adds the prefix "3. ", while order 0 or a missing order adds none.
        TestServer.route("/media/actors", 200, "[{\"id\":\"1\",\"arabicName\":\"أولى\",\"order\":3,"
                + "\"duration\":125,\"photo\":\"" + PHOTO + "\"},{\"id\":\"2\",\"englishName\":\"Second\","
                + "\"duration\":3725,\"photo\":\"A\"},{\"id\":\"3\",\"arabicName\":\"ثالثة\",\"order\":0}]");
        MainActivity activity = Host.open();

        // Opening makes exactly one request.
        assertEquals(Arrays.asList("/media/actors"), TestServer.paths);
        assertEquals(Arrays.asList("3. أولى | 2:05", "Second | 1:02:05", "ثالثة"), rows(activity));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.itemImage).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.itemImage).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.itemImage).getVisibility());
        // The status text is hidden whenever the list has rows.
        assertEquals(View.GONE, activity.findViewById(R.id.statusText).getVisibility());
    }

    @Test public void statusTellsAnEmptyListAndAFailedFetch() {
        TestServer.route("/media/actors", 200, "[]");
        assertEquals("لا توجد نتائج", status(Host.open()));

        TestServer.route("/media/actors", 500, "");
        MainActivity failed = Host.open();
        // This "HTTP 500" error text starts with the prefix that Host.waitForList watches for.
        assertEquals("خطأ: HTTP 500", status(failed));
        assertEquals(0, rows(failed).size());
    }

    @Test public void tapsDrillDownAndBackClimbsOneLevelAtATime() {
        MainActivity activity = Host.open();
        Host.tap(activity, 0);
        Host.tap(activity, 0);
        Host.tap(activity, 0);
        // File rows carry a download label after the name, and the other levels have none.
        assertEquals(Arrays.asList("ملف 0 | تحميل", "ملف 1 | تحميل", "File 2 | تحميل"), rows(activity));

        for (int i = 0; i < 3; i++) {
            activity.onBackPressed();
            Host.waitForList(activity);
        }
        // Each back press fetches the level above again instead of reusing a kept list. Three taps
        // and three backs make seven requests.
        assertEquals(Arrays.asList("/media/actors", "/media/actors/c1", "/media/actors/a1/folders",
                "/media/folders/f1/files", "/media/actors/a1/folders", "/media/actors/c1", "/media/actors"),
                TestServer.paths);
        assertEquals(Arrays.asList("فئة"), rows(activity));
        activity.onBackPressed();
        // Back on the first screen finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test public void aListThatArrivesAfterTheUserMovedOnIsNotShown() {
        MainActivity activity = Host.open();
        // The 200 ms delay lets the offline button be pressed while this list is still on its way.
        TestServer.routes.put("/media/actors/c1", new MockResponse()
                .setBody("[{\"id\":\"a1\",\"arabicName\":\"قارئ\"}]").setHeadersDelay(200, TimeUnit.MILLISECONDS));
        Host.row(activity, 0).performClick();
        activity.findViewById(R.id.offlineBtn).performClick();
        // One second is well past the delay, so the late list has had time to arrive and be
        // dropped.
        long late = System.currentTimeMillis() + 1000;
        Host.waitUntil(() -> System.currentTimeMillis() > late);

        assertTrue(TestServer.paths.contains("/media/actors/c1"));
        // The late actor list is not shown over the offline screen, which stays empty.
        assertEquals(0, rows(activity).size());
        assertEquals("لا توجد تحميلات", status(activity));
    }

    @Test public void searchFiltersByArabicOrEnglishNameAndClearingShowsAll() {
        TestServer.route("/media/actors", 200, "[{\"id\":\"1\",\"arabicName\":\"سورة البقرة\",\"englishName\":"
                + "\"Al-Baqara\"},{\"id\":\"2\",\"arabicName\":\"سورة الفاتحة\",\"englishName\":\"Al-Fatiha\"}]");
        MainActivity activity = Host.open();
        EditText search = activity.findViewById(R.id.searchBox);

        // Matching ignores case on the English name, so "FATIHA" finds Al-Fatiha. The row shows
        // the Arabic name because it is present.
        search.setText("FATIHA");
        assertEquals(Arrays.asList("سورة الفاتحة"), rows(activity));
        search.setText("البقرة");
        assertEquals(Arrays.asList("سورة البقرة"), rows(activity));
        search.setText("");
        // Clearing the box restores both rows in their original order.
        assertEquals(Arrays.asList("سورة البقرة", "سورة الفاتحة"), rows(activity));
    }

    @Test public void tappingAFilePlaysTheFolderFromItAndTheRepeatButtonCycles() {
        MainActivity activity = Host.browse(3);
        // Tapping row 1 queues the whole folder and starts at x1.
        Host.tap(activity, 1);

        Player player = service.getPlayer();
        assertEquals(3, player.getMediaItemCount());
        assertEquals(1, player.getCurrentMediaItemIndex());
        for (int i = 0; i < 3; i++) {
            // Each item streams from /media/stream/ plus the file's id.
            assertEquals(TestServer.url("/media/stream/x" + i),
                    player.getMediaItemAt(i).localConfiguration.uri.toString());
        }
        assertEquals("ملف 1", Host.notificationTitle(service));

        FrameLayout container = activity.findViewById(R.id.playerContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The repeat button is the second child of the player container.
        Button repeat = (Button) container.getChildAt(1);
        assertEquals("🔁 بدون تكرار", repeat.getText().toString());
        String[] labels = {"🔂 تكرار ملف", "🔁 تكرار الكل", "🔁 بدون تكرار"};
        for (int mode = 1; mode <= 3; mode++) {
            repeat.performClick();
            assertEquals(labels[mode - 1], repeat.getText().toString());
            // Clicks go through modes 1, 2 and 0 (mode % 3), and each one is saved as "repeat" in
            // the "media" preferences.
            assertEquals(mode % 3, activity.getSharedPreferences("media", Context.MODE_PRIVATE).getInt("repeat", -1));
        }
    }
}
