/*
 * Drives MainActivity against TestServer routes for one category, one actor, one folder and two
 * files. The first file streams and the second gets 500. Each test clicks the download or offline
 * buttons. It then checks the bytes written to disk, the records kept through DownloadDao, the
 * toast shown and how often a stream was requested.
 */
package com.alvivio.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvivio.media.db.AppDatabase;
import com.alvivio.media.db.DownloadDao;
import com.alvivio.media.db.DownloadedFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 7: downloading a file or a folder, and the offline list. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private PlaybackService service;
    private DownloadDao dao;

    @Before public void setUp() {
        TestServer.reset();
        service = Host.playbackService();
        // Tables are emptied before each test, so a record left by an earlier test cannot make x1
        // look already downloaded.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables();
        dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).downloadDao();
        TestServer.route("/media/actors", 200, "[{\"id\":\"c1\",\"arabicName\":\"فئة\"}]");
        TestServer.route("/media/actors/c1", 200, "[{\"id\":\"a1\",\"arabicName\":\"القارئ\"}]");
        TestServer.route("/media/actors/a1/folders", 200, "[{\"id\":\"f1\",\"arabicName\":\"المجلد\"}]");
        // x2 has no order or duration, and its stream route answers 500, so it is the file whose
        // download must fail.
        TestServer.route("/media/folders/f1/files", 200, "[{\"id\":\"x1\",\"arabicName\":\"ملف\","
                + "\"extension\":\"mp3\",\"order\":2,\"duration\":60},{\"id\":\"x2\",\"arabicName\":\"مكسور\","
                + "\"extension\":\"mp3\"}]");
        TestServer.route("/media/stream/x1", "audio bytes".getBytes());
        TestServer.route("/media/stream/x2", 500, "");
    }

    /**
     * Clicks the row's download button and waits for the expected toast text. A wrong or missing
     * toast fails as "timed out" after ten seconds, not as an assertion mismatch.
     */
    private static void download(MainActivity activity, int row, String toast) {
        Host.row(activity, row).findViewById(R.id.downloadBtn).performClick();
        Host.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void downloadButtonOfAFileSavesAndRecordsItOnce() throws Exception {
        // Three taps on row 0 go through c1, a1 and f1, leaving the file list on screen.
        MainActivity activity = Host.browse(3);
        download(activity, 0, "تم التحميل ✓");

        // The expected path is media/ plus id, a dot and extension under the external files dir,
        // so x1 with extension mp3 becomes media/x1.mp3.
        File file = new File(activity.getExternalFilesDir(null), "media/x1.mp3");
        assertArrayEquals("audio bytes".getBytes(), Files.readAllBytes(file.toPath()));
        DownloadedFile record = dao.getById("x1");
        assertEquals(file.getAbsolutePath(), record.localPath);
        // The folder id, folder name and actor name come from the levels browsed, not from the
        // file JSON. Order 2 and duration 60 come from the file JSON.
        assertEquals(Arrays.asList("f1", "المجلد", "القارئ", 2, 60),
                Arrays.asList(record.folderId, record.folderName, record.actorName, record.order, record.duration));

        // A second click gives a different toast, and the frequency check proves the stream was
        // requested only once.
        download(activity, 0, "تم تحميله مسبقاً ✓");
        assertEquals(1, Collections.frequency(TestServer.paths, "/media/stream/x1"));

        download(activity, 1, "فشل التحميل");
        // The 500 on x2's stream leaves no record behind.
        assertNull(dao.getById("x2"));
    }

    @Test public void downloadButtonOfAFolderDownloadsEachFileThatCanBeFetched() {
        // Stopping two levels down leaves the folder list, so row 0 is folder f1 with its own
        // download button.
        MainActivity activity = Host.browse(2);
        // The count in the toast is 1 because only x1 of the two files could be fetched.
        download(activity, 0, "تم تحميل 1 ملف ✓");

        assertEquals(1, dao.getAll().size());
        assertEquals("المجلد", dao.getById("x1").folderName);
        assertNull(dao.getById("x2"));

        // With the file list itself failing, the folder download fails before any stream is
        // requested.
        TestServer.route("/media/folders/f1/files", 500, "");
        download(activity, 0, "فشل التحميل");
    }

    @Test public void offlineListShowsTheDownloadsAndPlaysTheStoredFile() throws Exception {
        MainActivity activity = Host.open();
        TextView status = activity.findViewById(R.id.statusText);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        activity.findViewById(R.id.offlineBtn).performClick();
        assertEquals("لا توجد تحميلات", status.getText().toString());
        assertEquals(0, Host.rows(list).size());

        // The stored file lies outside the media folder and its record is inserted directly. The
        // offline list plays whatever localPath says.
        File stored = new File(activity.getFilesDir(), "x1.mp3");
        Files.write(stored.toPath(), "audio bytes".getBytes());
        DownloadedFile record = new DownloadedFile();
        record.id = "x1"; record.arabicName = "ملف"; record.order = 2; record.duration = 60;
        record.localPath = stored.getAbsolutePath();
        dao.insert(record);
        activity.findViewById(R.id.offlineBtn).performClick();
        assertEquals(View.GONE, status.getVisibility());
        // Order 2 becomes the prefix "2. " and 60 seconds becomes 1:00. No download label appears
        // in the row text.
        assertEquals(Arrays.asList("2. ملف | 1:00"), Host.rows(list));

        list.getChildAt(0).performClick();
        // The queued item's URI is the stored file's absolute path, not a stream URL.
        assertEquals(stored.getAbsolutePath(),
                service.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playerContainer).getVisibility());

        // Back from the offline list returns to the first screen and fetches the categories again.
        activity.onBackPressed();
        Host.waitForList(activity);
        assertEquals(Arrays.asList("فئة"), Host.rows(list));
    }
}
