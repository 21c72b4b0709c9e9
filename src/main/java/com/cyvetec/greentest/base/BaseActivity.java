/*
 * Fixes the startup order of each screen: the framework's onCreate runs first, then the subclass's
 * onPreInit, then initScreen with the saved state, which is null on a fresh start.
 */
package com.cyvetec.greentest.base;

import android.os.Bundle;

import me.yokeyword.fragmentation.SupportActivity;

/**
 * Activity of the fragment stack. onCreate runs onPreInit and then initScreen, which sets the
 * content and loads the root fragment.
 */
public abstract class BaseActivity extends SupportActivity {

    protected abstract void onPreInit();

    protected abstract void initScreen(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onPreInit();
        initScreen(savedInstanceState);
    }
}
