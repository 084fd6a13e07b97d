/*
 * Tests the panorama screen end to end against a local HTTP server set as the JVM's HTTP proxy.
 * The street-view query reaches that server unchanged, where it is recorded and answered with a
 * chosen status and body. Each test starts PanoramaActivity with or without a place and waits for
 * the answer through awaitPage. It then checks the request, the tip, the WebView settings and the
 * loaded URL, or calls the page's WebViewClient directly.
 */
package com.briveria.ej3ing197;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveria.ej3ing197.entity.PoiBean;
import com.briveria.ej3ing197.net.util.SharePreferenceUtils;
import com.briveria.ej3ing197.ui.PanoramaActivity;
import com.duoxuecaige.jiejingdituoerrth.R;
import com.sun.net.httpserver.HttpServer;

import common.library.app.utils.CoordinateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PanoramaTest {

    /**
     * Filled on the server's thread and read on the test thread, hence the thread-safe list. It is
     * never cleared within a test, so the counts add up across starts.
     */
    private final List<URI> requests = new CopyOnWriteArrayList<>();
    /**
     * Both fields are volatile so that a change made by a test is seen by the server's handler
     * thread.
     */
    private volatile int status = 200;
    /**
     * The default answer holds one panorama with an ID, which the page URL carries as its pid.
     */
    private volatile String answer = "{\"content\":[{\"ID\":\"0900220001\"}]}";
    private HttpServer proxy;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back from getAddress below.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // A request sent through a proxy carries an absolute URI, so its host shows which
            // server the app addressed.
            requests.add(exchange.getRequestURI());
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        // HttpURLConnection follows these properties for plain http URLs, so those requests go to
        // this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        // Cleared so that later tests in the same JVM connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        proxy.stop(0);
    }

    private static PanoramaActivity start(PoiBean poi) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoramaActivity.class);
        // setup takes the activity through create, start and resume before returning.
        return Robolectric.buildActivity(PanoramaActivity.class, poi == null ? intent : intent.putExtra("poi", poi)).setup().get();
    }

    /** Waits for the answer to reach the main thread and returns the page's WebView, if one was built. */
    static WebView awaitPage(PanoramaActivity activity) throws InterruptedException {
        LinearLayout webLayout = activity.findViewById(R.id.web_layout);
        // Up to 100 rounds of 50 ms, about five seconds, idling the main looper each round so that
        // work posted from a background thread runs.
        for (int i = 0; i < 100 && webLayout.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // getChildAt returns null when nothing was added, and the failure case relies on that.
        return (WebView) webLayout.getChildAt(0);
    }

    private static TextView tips(PanoramaActivity activity) {
        return activity.findViewById(R.id.tv_tips);
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture and no headers; it is enough to hand the client's
        // shouldOverrideUrlLoading a URL.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    @Test
    public void poiOpensThePanoramaOfItsPoint() throws InterruptedException {
        // A known BD-09 point first pins the Mercator conversion to within one centimetre of the
        // expected values.
        Map<String, Double> checkPoint = CoordinateUtils.lngLatToXY(116.403874, 39.914889);
        assertEquals(12958160.97, checkPoint.get("x"), 0.01);
        assertEquals(4825907.72, checkPoint.get("y"), 0.01);

        PanoramaActivity activity = start(new PoiBean(39.90923, 116.397428));
        WebView webView = awaitPage(activity);
        // Each start sends exactly one query.
        assertEquals(1, requests.size());
        assertEquals("sv.map.baidu.com", requests.get(0).getHost());
        // GCJ-02 (39.90923, 116.397428) is BD-09 (39.915573, 116.403801), at Mercator 12958152.8, 4826006.6.
        assertEquals("qt=qsdata&x=12958152&y=4826006&action=1", requests.get(0).getQuery());
        assertEquals(View.GONE, tips(activity).getVisibility());
        // The ID from the answer becomes the pid parameter of the loaded page.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("&hidenav=1&pid=0900220001"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().contains("iPhone"));
        // Calling onDestroy directly is enough to check that the screen destroys its WebView.
        activity.onDestroy();
        assertTrue("leaving the screen destroys the page", shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void noPoiFinishesAtOnce() {
        // Without the poi extra the screen is already finishing after setup and has sent no query.
        assertTrue(start(null).isFinishing());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void offlineShowsTheTipAndAsksNothing() throws InterruptedException {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkUtils reports neither Wi-Fi nor mobile.
        shadowOf(manager).setActiveNetworkInfo(null);
        PanoramaActivity activity = start(new PoiBean(39.90923, 116.397428));
        // Gives any background request time to reach the server, so that an empty list shows none
        // was made.
        Thread.sleep(200);
        assertEquals("网络未连接", tips(activity).getText().toString());
        assertEquals(View.VISIBLE, tips(activity).getVisibility());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void answersWithoutPanoramaLoadABarePidAndFailuresKeepTheTip() throws InterruptedException {
        // An empty content array and a body that is not JSON both still load the page, with an
        // empty pid.
        for (String body : new String[]{"{\"content\":[]}", "not json"}) {
            answer = body;
            WebView webView = awaitPage(start(new PoiBean(39.90923, 116.397428)));
            assertTrue(body, shadowOf(webView).getLastLoadedUrl().endsWith("&pid="));
        }
        // An error status makes HttpUtil throw, and the test expects no WebView and a visible tip.
        status = 500;
        PanoramaActivity activity = start(new PoiBean(39.90923, 116.397428));
        assertNull(awaitPage(activity));
        // Two earlier starts plus this one, because the list keeps every request made in the test.
        assertEquals(3, requests.size());
        assertEquals(View.VISIBLE, tips(activity).getVisibility());
    }

    @Test
    public void pageLinksAreFiltered() throws InterruptedException {
        WebView webView = awaitPage(start(new PoiBean(39.90923, 116.397428)));
        String panoramaUrl = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // true means the client handles the link itself and the WebView does not load it: the
        // app-store link is held back and the map page goes through.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://itunes.apple.com/cn/app/id452186370")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://map.baidu.com/mobile/webapp/index")));

        // Loading about:blank resets the last loaded URL, so the next assertion shows whether the
        // client loaded anything.
        webView.loadUrl("about:blank");
        // While isFirstLoad is still at its default of true, the first street-view link reloads
        // the panorama page and stores false.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("baidumap://map/streetview?panoid=1")));
        assertEquals(panoramaUrl, shadowOf(webView).getLastLoadedUrl());
        assertEquals(false, SharePreferenceUtils.get("isFirstLoad", true));

        webView.loadUrl("about:blank");
        // Once isFirstLoad is false, the same kind of link is taken with nothing loaded, so
        // about:blank stays last.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("baidumap://map/streetview?panoid=2")));
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageStartAndFinishHideThePageBars() throws InterruptedException {
        WebView webView = awaitPage(start(new PoiBean(39.90923, 116.397428)));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Both page callbacks run the page's hideTop script; the blank load between them shows
        // that onPageFinished issues it again.
        client.onPageStarted(webView, "https://map.baidu.com/", null);
        assertEquals("javascript:hideTop()", shadowOf(webView).getLastLoadedUrl());
        webView.loadUrl("about:blank");
        client.onPageFinished(webView, "https://map.baidu.com/");
        assertEquals("javascript:hideTop()", shadowOf(webView).getLastLoadedUrl());
    }
}
