/*
 * Drives MainActivity's wiki screen under Robolectric against three kinds of server: a
 * BackendServer shared by the whole class, a local port with nothing listening, and a local
 * HttpServer whose reply holds no pages. Every test sets the static TokenManager.serverUrl before
 * openWiki builds the activity, so the wiki fragment created there reads that address. The happy
 * path follows a list row into WikiPageFragment and then works the page's WebViewClient by hand.
 * The two failure tests expect the wiki_load_error toast instead of a list.
 */
package app.wiki;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import app.screens.CommunityMapTest;
import app.server.TokenManager;
import backend.BackendServer;
import ui.home.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class WikiTest {

    /**
     * Started once in startServer and stopped in stopServer, so its pages stay available to every
     * test in the class.
     */
    private static BackendServer server;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, so tests build every address from
        // server.url() instead of a fixed number.
        server = new BackendServer(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // serverUrl is static and would otherwise carry over into later test classes run in the
        // same process.
        TokenManager.serverUrl = null;
    }

    /** The home list's wiki item. */
    private void openWiki() {
        // setup() takes the activity through create, start and resume before the home fragment is
        // looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findFragment(HomeFragment.class).openWiki();
        // Idling lets the fragment transaction started by openWiki commit, so
        // findFragment(WikiFragment.class) finds it afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheServersPagesAndOpensOne() throws Exception {
        TokenManager.serverUrl = server.url();
        openWiki();
        RecyclerView list = activity.findFragment(WikiFragment.class).getView().findViewById(R.id.list);
        // The list fills asynchronously, so the test polls until rows appear instead of checking
        // child counts at once.
        CommunityMapTest.waitFor(() -> list.getChildCount() > 0);

        // Main Page links four pages; Calibration has none yet and is left out.
        assertEquals(3, list.getChildCount());
        // Position 1 is the second of the three rows.
        TextView row = (TextView) list.getChildAt(1);
        assertEquals("Water hardness", row.getText().toString());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = activity.findFragment(WikiPageFragment.class).getView().findViewById(R.id.web_view);
        // The title "Water hardness" becomes the path segment Water_hardness under
        // /wiki/index.php.
        assertEquals(server.url() + "/wiki/index.php/Water_hardness", shadowOf(page).getLastLoadedUrl());
        // the page holds each element that the page script looks up before completeLoad
        String html = new String(new URL(shadowOf(page).getLastLoadedUrl()).openStream().readAllBytes(), UTF_8);
        for (String part : new String[] {"class=\"header-container\"", "id=\"page-actions\"", "class=\"minerva-footer\"", "id=\"mw-mf-page-center\""}) {
            assertTrue(part, html.contains(part));
        }

        // A failed image of the page still lets the page script run; its callback after the page is left is dropped.
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Calls the callback directly, as the WebView would for a sub-resource: isForMainFrame
        // false and ERROR_FILE_NOT_FOUND make this a failed image rather than a failed page.
        client.onReceivedError(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(server.url() + "/wiki/missing.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "Not Found"; }
        });
        client.onPageFinished(page, server.url() + "/wiki/index.php/Water_hardness");
        // The script is injected through loadUrl, so the last loaded URL switching to a
        // javascript: URL shows that it ran despite the earlier error.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));
        // Captured before leaving, because after the back press and idle the fragment is no longer
        // found through the activity.
        WikiPageFragment pageFragment = activity.findFragment(WikiPageFragment.class);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Called on the fragment that has already been left; the test passes as long as this
        // returns without throwing.
        pageFragment.completeLoad();
    }

    @Test
    public void aFailedLoadShowsTheErrorText() throws Exception {
        // The socket takes a free port and is closed when the try block ends, so the port has no
        // listener and the wiki request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            TokenManager.serverUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        openWiki();
        CommunityMapTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.wiki_load_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyWithoutPagesShowsTheErrorText() throws Exception {
        // MediaWiki leaves the query out when the page links to nothing.
        HttpServer wiki = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets status 200 with a body holding only batchcomplete, so there is no query
        // section and no page list.
        wiki.createContext("/", exchange -> {
            byte[] body = "{\"batchcomplete\":true}".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        wiki.start();
        try {
            TokenManager.serverUrl = "http://127.0.0.1:" + wiki.getAddress().getPort();
            openWiki();
            CommunityMapTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.wiki_load_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // stop(0) shuts down without waiting for open exchanges; it sits in finally so a
            // failed assertion does not leave the server running.
            wiki.stop(0);
        }
    }
}
