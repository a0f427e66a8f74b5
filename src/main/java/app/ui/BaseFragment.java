package app.ui;

import androidx.fragment.app.Fragment;

/**
 * Defaults suit a screen with no payload, no toolbar listener, and no restrictions on back,
 * cancel, outside touch or skipping; subclasses override what differs.
 */
public class BaseFragment extends Fragment {

    protected String title;

    public Object getPayload() { return null; }

    public void setTitle(String screenTitle) {
        title = screenTitle;
    }

    public ToolbarActionListener getListener() { return null; }

    public boolean isBackAllowed() {
        return true;
    }
    public boolean isCancelable() {
        return true;
    }
    public boolean isCanceledOnTouchOutside() { return true; }
    public boolean isSkippable() {
        return true;
    }
}
