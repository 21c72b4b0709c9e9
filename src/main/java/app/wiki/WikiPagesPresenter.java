/*
 * Loads the wiki page list from the server and drives a WikiView with it. The constructor starts
 * the request immediately. The OkHttp callbacks run off the UI thread, clear the stored call under
 * the presenter's lock, and post handleResult or onLoadFailed through the view's runOnUiThread.
 * Results are kept in pages and shown only while attached, which lasts from resume until detach,
 * so a response that arrives before the view is built is shown later by resume. reload starts a
 * request only when none is in flight, and detach cancels any pending call and drops the view.
 */
package app.wiki;

import util.Logger;

import com.cyvetec.greentest.server.model.Page;
import com.cyvetec.greentest.server.model.QueryResult;

import app.server.ServerApi;
import app.server.TokenManager;

import json.JsonMapper;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

import app.pages.PageItem;

public class WikiPagesPresenter implements WikiPresenter{

    /**
     * openPage passes this base through TokenManager.serverUrl and then appends the encoded page
     * title.
     */
    public static String BASE_URL = "https://app.example/wiki/index.php/";

    private WikiView view;
    private Call call;
    private Page[] pages;
    /**
     * True from resume until detach; showPages does nothing while it is false.
     */
    private boolean attached;

    public WikiPagesPresenter() {
        requestPages();
    }

    /**
     * Synchronized so that storing the call is ordered with reload's check and with the callbacks
     * clearing it.
     */
    private synchronized void requestPages() {
        ServerApi api = new ServerApi();
        call = api.fetchWikiLinks( new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Cleared first, so reload can start a new request once this one has ended. The
                // lock waits for requestPages to have stored this call.
                synchronized (WikiPagesPresenter.this) { WikiPagesPresenter.this.call = null; }
                runOnView(() -> onLoadFailed());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                synchronized (WikiPagesPresenter.this) { WikiPagesPresenter.this.call = null; }
                if(response.isSuccessful()) {
                    try {
                        JsonMapper mapper = new JsonMapper();
                        // Any exception here, such as a null body or malformed JSON, is caught
                        // below and reported through onLoadFailed.
                        QueryResult result = mapper.fromJson(response.body().charStream(), QueryResult.class);
                        runOnView(() -> handleResult(result));
                        Logger.log("Wiki pages:");
                        Logger.log("   " + mapper.toJson(result));
                    } catch (Exception ex) {
                        runOnView(() -> onLoadFailed());
                        Logger.log("Error handling responce. Empty result?");
                        ex.printStackTrace();
                    }
                } else {
                    runOnView(() -> onLoadFailed());
                    try {
                        Logger.log("Response: " + response.body().string());
                        Logger.log("Request:  " + call.request() + " " + call.request().body());
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // Closing the response releases its connection on both the success and error
                // paths.
                response.close();
            }
        });
    }

    private void handleResult(QueryResult result) {
        // An empty body or one without a query leaves no pages, which showPages reports as a failure.
        pages = result == null || result.query == null ? null : result.query.pages;
        // Pages are stored even when detached, so resume can show them later.
        if(attached) showPages();
    }

    private void onLoadFailed() {
        Logger.log("Unable to GET wiki pages from server. Empty result?");
        if(view!=null) {
            view.showLoadError();
            view.setRefreshing(false);
        }
    }

    private void showPages() {
        if(view!=null && attached) {
            // An empty array, for example, counts as a failure: the user gets the error toast and
            // the spinner stops.
            if(pages==null || pages.length==0) {onLoadFailed(); return;}
            // After a successful load, pull-to-refresh is disabled, so reload is only reachable
            // after a failure.
            view.setRefreshEnabled(false);

            ArrayList<PageItem> pageItems = new ArrayList<>();
            for (Page p : pages) {
                // Missing pages are skipped. If every page is missing, showPages is never called
                // and the view is left as it was.
                if (!p.isMissing()) pageItems.add(new PageItem(p.getTitle()));
            }

            if (pageItems.size() > 0) view.showPages(pageItems);
        }
    }

    private void runOnView(Runnable runnable) {
        if(view!=null) { view.runOnUiThread(runnable); }
    }

    @Override
    public void attach(WikiView wikiView) {
        this.view = wikiView;
    }

    @Override
    public synchronized void reload() {
        // A swipe is ignored while a request is pending. The call field is cleared in both
        // callbacks.
        if(call!=null) return;
        requestPages();
    }

    @Override
    public void openPage(PageItem pageItem) {
        String url = TokenManager.serverUrl(HttpUrl.get(BASE_URL)) + UrlEncoder.encode(pageItem.getTitle());
        System.out.println("Open wiki page: " + url);
        view.openWikiPage(url);
    }

    @Override
    public void resume() {
        // Shows pages that arrived while the presenter was detached.
        attached=true; if(pages!=null) showPages();
    }

    @Override
    public void detach() {
        attached=false;
        // A cancelled OkHttp call ends in onFailure, which clears call. runOnView then drops its
        // work once view is null.
        if(call!=null) {call.cancel(); }
        if(view!=null) {view = null;}
    }
}
