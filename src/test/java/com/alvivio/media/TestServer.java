package com.alvivio.media;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The media server and the RSS feed, played by one MockWebServer for the whole run. It listens
 * where the pom's media.url and rss.url point: the app reads them once, when its classes load,
 * and Robolectric loads the widgets with the application. Each test sets the routes it needs.
 */
final class TestServer {
    static final String MEDIA_URL = System.getProperty("media.url");
    static final MockWebServer server = new MockWebServer();
    static final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    static final List<String> paths = new CopyOnWriteArrayList<>();

    static {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                paths.add(request.getPath());
                MockResponse response = routes.get(request.getPath());
                return response != null ? response.clone() : new MockResponse().setResponseCode(404);
            }
        });
        try {
            server.start(InetAddress.getByName("127.0.0.1"), URI.create(MEDIA_URL).getPort());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private TestServer() {}

    static void reset() { routes.clear(); paths.clear(); }

    static void route(String path, int code, String body) {
        routes.put(path, new MockResponse().setResponseCode(code).setBody(body));
    }

    static void route(String path, byte[] body) {
        routes.put(path, new MockResponse().setBody(new Buffer().write(body)));
    }

    static String url(String path) { return "http://127.0.0.1:" + server.getPort() + path; }
}
