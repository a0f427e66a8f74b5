package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import app.pin.model.Screen;

import app.core.LayoutIds;
import app.core.ViewIds;

import app.ui.BaseFragment;

/**
 * Non-cancelable screen showing the bundled acknowledgements text from the assets folder.
 */
public class AcknowledgementFragment extends BaseFragment {
    private TextView textView;

    public static String screenTag() {
        return "acknowledgement";
    }

    private void bindText(View view) {
        // Path resolves to "osa/en.txt" inside the app assets; only the English file is read.
        final String path = "osa" + File.separator + "en.txt";
        String content = readAsset(path);
        textView = view.findViewById(ViewIds.acknowledgementText);
        textView.setText(content);
    }

    /**
     * Returns an empty string if the asset is missing, unreadable or the fragment has no context,
     * so the screen shows blank text instead of failing.
     */
    private String readAsset(String path) {
        String content = "";

        try {
            final InputStream stream = getContext().getResources().getAssets().open(path);
            final char[] buffer = new char[4096];
            final InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            final StringWriter writer = new StringWriter();

            while (true) {
                // read returns -1 at end of stream; any other value is the number of chars placed
                // in the buffer.
                final int state = reader.read(buffer);
                if (-1 == state) break;
                writer.write(buffer, 0, state);
            }

            final String text = writer.toString();

            reader.close();
            writer.close();
            stream.close();

            content = text;
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
        }

        return content;
    }

    @Override
    public Object getPayload() {
        return Screen.ACKNOWLEDGEMENT;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    /**
     * Re-inflates the layout on rotation or similar changes so the orientation-specific resources
     * apply, then binds the text again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final Context context = getContext();
        if (context == null) return;

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup root = (ViewGroup) getView();
        if (root == null) return;

        root.removeAllViews();
        final View child = inflater.inflate(LayoutIds.acknowledgementLayout, root, false);
        bindText(child);
        root.addView(child);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragment = inflater.inflate(LayoutIds.fragmentContainerLayout, container, false);
        final View view = inflater.inflate(LayoutIds.acknowledgementLayout, container, false);
        bindText(view);
        ((ViewGroup)fragment).addView(view);
        return fragment;
    }
}
