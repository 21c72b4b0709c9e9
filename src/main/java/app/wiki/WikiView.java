/*
 * Callbacks a wiki presenter uses to update its screen; runOnUiThread moves background results
 * onto the UI thread.
 */
package app.wiki;

import java.util.ArrayList;

import app.pages.PageItem;

public interface WikiView {

    void runOnUiThread(Runnable runnable);
    void showLoadError();
    void showPages(ArrayList<PageItem> pageItems);
    void openWikiPage(String wikiPageUrl);
    void setRefreshing(boolean isRefreshing);
    void setRefreshEnabled(boolean isEnabled);

}
