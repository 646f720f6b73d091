/*
 * Shows the first item of an RSS feed on a home-screen widget. onUpdate first puts a loading text
 * in each widget, then hands fetchAndUpdate to a one-thread executor. That method downloads the
 * feed, takes the title, description, date and link of the first item with extractTag, and pushes
 * one view set to every placed widget, or an error text if anything throws. extractTag works by
 * plain string searching, not an XML parser.
 */
package com.alvivio.media;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RssWidget extends AppWidgetProvider {

    /**
     * The feed address comes from the rss.url system property when it is set, otherwise from the
     * built-in default.
     */
    private static final String RSS_URL = System.getProperty("rss.url", "https://feed.example/rss");

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_rss);
            views.setTextViewText(R.id.rss_title, "جاري التحميل...");
            views.setTextViewText(R.id.rss_description, "");
            views.setTextViewText(R.id.rss_date, "");
            manager.updateAppWidget(id, views);
        }
        // Network access is not allowed on the main thread, so onUpdate returns before the fetch
        // completes.
        // Shutting the executor down lets its thread end once the fetch is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchAndUpdate(context));
        // shutdown still lets the already queued fetch run, and each onUpdate call makes its own
        // executor.
        executor.shutdown();
    }

    private void fetchAndUpdate(Context context) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(RSS_URL).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setUseCaches(false);
            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks and the lines are joined without separators, so text that
            // spans lines comes back as one run.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            } finally {
                // disconnect runs in finally, so the connection is closed even when reading
                // throws, and the exception still reaches the outer catch.
                conn.disconnect();
            }

            String xml = sb.toString();
            // Index 0 in each call means the first matching tag after the first item start, so the
            // channel's own title and description, which come before it, are skipped.
            String title       = extractTag(xml, "title",       0);
            String description = extractTag(xml, "description", 0);
            String pubDate     = extractTag(xml, "pubDate",     0);
            String link        = extractTag(xml, "link",        0);

            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, RssWidget.class));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_rss);

            views.setTextViewText(R.id.rss_title,       title       != null ? title       : "لا توجد أخبار");
            views.setTextViewText(R.id.rss_description, description != null ? description : "");
            views.setTextViewText(R.id.rss_date,        pubDate     != null ? pubDate     : "");

            // The title becomes a browser link only when the item has a non-empty link, and
            // otherwise it gets no click action.
            if (link != null && !link.isEmpty()) {
                PendingIntent pi = PendingIntent.getActivity(context, 0,
                        new Intent(Intent.ACTION_VIEW, Uri.parse(link)),
                        PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.rss_title, pi);
            }

            // The header always opens MainActivity, whether or not a link was found.
            Intent open = new Intent(context, MainActivity.class);
            views.setOnClickPendingIntent(R.id.rss_header,
                    PendingIntent.getActivity(context, 1, open, PendingIntent.FLAG_IMMUTABLE));

            for (int id : ids) manager.updateAppWidget(id, views);

        } catch (Exception e) {
            // Any exception, from the connection, the stream or the view updates, ends here and
            // replaces every widget's text with the error message.
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, RssWidget.class));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_rss);
            views.setTextViewText(R.id.rss_title, "تعذر تحميل الأخبار");
            views.setTextViewText(R.id.rss_description, "");
            views.setTextViewText(R.id.rss_date, "");
            for (int id : ids) manager.updateAppWidget(id, views);
        }
    }

    /**
     * يستخرج محتوى وسم XML.
     * index = رقم ظهور الوسم المطلوب بدءاً من أول عنصر item (0 = أول ظهور، 1 = ثاني ظهور، إلخ)
     */
    private String extractTag(String xml, String tag, int index) {
        // ابحث عن بداية عناصر item (بأي صيغة: <item> أو <item ...>)
        int itemStart = xml.indexOf("<item>");
        // Only the exact forms "<item>" and "<item " count, and when neither is found every field
        // comes back null.
        if (itemStart < 0) {
            itemStart = xml.indexOf("<item ");
        }
        if (itemStart < 0) return null;

        String itemXml = xml.substring(itemStart);
        String open  = "<" + tag + ">";
        String close = "</" + tag + ">";

        // ابحث عن الوسم المطلوب داخل عنصر الأخبار
        int pos = 0;
        // Each pass moves pos just past the next opening tag. For index 1 with "<title>" (7
        // characters) at 40 and 90, pos becomes 47 and then 97.
        for (int i = 0; i <= index; i++) {
            int s = itemXml.indexOf(open, pos);
            if (s < 0) return null;
            pos = s + open.length();
        }

        // Searching again from pos minus the tag length finds the same tag the loop stopped at,
        // for example 97 - 7 = 90.
        int start = itemXml.indexOf(open, pos - open.length());
        if (start < 0) return null;

        // A missing close tag gives null rather than text running to the end of the feed.
        int end = itemXml.indexOf(close, start + open.length());
        if (end < 0) return null;

        String value = itemXml.substring(start + open.length(), end).trim();
        if (value.startsWith("<![CDATA[") && value.endsWith("]]>")) {
            // "<![CDATA[" is 9 characters and "]]>" is 3, so both markers are stripped.
            return value.substring(9, value.length() - 3).trim();
        }
        return value;
    }
}
