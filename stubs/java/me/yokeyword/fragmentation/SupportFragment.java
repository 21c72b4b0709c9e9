// Stands in for the Fragmentation library (me.yokeyword.fragmentation), which no registry serves:
// a Fragment that starts and pops pages on the back stack of the FragmentManager that holds it.
package me.yokeyword.fragmentation;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportFragment extends Fragment {
    /** Launch modes of start(fragment, launchMode). */
    public static final int STANDARD = 0;
    public static final int SINGLETOP = 1;
    public static final int SINGLETASK = 2;

    /** The animator used when this fragment is started; null leaves it to the activity. */
    public FragmentAnimator onCreateFragmentAnimator() {
        return null;
    }

    FragmentAnimator animatorOn(Activity host) {
        FragmentAnimator animator = onCreateFragmentAnimator();
        if (animator == null && host instanceof SupportActivity) {
            animator = ((SupportActivity) host).onCreateFragmentAnimator();
        }
        return animator != null ? animator : new FragmentAnimator();
    }

    /** Returns true when this fragment consumed the back press. */
    public boolean onBackPressedSupport() {
        return false;
    }

    boolean dispatchBackPressed() {
        SupportFragment child = isAdded() ? topOf(getChildFragmentManager()) : null;
        return (child != null && child.dispatchBackPressed()) || onBackPressedSupport();
    }

    public void start(SupportFragment toFragment) {
        start(toFragment, STANDARD);
    }

    /**
     * Shows toFragment above this one in the same container. SINGLETOP keeps a top page of the
     * same class, SINGLETASK pops back to a page of that class already in the stack.
     */
    public void start(SupportFragment toFragment, int launchMode) {
        FragmentManager fragmentManager = getParentFragmentManager();
        String tag = toFragment.getClass().getName();
        Fragment existing = fragmentManager.findFragmentByTag(tag);
        // When the top page is already of this class, it returns without handing it anything,
        // whereas the library passes toFragment's arguments to that page's onNewBundle.
        if (launchMode == SINGLETOP && existing != null && existing == topOf(fragmentManager)) {
            return;
        }
        // The page that ends on top also gets nothing from toFragment here, whereas the library
        // delivers toFragment's arguments to its onNewBundle.
        if (launchMode == SINGLETASK && existing != null) {
            fragmentManager.popBackStackImmediate(tag, 0);
            return;
        }
        FragmentAnimator animator = toFragment.animatorOn(requireActivity());
        fragmentManager.beginTransaction()
                .setCustomAnimations(animator.getEnter(), animator.getExit(), animator.getPopEnter(), animator.getPopExit())
                .hide(this)
                .add(getId(), toFragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public void pop() {
        getParentFragmentManager().popBackStack();
    }

    /** Hides the soft keyboard of this page's window. */
    public void hideSoftInput() {
        android.view.View focus = getActivity() != null ? getActivity().getCurrentFocus() : null;
        if (focus != null) {
            ((android.view.inputmethod.InputMethodManager) focus.getContext()
                    .getSystemService(android.content.Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Pops the pages above the latest fragment of targetClass, and that one too when includeTarget. */
    public void popTo(Class<?> targetClass, boolean includeTarget) {
        popTo(targetClass, includeTarget, null);
    }

    public void popTo(Class<?> targetClass, boolean includeTarget, Runnable afterPopTransactionRunnable) {
        getParentFragmentManager().popBackStackImmediate(targetClass.getName(),
                includeTarget ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
        if (afterPopTransactionRunnable != null) {
            afterPopTransactionRunnable.run();
        }
    }

    public <T extends Fragment> T findFragment(Class<T> fragmentClass) {
        return findIn(getParentFragmentManager(), fragmentClass);
    }

    static <T extends Fragment> T findIn(FragmentManager fragmentManager, Class<T> fragmentClass) {
        return fragmentClass.cast(fragmentManager.findFragmentByTag(fragmentClass.getName()));
    }

    /** The last added, shown SupportFragment of the manager. */
    static SupportFragment topOf(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof SupportFragment && fragment.isAdded() && !fragment.isHidden()) {
                return (SupportFragment) fragment;
            }
        }
        return null;
    }
}
