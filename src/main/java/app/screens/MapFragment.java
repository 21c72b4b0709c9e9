package app.screens;

import base.BaseFragment;

/**
 * The community map that the home list opens. Minimal for now; the map screen fills it in.
 */
public class MapFragment extends BaseFragment {

    public static MapFragment newInstance() {
        return new MapFragment();
    }
}
