/*
 * Shows one wiki page in a WebView with pull-to-refresh, using the URL stored in its arguments by
 * newInstance. After each successful load it injects a script that waits 300 ms, hides the page
 * header, page actions and footer, and makes the page centre transparent. The script then calls
 * completeLoad through the JavaScript interface, which posts showPage to the UI thread to stop and
 * disable refreshing and animate the WebView to full opacity. A load error shows a toast and sets
 * pageLoadFailed, so the next onPageFinished only stops the spinner and skips the script. Swiping
 * reloads the stored URL.
 */
package app.wiki;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvetec.greentest.R;

import base.BaseFragment;
import ui.home.HomeFragment;

public class WikiPageFragment extends BaseFragment {

    private String url;
    private WebView webView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Set by onReceivedError, then read and cleared by the next onPageFinished.
     */
    private boolean pageLoadFailed = false;

    private void setupViews(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Toolbar title logo
        ImageView logoView = view.findViewById(R.id.ic_title_logo);
        setupToolbar(toolbar, false);
        setupToolbar(toolbar, null, true);
        logoView.setOnClickListener(v -> {onLogoClick(v);});

        refreshLayout = view.findViewById(R.id.swiperefresh);
        // The spinner stays on while the first load runs, until showPage or a failure stops it.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener( () -> reloadPage());

        webView = view.findViewById(R.id.web_view);
        setupWebView(webView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebView webView) {
        // Exposes this fragment's @JavascriptInterface methods to page scripts as
        // window.CallToAnAndroidFunction, the name the injected script calls.
        webView.addJavascriptInterface(this, "CallToAnAndroidFunction");

        webView.setWebViewClient( new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After a failure the page holds error content, so no script is injected. Clearing
                // the flag lets the next reload inject it again.
                if(pageLoadFailed) {
                    refreshLayout.setRefreshing(false);
                    pageLoadFailed = false;
                } else {
                    // The javascript: URL runs the script inside the loaded page. The 300 ms
                    // timeout delays the changes and the completeLoad call.
                    view.loadUrl("javascript:var FunctionOne = function () { " +
                            "header = document.getElementsByClassName(\"header-container\"); " +
                            "header[0].style.display=\"none\"; " +
                            "actionsItem=document.getElementById(\"page-actions\"); " +
                            "actionsItem.style.display=\"none\"; " +
                            "footer = document.getElementsByClassName(\"minerva-footer\"); " +
                            "footer[0].style.display=\"none\"; " +
                            "pageCenter=document.getElementById(\"mw-mf-page-center\"); " +
                            "pageCenter.style.backgroundColor=\"transparent\"; " +
                            "window.CallToAnAndroidFunction.completeLoad();};" +
                            "window.setTimeout(FunctionOne, 300);");
                }

            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description,
                                        String failingUrl) {
                // The WebView's own error description is shown above the app's message.
                Toast toast = Toast.makeText(getContext(), description + "\n\n" + getString(R.string.wiki_load_error),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                pageLoadFailed = true;
            }

            // The newer overload forwards the page's own failures to the older one, so both API
            // levels share the toast and the failure flag. A failed image or script of the page
            // is left out, as the older overload never hears of those.
            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Redirect to the deprecated overload
                if (request.isForMainFrame())
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });

        // JavaScript is needed both for the injected script and for its call back into
        // completeLoad.
        webView.getSettings().setJavaScriptEnabled(true);
        // The url field is set in onCreate, which runs before onCreateView, so it is available
        // here.
        webView.loadUrl(url);
    }

    private void showPage() {
        refreshLayout.setRefreshing(false);
        // With refreshing disabled after the page shows, pulling down no longer reaches
        // reloadPage.
        refreshLayout.setEnabled(false);
        // Animates the WebView's alpha up to fully opaque.
        webView.animate().alpha(1.0f);
    }

    private void onLogoClick(View view) {
        showFragment(findFragment(HomeFragment.class), SINGLETASK);
    }

    private void reloadPage() {
        webView.loadUrl(url);
    }

    /**
     * Stores the URL under the same key that onCreate reads it back from.
     */
    public static WikiPageFragment newInstance(String wikiPageUrl) {
        WikiPageFragment fragment = new WikiPageFragment();
        Bundle args = new Bundle();
        args.putString("com.cyvetec.greentest.WIKI_URL", wikiPageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The page script calls this off the main thread, so UI work is posted to the UI thread. It is
     * dropped once the fragment has left its activity.
     */
    @JavascriptInterface
    public void completeLoad() {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> showPage());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The URL comes from the arguments set by newInstance.
        Bundle args = getArguments();
        if(args==null) {
            closeFragment();
        }
        url = args.getString("com.cyvetec.greentest.WIKI_URL");
        if(url==null) {
            closeFragment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wiki_page, container, false);
        setupViews(view);

        return wrapContentView(view);
    }
}
