/*
 * Shows one onboarding page: an image and a text taken from the resource ids passed to the
 * constructor. onCreateView inflates the page layout and binds it. On a configuration change the
 * layout is inflated again and placed inside the fragment's root view, replacing that root's
 * children.
 */
package app.pin.model;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class PageFragment extends androidx.fragment.app.Fragment {
    private ImageView imageView;
    private TextView messageView;
    private int imageRes;
    private int textRes;

    public PageFragment(int imageRes, int textRes) {
        super();

        this.imageRes = imageRes;
        this.textRes = textRes;
    }

    /**
     * Leaves both ids at 0, so bindViews binds nothing and the layout shows exactly as inflated.
     */
    public PageFragment() {
        super();
    }

    private void bindViews(View view) {
        // 0 stands for no resource, and both ids are required before anything is bound.
        if ((imageRes == 0) || (textRes == 0)) return;
        imageView = view.findViewById(app.core.ViewIds.pageImage);
        imageView.setImageResource(imageRes);
        messageView = view.findViewById(app.core.ViewIds.pageText);
        messageView.setText(textRes);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Context context = getContext();

        if (context == null) return;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getView returns the root created in onCreateView, which must be a ViewGroup for this
        // cast.
        ViewGroup container = (ViewGroup)getView();

        if (container != null) {
            container.removeAllViews();
            View view = inflater.inflate(app.core.LayoutIds.onboardingPage, container, false);
            bindViews(view);
            container.addView(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(app.core.LayoutIds.onboardingPage, container, false);

        bindViews(view);

        return view;
    }
}
