/*
 * Supplies the four fragment transition animation resources by assigning the enter, exit,
 * pop-enter and pop-exit fields it inherits from FragmentAnimator.
 */
package com.cyvetec.greentest.ui.animation;

import com.cyvetec.greentest.R;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class TransitionAnimator extends FragmentAnimator {

    public TransitionAnimator() {

        enter = R.anim.h_fragment_enter;
        exit = R.anim.h_fragment_exit;
        popEnter = R.anim.h_fragment_pop_enter;
        popExit = R.anim.h_fragment_pop_exit;
    }
}
