/*
 * Replaces an ActionBar's home and title with an inflated row of three buttons and forwards their
 * clicks to a single ToolbarActionListener. The constructor does all view setup and wiring, so the
 * setters work as soon as it returns. The listener can be set or swapped later, and clicks made
 * while it is null do nothing. The hide setters change only visibility.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatButton;

import app.core.ColorIds;
import app.core.LayoutIds;
import app.core.ViewIds;

public class ToolbarButtonsController {
    private AppCompatButton firstButton;
    private AppCompatButton secondButton;
    private AppCompatButton thirdButton;
    private ToolbarActionListener listener;

    public ToolbarButtonsController(Context context, ActionBar toolbar) {
        // Inflated without a parent; setCustomView below attaches it to the action bar.
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup view =
                (ViewGroup) inflator.inflate(LayoutIds.toolbarButtons, null);

        toolbar.setDisplayShowHomeEnabled(false);
        toolbar.setDisplayShowTitleEnabled(false);
        toolbar.setDisplayShowCustomEnabled(true);

        toolbar.setCustomView(view);
        toolbar.setElevation(0.0f); // Set to 0 to remove elevation

        ColorDrawable colorBG = new ColorDrawable(context.getColor(ColorIds.toolbarBackground));
        toolbar.setBackgroundDrawable(colorBG);


        // Once the custom view sits inside an appcompat Toolbar, that toolbar's content insets are
        // zeroed so the buttons can reach both edges.
        View scrim = toolbar.getCustomView();
        if( scrim != null) {
            ViewParent parent = scrim.getParent();
            if (parent instanceof androidx.appcompat.widget.Toolbar) {
                androidx.appcompat.widget.Toolbar toolbar1 = (Toolbar) parent;
                toolbar1.setContentInsetsAbsolute(0, 0);
            }
        }

        firstButton = view.findViewById(ViewIds.firstButton);
        // Each handler reads the listener field at click time, so a later setListener takes effect
        // without rewiring.
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFirstAction();
                }
            }
        });

        secondButton = view.findViewById(ViewIds.secondButton);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondAction();
                }
            }
        });

        thirdButton = view.findViewById(ViewIds.thirdButton);
        thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onThirdAction();
                }
            }
        });
    }
    public void setFirstButtonHidden(boolean hidden) {
        firstButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public void setSecondButtonHidden(boolean hidden) {
        secondButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Unlike the other two buttons, which use GONE and collapse, the third becomes INVISIBLE and
     * keeps its layout space.
     */
    public void setThirdButtonHidden(boolean hidden) {
        thirdButton.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }
    public void setListener(ToolbarActionListener listener) {
        this.listener = listener;
    }

}
