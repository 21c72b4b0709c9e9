package app.ui.base;

import base.BaseFragment;

/**
 * Base of the camera pages: a BaseFragment page of the stack.
 */
public abstract class CameraBaseFragment extends BaseFragment {
}
