/*
 * Adds the stack operations pages use to the fragmentation library's SupportFragment: start, start
 * with a launch mode, pop and popTo. It also sets up toolbars, search and the page root. The host
 * activity is captured in onAttach and cast to SupportActivity, so every page must live in such an
 * activity. Back presses reach the fragment through onBackPressedSupport and go on to
 * onBackPressed, which subclasses override to consume them.
 */
package base;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;

/**
 * A page of the fragment stack in the host activity. Pages open others with showFragment and close
 * with closeFragment; the back press reaches onBackPressed first.
 */
public class BaseFragment extends SupportFragment {

    /** The host activity, set when the fragment is attached. */
    protected Context context;

    /**
     * The same object as context, kept with its SupportActivity type.
     */
    private SupportActivity hostActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // initialize runs after super.onAttach, so the activity is attached and getActivity
        // returns it.
        initialize();
    }

    /** Takes the host activity as this page's context. */
    protected void initialize() {
        // The cast throws if the host is not a SupportActivity.
        hostActivity = (SupportActivity) getActivity();
        context = hostActivity;
    }

    public SupportActivity getHostActivity() {
        return hostActivity;
    }

    /** Toolbar menu items reach onOptionsItemSelected; a page without a menu has its items cleared. */
    protected void setupToolbar(View toolbar, boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
        if (toolbar instanceof Toolbar) {
            Toolbar bar = (Toolbar) toolbar;
            if (!hasMenu) {
                // Clearing removes any items already inflated into this toolbar's menu.
                bar.getMenu().clear();
            }
            // Menu clicks go through the fragment's onOptionsItemSelected, so pages handle them as
            // normal options items.
            bar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        }
    }

    /**
     * Shows or hides the back arrow. Its click goes to navigationListener, or closes the page when
     * that is null.
     */
    protected void setupToolbar(Toolbar toolbar, View.OnClickListener navigationListener, boolean showNavigation) {
        if (showNavigation) {
            toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
            // A null listener gives the default behaviour, which pops this page.
            toolbar.setNavigationOnClickListener(navigationListener != null ? navigationListener : v -> closeFragment());
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    /** Adds a search action to the toolbar that opens searchView, and opens it at once when open. */
    protected void setupSearchView(Toolbar toolbar, View searchView, boolean open) {
        // The item is added to the existing menu, so calling this twice adds two search actions.
        MenuItem item = toolbar.getMenu().add(android.R.string.search_go);
        item.setIcon(android.R.drawable.ic_menu_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(menuItem -> {
            searchView.setVisibility(View.VISIBLE);
            // Returning true consumes the click. The action only shows searchView and never hides
            // it.
            return true;
        });
        searchView.setVisibility(open ? View.VISIBLE : View.GONE);
    }

    public void showFragment(SupportFragment fragment) {
        // The new page is pushed above this one in the stack.
        start(fragment);
    }

    public void showFragment(SupportFragment fragment, int launchMode) {
        start(fragment, launchMode);
    }

    /** Pops back to the page of fragmentClass (and it too when includeTarget), then runs action. */
    public void runWithFragment(Class<?> fragmentClass, boolean includeTarget, Runnable action) {
        // The action runs once the pop has finished, so it sees the resulting stack.
        popTo(fragmentClass, includeTarget, action);
    }

    /** Returns true when the page consumed the back press; otherwise the activity handles it. */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onBackPressedSupport() {
        // Subclasses override onBackPressed, not this method, which the library calls.
        return onBackPressed();
    }

    public void closeFragment() {
        // Pops this fragment from the stack.
        pop();
    }

    /**
     * The page's root takes the window background when it has none, and takes the touches, so
     * nothing reaches the page beneath while they overlap.
     */
    protected View wrapContentView(View view) {
        if (view.getBackground() == null) {
            // The theme's windowBackground is read through the view's own context, so a themed
            // layout uses its own theme.
            TypedArray attrs = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            view.setBackground(attrs.getDrawable(0));
            // The TypedArray is recycled right after the single drawable is read.
            attrs.recycle();
        }
        // A clickable root consumes touches that no child handles.
        view.setClickable(true);
        return view;
    }

    /** Pads the view for the status and navigation bars, or not. */
    protected void adjustPadding(View view, boolean fitSystemWindows) {
        view.setFitsSystemWindows(fitSystemWindows);
        // Asks for insets to be dispatched again, so the new fitsSystemWindows value takes effect
        // without waiting for the next inset change.
        ViewCompat.requestApplyInsets(view);
    }
}
