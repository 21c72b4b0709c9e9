package app.wiki;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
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

import java.net.ServerSocket;
import java.net.URL;

import app.screens.CommunityMapTest;
import app.server.TokenManager;
import backend.BackendServer;
import ui.home.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class WikiTest {

    private static BackendServer server;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        TokenManager.serverUrl = null;
    }

    /** The home list's wiki item. */
    private void openWiki() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findFragment(HomeFragment.class).openSettings();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheServersPagesAndOpensOne() throws Exception {
        TokenManager.serverUrl = server.url();
        openWiki();
        RecyclerView list = activity.findFragment(WikiFragment.class).getView().findViewById(R.id.list);
        CommunityMapTest.waitFor(() -> list.getChildCount() > 0);

        // Main Page links four pages; Calibration has none yet and is left out.
        assertEquals(3, list.getChildCount());
        TextView row = (TextView) list.getChildAt(1);
        assertEquals("Water hardness", row.getText().toString());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = activity.findFragment(WikiPageFragment.class).getView().findViewById(R.id.web_view);
        assertEquals(server.url() + "/wiki/index.php/Water_hardness", shadowOf(page).getLastLoadedUrl());
        // the page holds each element that the page script looks up before completeLoad
        String html = new String(new URL(shadowOf(page).getLastLoadedUrl()).openStream().readAllBytes(), UTF_8);
        for (String part : new String[] {"class=\"header-container\"", "id=\"page-actions\"", "class=\"minerva-footer\"", "id=\"mw-mf-page-center\""}) {
            assertTrue(part, html.contains(part));
        }
    }

    @Test
    public void aFailedLoadShowsTheErrorText() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            TokenManager.serverUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        openWiki();
        CommunityMapTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.wiki_load_error), ShadowToast.getTextOfLatestToast());
    }
}
