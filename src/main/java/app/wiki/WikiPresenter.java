/*
 * Actions a wiki view calls on its presenter, covering lifecycle, refresh and opening pages.
 */
package app.wiki;

import app.pages.PageItem;

public interface WikiPresenter {

    void attach(WikiView wikiView);
    void reload();
    void openPage(PageItem item);
    void resume();
    void detach();

}
