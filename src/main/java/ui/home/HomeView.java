/*
 * Callbacks HomePresenter uses to drive the home screen: show items, request permissions, open
 * pages.
 */
package ui.home;

import app.testlist.TestItem;

import java.util.ArrayList;

public interface HomeView {

    void requestPermissions();
    void onPermissionsChecked();

    void openCategory(int category);

    void showItems(ArrayList<TestItem> items);

    void openWiki();
}
