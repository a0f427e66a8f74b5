package app.ui;

import androidx.fragment.app.Fragment;

/**
 * Defaults suit a screen with no payload and no toolbar listener. The four flags are read as
 * "hidden" by NavigationActivity.updateToolbar (isCancelable: back button, isCanceledOnTouchOutside:
 * cancel button, isSkippable: skip button, isBackAllowed: options menu), so by default all are
 * hidden; subclasses override what differs.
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
