// Stands in for the Fragmentation library (me.yokeyword.fragmentation), which no registry serves:
// an AppCompatActivity whose fragments form one stack on the androidx back stack.
package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportActivity extends AppCompatActivity {

    /** Adds the first page of the stack; it is a back stack entry too. */
    public void loadRootFragment(int containerId, SupportFragment toFragment) {
        FragmentAnimator animator = toFragment.animatorOn(this);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(0, 0, animator.getPopEnter(), animator.getPopExit())
                .add(containerId, toFragment, toFragment.getClass().getName())
                .addToBackStack(toFragment.getClass().getName())
                .commit();
    }

    public void pop() {
        getSupportFragmentManager().popBackStack();
    }

    public <T extends Fragment> T findFragment(Class<T> fragmentClass) {
        return SupportFragment.findIn(getSupportFragmentManager(), fragmentClass);
    }

    /** The animator of every fragment that does not choose its own. */
    public FragmentAnimator onCreateFragmentAnimator() {
        // All four resources are 0, so pages change without animation; the library's default is a
        // DefaultVerticalAnimator.
        return new FragmentAnimator();
    }

    /** Called when no fragment of the stack consumed the back press: pops, or finishes on the root. */
    public void onBackPressedSupport() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        SupportFragment top = SupportFragment.topOf(getSupportFragmentManager());
        if (top == null || !top.dispatchBackPressed()) {
            onBackPressedSupport();
        }
    }
}
