/*
 * Runs a screen that browses a remote media catalogue through four levels (categories, actors,
 * folders and files), streams entries through a bound PlaybackService, and saves files to app
 * storage with a record in the database's DownloadDao for offline play. Each load method sets
 * currentView and the parent ids needed to go back, then calls fetchAndDisplay. fetchAndDisplay
 * gets JSON on a worker thread, parses it with Gson into ListItem objects and posts the result to
 * the main thread, where pendingUrl discards answers that are no longer wanted. displayItems
 * builds an ItemAdapter whose tap and download callbacks branch on currentView, so the level must
 * be set before its rows are shown. The search box filters currentItems locally without a new
 * fetch, and onBackPressed climbs the levels using the stored ids.
 */
package com.alvivio.media;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvivio.media.db.AppDatabase;
import com.alvivio.media.db.DownloadDao;
import com.alvivio.media.db.DownloadedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Read once when the class loads; a "media.url" system property overrides the default, and
     * every request path below is appended to it, such as "/actors" or "/stream/" plus an id.
     */
    private static final String BASE_URL = System.getProperty("media.url", "https://media.example/media");
    private static final String TAG = "MediaApp";

    private RecyclerView recyclerView;
    private EditText searchBox;
    private TextView statusText;
    private FrameLayout playerContainer;
    private Button offlineBtn;

    private PlayerView playerView;
    private Button repeatBtn;
    private PlaybackService playbackService;
    private boolean serviceBound = false;

    /**
     * One client shared by every fetch and download thread. A connect over 15 seconds or a read
     * stalled over 30 seconds makes the call throw, and the callers turn that into an error
     * message or a toast.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final Gson gson = new Gson();
    private DownloadDao downloadDao;
    /**
     * Worker threads touch views and currentItems only through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Navigation state
    private enum ViewState { CATEGORIES, ACTORS, FOLDERS, FILES, OFFLINE }
    /**
     * The full list for the current level, as last fetched or read from downloads. Search filters
     * copy from it and playFile queues from it, so filtering never shrinks it.
     */
    private List<ListItem> currentItems = new ArrayList<>();
    private ViewState currentView = ViewState.CATEGORIES;
    /**
     * Ids remembered on the way down so onBackPressed can reload the parent level; each is
     * overwritten only when its level is entered again.
     */
    private String currentCategoryId, currentActorId, currentFolderId;
    /**
     * Names copied into download records; currentActorName is set when an actor is tapped and
     * currentFolderName when a folder is tapped.
     */
    private String currentActorName = "", currentFolderName = "";
    /** The URL of the latest fetch. An answer to an earlier one arrives too late and is dropped. */
    private String pendingUrl;

    /**
     * One row at any level, filled by Gson from the server JSON by field name or built from a
     * DownloadedFile. The Integer fields stay null when the JSON omits them, and the adapter
     * treats null as absent.
     */
    public static class ListItem {
        public String id;
        public String arabicName;
        public String englishName;
        public String photo;
        public String extension;
        public String fileType;
        public Integer order;
        public Integer duration;
        public String localPath;
    }

    /**
     * Until onServiceConnected runs, serviceBound is false and both play methods return at once,
     * so taps made before the bind completes are ignored.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) {
            playbackService = ((PlaybackService.LocalBinder) b).getService();
            serviceBound = true;
        }
        @Override public void onServiceDisconnected(ComponentName n) { serviceBound = false; }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        recyclerView = findViewById(R.id.recyclerView);
        searchBox = findViewById(R.id.searchBox);
        statusText = findViewById(R.id.statusText);
        playerContainer = findViewById(R.id.playerContainer);
        offlineBtn = findViewById(R.id.offlineBtn);

        downloadDao = AppDatabase.getInstance(this).downloadDao();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Starting the service as well as binding it keeps it alive after onDestroy unbinds, which
        // binding alone would not do.
        Intent svc = new Intent(this, PlaybackService.class);
        startForegroundService(svc);
        bindService(svc, serviceConnection, BIND_AUTO_CREATE);

        offlineBtn.setOnClickListener(v -> showOffline());

        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int a, int c) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            // Clearing the box, including the setText("") calls in each load method, redraws the
            // unfiltered currentItems; a non-empty trimmed query filters them instead. Example: "
            // ab " is trimmed to "ab".
            public void afterTextChanged(Editable s) {
                String q = s.toString().trim();
                if (q.isEmpty()) displayItems(currentItems, currentView == ViewState.FILES);
                else filterCurrent(q);
            }
        });

        loadCategories();
    }

    @Override
    public void onBackPressed() {
        // Goes one level up by reloading it from the server with the stored parent id: files go
        // back to the folders of currentActorId, folders go back to the actors of
        // currentCategoryId, and actors or offline go back to categories. Only the categories
        // level falls through to the default back behaviour.
        if (currentView == ViewState.OFFLINE) { loadCategories(); }
        else if (currentView == ViewState.FILES) { loadFolders(currentActorId); }
        else if (currentView == ViewState.FOLDERS) { loadActors(currentCategoryId); }
        else if (currentView == ViewState.ACTORS) { loadCategories(); }
        else super.onBackPressed();
    }

    private void loadCategories() {
        currentView = ViewState.CATEGORIES;
        // The level is set before the search box is cleared, since the watcher's redraw reads
        // currentView. Hiding the player here also hides the container that playFile and
        // startPlayer make visible.
        searchBox.setText(""); playerContainer.setVisibility(View.GONE);
        fetchAndDisplay(BASE_URL + "/actors");
    }

    /**
     * Each load method records the id, sets the level, clears the search and fetches, so the
     * answer and any tap on the new rows are handled for this level.
     */
    private void loadActors(String id) {
        currentCategoryId = id;
        currentView = ViewState.ACTORS;
        searchBox.setText("");
        fetchAndDisplay(BASE_URL + "/actors/" + id);
    }

    private void loadFolders(String actorId) {
        currentActorId = actorId;
        currentView = ViewState.FOLDERS;
        searchBox.setText("");
        fetchAndDisplay(BASE_URL + "/actors/" + actorId + "/folders");
    }

    private void loadFiles(String folderId) {
        currentFolderId = folderId;
        currentView = ViewState.FILES;
        searchBox.setText("");
        fetchAndDisplay(BASE_URL + "/folders/" + folderId + "/files");
    }

    /**
     * Lists downloads from the local database instead of the server. Clearing pendingUrl makes any
     * fetch still in flight drop its answer, so it cannot replace this list.
     */
    private void showOffline() {
        currentView = ViewState.OFFLINE;
        pendingUrl = null;
        // The watcher redraws here with the old items, so the list is drawn again below once
        // currentItems holds the downloads.
        searchBox.setText("");
        statusText.setVisibility(View.GONE);
        List<DownloadedFile> downloads = downloadDao.getAll();
        List<ListItem> items = new ArrayList<>();
        for (DownloadedFile f : downloads) {
            ListItem item = new ListItem();
            item.id = f.id; item.arabicName = f.arabicName;
            // Only id, arabicName, order, duration and localPath are copied. localPath being set
            // is what makes a tap on the row play from storage.
            item.order = f.order; item.duration = f.duration;
            item.localPath = f.localPath;
            items.add(item);
        }
        currentItems = items;
        if (items.isEmpty()) { statusText.setVisibility(View.VISIBLE); statusText.setText("لا توجد تحميلات"); }
        displayItems(items, false);
    }

    /**
     * Shows the loading status and empties the list at once, then runs the request on a new
     * thread. Each answer is checked against pendingUrl on the main thread: if the user opens
     * folder A and then folder B, A's late answer is discarded and only B's fills the list.
     */
    private void fetchAndDisplay(String url) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("جاري التحميل...");
        recyclerView.setAdapter(null);
        pendingUrl = url;
        new Thread(() -> {
            try {
                Request req = new Request.Builder().url(url).build();
                // successful throws on a non-2xx status, which sends control to the catch block
                // with a message such as "HTTP 404".
                Response res = successful(client.newCall(req).execute());
                String json = res.body().string();
                // Gson yields null for a JSON null body, and that null becomes an empty list
                // below.
                List<ListItem> list = gson.fromJson(json, new TypeToken<List<ListItem>>() {}.getType());
                mainHandler.post(() -> {
                    if (!url.equals(pendingUrl)) return;
                    currentItems = (list != null) ? list : new ArrayList<>();
                    // An empty result keeps the status line visible with a no-results message;
                    // otherwise the status line is hidden.
                    statusText.setVisibility(currentItems.isEmpty() ? View.VISIBLE : View.GONE);
                    if (currentItems.isEmpty()) statusText.setText("لا توجد نتائج");
                    // Only the files level asks for download buttons here; displayItems adds the
                    // folders level itself.
                    displayItems(currentItems, currentView == ViewState.FILES);
                });
            } catch (Exception e) {
                Log.e(TAG, "Fetch error", e);
                // The error is shown only if this URL is still the one wanted, so a late failure
                // does not overwrite a newer screen.
                mainHandler.post(() -> { if (url.equals(pendingUrl)) statusText.setText("خطأ: " + e.getMessage()); });
            }
        }).start();
    }

    /**
     * Checks arabicName against the lowercased query as it stands, and checks englishName
     * case-insensitively. A row with both names null never matches. Example: the query "Rain"
     * matches an englishName of "Rainfall".
     */
    private void filterCurrent(String q) {
        String lq = q.toLowerCase();
        List<ListItem> f = new ArrayList<>();
        for (ListItem i : currentItems) {
            if ((i.arabicName != null && i.arabicName.contains(lq)) ||
                (i.englishName != null && i.englishName.toLowerCase().contains(lq)))
                f.add(i);
        }
        displayItems(f, currentView == ViewState.FILES);
    }

    private void displayItems(List<ListItem> items, boolean allowDownload) {
        // Download buttons appear at the files level and, for whole folders, at the folders level;
        // category, actor and offline rows get none.
        ItemAdapter adapter = new ItemAdapter(items,
            allowDownload || currentView == ViewState.FOLDERS,
            item -> {
                // A row with a localPath plays from storage whatever the level, which covers the
                // offline list. Any other tap goes down one level or, at the files level, starts
                // streaming.
                if (item.localPath != null) {
                    playLocal(item.localPath);
                } else if (currentView == ViewState.CATEGORIES) {
                    loadActors(item.id);
                } else if (currentView == ViewState.ACTORS) {
                    // The tapped name is stored before loading, so later downloads can record the
                    // actor and folder they came from.
                    currentActorName = item.arabicName != null ? item.arabicName : "";
                    loadFolders(item.id);
                } else if (currentView == ViewState.FOLDERS) {
                    currentFolderName = item.arabicName != null ? item.arabicName : "";
                    loadFiles(item.id);
                } else if (currentView == ViewState.FILES) {
                    playFile(item);
                }
            },
            (item) -> {
                // At the folders level the button downloads every file in the folder; otherwise it
                // saves the single row.
                if (currentView == ViewState.FOLDERS) downloadFolder(item);
                else downloadFile(item);
            }
        );
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a play queue from all of currentItems, not just the filtered rows, and starts it at
     * the tapped row. Example: ids [a, b, c] with b tapped give three stream URLs and startIndex
     * 1. If two rows share an id, the later row sets the start.
     */
    private void playFile(ListItem item) {
        if (!serviceBound || playbackService == null) return;
        List<String> urls = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        int startIndex = 0;

        // Queue all current items, starting at the selected one
        for (int i = 0; i < currentItems.size(); i++) {
            ListItem fi = currentItems.get(i);
            urls.add(BASE_URL + "/stream/" + fi.id);
            // The title falls back to englishName when arabicName is null.
            titles.add(fi.arabicName != null ? fi.arabicName : fi.englishName);
            if (fi.id.equals(item.id)) startIndex = i;
        }

        // The player view and the repeat button are created on first use and reused for later
        // plays.
        playbackService.playList(urls, titles, startIndex);

        if (playerView == null) {
            playerView = new PlayerView(this);
            // The height is 200 pixels, since LayoutParams takes raw pixels.
            playerContainer.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 200));
        }
        // startPlayer may have created the player view already, so the button is checked apart.
        if (repeatBtn == null) {
            repeatBtn = new Button(this);
            // The service starts with the mode saved before.
            repeatBtn.setText(repeatLabel(playbackService.getRepeatMode()));
            repeatBtn.setTextSize(12);
            // After a toggle the label is read back from the service rather than computed here, so
            // it shows the mode the service reports.
            repeatBtn.setOnClickListener(v -> {
                playbackService.toggleRepeat();
                repeatBtn.setText(repeatLabel(playbackService.getRepeatMode()));
            });
            playerContainer.addView(repeatBtn);
        }
        // Reattached on every play, because the view outlives each call while the player belongs
        // to the service.
        playerView.setPlayer(playbackService.getPlayer());
        playerContainer.setVisibility(View.VISIBLE);
    }

    /** The repeat button's label for the repeat mode that the service returns. */
    private static String repeatLabel(int mode) {
        // Any mode other than off and repeat-one gets the repeat-all label.
        if (mode == Player.REPEAT_MODE_OFF) return "🔁 بدون تكرار";
        else if (mode == Player.REPEAT_MODE_ONE) return "🔂 تكرار ملف";
        else return "🔁 تكرار الكل";
    }

    /**
     * Local files play one at a time with an empty title, and this path adds no repeat button.
     */
    private void playLocal(String path) { startPlayer(path, ""); }
    private void startPlayer(String uri, String title) {
        if (!serviceBound || playbackService == null) return;
        playbackService.playUri(uri, title);
        if (playerView == null) {
            playerView = new PlayerView(this);
            playerContainer.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 200));
        }
        playerView.setPlayer(playbackService.getPlayer());
        playerContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Unbinds only while a connection is up, and clears the flag so a second call does nothing.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (serviceBound) { unbindService(serviceConnection); serviceBound = false; } }

    /**
     * Resolves both paths canonically and throws if the file does not lie under dir plus a
     * separator. Example: "x.mp3" gives dir/x.mp3, while "../x.mp3" resolves outside dir and is
     * rejected. The trailing separator keeps a sibling folder such as "media2" from passing the
     * prefix test.
     */
    private static File fileInDir(File dir, String name) throws IOException {
        File f = new File(dir, name);
        String base = dir.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(base)) throw new IOException("Invalid file name: " + name);
        return f;
    }

    /** Closes a response with an error status and throws, with "HTTP " and the code as the message. */
    private static Response successful(Response res) throws IOException {
        // The response is closed before the throw, because the caller never receives it to close
        // it.
        if (!res.isSuccessful()) { res.close(); throw new IOException("HTTP " + res.code()); }
        return res;
    }

    /**
     * Fetches the folder's file list, then downloads the files one after another on one worker
     * thread. The actor name is read on the main thread before the thread starts, so navigating
     * away during the download does not change it.
     */
    private void downloadFolder(ListItem folder) {
        Toast.makeText(this, "جاري تحميل المجلد...", Toast.LENGTH_SHORT).show();
        String actorName = currentActorName;
        new Thread(() -> {
            try {
                Request req = new Request.Builder().url(BASE_URL + "/folders/" + folder.id + "/files").build();
                String json = client.newCall(req).execute().body().string();
                List<ListItem> files = gson.fromJson(json, new TypeToken<List<ListItem>>() {}.getType());

                String folderName = folder.arabicName != null ? folder.arabicName : "";
                // Counts files on disk at the end. Example: 5 files, with 2 already saved and 1
                // failing, give a count of 4 in the final toast.
                int count = 0;
                for (ListItem f : files) {
                    // Each file has its own try, so a failed file is skipped and the rest still
                    // download.
                    try {
                        DownloadedFile existing = downloadDao.getById(f.id);
                        // Already downloaded files still count toward the total
                        if (existing != null && new File(existing.localPath).exists()) { count++; continue; }
                        Request fileReq = new Request.Builder().url(BASE_URL + "/stream/" + f.id).build();
                        Response res = successful(client.newCall(fileReq).execute());
                        // Files go to a "media" folder in the app's external files directory,
                        // named by id and extension; mkdirs does nothing once the folder exists.
                        File dir = new File(getExternalFilesDir(null), "media");
                        dir.mkdirs();
                        File localFile = fileInDir(dir, f.id + "." + f.extension);
                        // Copies the body to disk in 8 KB chunks; try-with-resources closes both
                        // streams, and with them the response body, even when the copy fails.
                        try (InputStream in = res.body().byteStream(); FileOutputStream out = new FileOutputStream(localFile)) {
                            byte[] buf = new byte[8192]; int len;
                            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                        }
                        // The record is written only after the copy finishes, so a failed file
                        // leaves no record. Null fields get defaults: empty strings, "audio" for
                        // the type and 0 for order and duration.
                        DownloadedFile d = new DownloadedFile();
                        d.id = f.id; d.arabicName = f.arabicName != null ? f.arabicName : "";
                        d.englishName = f.englishName != null ? f.englishName : "";
                        d.extension = f.extension != null ? f.extension : ""; d.fileType = f.fileType != null ? f.fileType : "audio";
                        d.order = f.order != null ? f.order : 0; d.duration = f.duration != null ? f.duration : 0;
                        d.localPath = localFile.getAbsolutePath();
                        // The actor is the one shown when the folder download started.
                        d.folderId = folder.id; d.folderName = folderName; d.actorName = actorName;
                        downloadDao.insert(d);
                        count++;
                    } catch (Exception ignored) {}
                }
                final int c = count;
                // The total is posted back to the UI thread for the toast.
                mainHandler.post(() -> Toast.makeText(this, "تم تحميل " + c + " ملف ✓", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                // A failure in the list request or its parsing ends the whole folder download with
                // one failure toast.
                mainHandler.post(() -> Toast.makeText(this, "فشل التحميل", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void downloadFile(ListItem item) {
        // The folder id and the names are copied before the thread starts, so the record matches
        // the screen at the time of the tap; a null folder id becomes an empty string.
        String folderId = currentFolderId != null ? currentFolderId : "", folderName = currentFolderName, actorName = currentActorName;
        new Thread(() -> {
            // A record whose file still exists counts as done, while a record whose file is gone
            // is downloaded again.
            DownloadedFile existing = downloadDao.getById(item.id);
            if (existing != null && new File(existing.localPath).exists()) {
                mainHandler.post(() -> Toast.makeText(this, "تم تحميله مسبقاً ✓", Toast.LENGTH_SHORT).show());
                return;
            }
            // The database check runs on the worker thread, so this toast comes only after that
            // check.
            mainHandler.post(() -> Toast.makeText(this, "جاري التحميل...", Toast.LENGTH_SHORT).show());
            try {
                Request req = new Request.Builder().url(BASE_URL + "/stream/" + item.id).build();
                Response res = successful(client.newCall(req).execute());
                File dir = new File(getExternalFilesDir(null), "media");
                dir.mkdirs();
                // Uses the same directory and id-plus-extension naming as downloadFolder.
                File file = fileInDir(dir, item.id + "." + item.extension);
                try (InputStream in = res.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192]; int len;
                    while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                }
                DownloadedFile d = new DownloadedFile();
                d.id = item.id; d.arabicName = item.arabicName != null ? item.arabicName : "";
                d.englishName = item.englishName != null ? item.englishName : "";
                d.extension = item.extension != null ? item.extension : ""; d.fileType = item.fileType != null ? item.fileType : "audio";
                d.order = item.order != null ? item.order : 0; d.duration = item.duration != null ? item.duration : 0;
                d.localPath = file.getAbsolutePath();
                // The folder and actor fields come from the navigation state at the time the
                // download was tapped.
                d.folderId = folderId; d.folderName = folderName; d.actorName = actorName;
                downloadDao.insert(d);
                mainHandler.post(() -> Toast.makeText(this, "تم التحميل ✓", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                // Any failure, including an error status or a name rejected by fileInDir, ends
                // with the failure toast and writes no record.
                mainHandler.post(() -> Toast.makeText(this, "فشل التحميل", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Binds ListItem rows to item_row views. It keeps the list it was given, and displayItems
     * replaces the whole adapter rather than updating it.
     */
    static class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.VH> {
        interface OnClick { void onClick(ListItem item); }
        private final List<ListItem> items;
        private final OnClick listener;
        private final OnClick downloadListener;
        private final boolean showDownload;
        /**
         * The download button appears only when showDownload is true and downloadListener is
         * non-null.
         */
        ItemAdapter(List<ListItem> items, boolean showDownload, OnClick listener, OnClick downloadListener) {
            this.items = items; this.showDownload = showDownload; this.listener = listener; this.downloadListener = downloadListener;
        }
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_row, p, false));
        }
        /**
         * Each branch sets visibility itself, because a recycled holder keeps the state of the row
         * it showed before.
         */
        @Override public void onBindViewHolder(VH h, int pos) {
            ListItem item = items.get(pos);
            String name = item.arabicName != null ? item.arabicName : item.englishName;
            // A positive order is put before the name: order 3 and the name "Intro" show as "3.
            // Intro". A null or zero order shows the name alone.
            if (item.order != null && item.order > 0) name = item.order + ". " + name;
            h.name.setText(name);

            // Durations are in seconds: 125 shows as 2:05, and 3725, at an hour or more, shows as
            // 1:02:05.
            if (item.duration != null && item.duration > 0) {
                int d = item.duration;
                String dur = d >= 3600
                    ? String.format("%d:%02d:%02d", d/3600, (d%3600)/60, d%60)
                    : String.format("%d:%02d", d/60, d%60);
                h.sub.setText(dur); h.sub.setVisibility(View.VISIBLE);
            } else { h.sub.setVisibility(View.GONE); }

            // The photo is a Base64 string decoded on every bind; if decoding throws, the image is
            // hidden.
            if (item.photo != null && !item.photo.isEmpty()) {
                try {
                    byte[] b = android.util.Base64.decode(item.photo, android.util.Base64.DEFAULT);
                    h.image.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length));
                    h.image.setVisibility(View.VISIBLE);
                } catch (Exception e) { h.image.setVisibility(View.GONE); }
            } else { h.image.setVisibility(View.GONE); }

            if (showDownload && downloadListener != null) {
                h.dlBtn.setVisibility(View.VISIBLE);
                h.dlBtn.setOnClickListener(v -> downloadListener.onClick(item));
            } else { h.dlBtn.setVisibility(View.GONE); }

            // Listeners are set on every bind, so a recycled view reports the row it now shows.
            h.itemView.setOnClickListener(v -> listener.onClick(item));
        }
        @Override public int getItemCount() { return items.size(); }
        /**
         * Holds the row's views, looked up once when the row is inflated.
         */
        static class VH extends RecyclerView.ViewHolder {
            TextView name, sub; ImageView image; View dlBtn;
            VH(View v) {
                super(v);
                name = v.findViewById(R.id.itemName); sub = v.findViewById(R.id.itemSub);
                image = v.findViewById(R.id.itemImage); dlBtn = v.findViewById(R.id.downloadBtn);
            }
        }
    }
}
