/*
 * Shows a screen about the device's SIM cards: a title and subtitle chosen from whether a SIM is
 * present and what the inherited title contains, a row for the first card, and continue and cancel
 * buttons. setSims and setChoiceListener must be called before the view is built, because
 * bindViews reads sims and hasSim and both button handlers call choiceListener without a null
 * check. Continue reports true and cancel reports false to the choice listener, then both run
 * onContinue. The toolbar's third action runs onContinue without reporting a choice, and its first
 * action forwards back to the SimListener. The layout is built in onCreateView and rebuilt inside
 * the same outer container on every configuration change.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.core.EspressoTestDetector;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;
import app.device2.DeviceInfo;
import app.pin.model.Screen;
import app.pin.model.SimListener;
import app.pin.model.ToggleListener;
import m1.SimCard;
import app.ui.BaseFragment;
import app.ui.ToolbarActionListener;

public class SIMFragment extends BaseFragment {

    private SimListener listener;
    private ToggleListener choiceListener;
    /**
     * Run after either button and by the toolbar's third action; null is allowed and skipped.
     */
    private Runnable onContinue;
    private TextView titleView;
    private TextView subtitleView;
    private SIMItem sim1Item;
    private SIMItem sim2Item;

    private boolean hasSim;

    private SimCard[] sims;

    /**
     * Registers the back listener; with the no-argument constructor it stays null, so the
     * toolbar's first action does nothing until setListener is called.
     */
    public SIMFragment(SimListener listener) {
        super();
        setListener(listener);
    }

    public SIMFragment() {
        super();
    }

    public static String fragmentTag() {
        return "sim";
    }

    /**
     * Looks up and fills the views of one freshly inflated copy of the SIM layout. It runs on
     * every inflation, so handlers and text are never left on views from an earlier layout.
     */
    private void bindViews(View view) {
        sim1Item = (SIMItem) view.findViewById(ViewIds.simItem1);
        sim2Item = (SIMItem) view.findViewById(ViewIds.simItem2);

        titleView = (TextView) view.findViewById(ViewIds.title);
        subtitleView = (TextView) view.findViewById(ViewIds.description);

        // Same substring test that updateLabels uses to pick the subtitle; a null title counts as
        // no match.
        boolean isIphone = this.title != null && this.title.contains("iPhone");

        // updateLabels reads sims[0] whenever hasSim is true, so hasSim true needs a non-null
        // array with at least one card, even though this branch copes with an empty one.
        if (hasSim) {
            if (sims.length > 0) {
                // The first row is shown only when the title contains that device name; otherwise
                // it is filled but hidden. For example, a title without that name gives GONE.
                int visibility = (isIphone) ? View.VISIBLE : View.GONE;
                sim1Item.setVisibility(visibility);
                sim1Item.setSIM(sims[0]);
            } else {
                sim1Item.setVisibility(View.GONE);
            }

            // The second row is filled with the second card but set to GONE. With fewer than two
            // cards its visibility is not touched here.
            if (sims.length > 1) {
                sim2Item.setVisibility(View.GONE);
                sim2Item.setSIM(sims[1]);
            }
        } else {
            sim1Item.setVisibility(View.GONE);
            sim2Item.setVisibility(View.GONE);
        }

        AppCompatButton continueButton = (AppCompatButton) view.findViewById(ViewIds.primaryButton);
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // choiceListener must be set before the first tap; true marks the continue choice.
                choiceListener.onToggled(true);

                if (onContinue != null) {
                    onContinue.run();
                }
            }
        });

        AppCompatButton cancelButton = (AppCompatButton) view.findViewById(ViewIds.secondaryButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // false marks the cancel choice. The same onContinue callback then runs, so the
                // callback alone cannot tell which button was pressed.
                choiceListener.onToggled(false);

                if (onContinue != null) {
                    onContinue.run();
                }
            }
        });

        // Cancel is offered only when a SIM is present; with no SIM, continue is the only choice.
        cancelButton.setVisibility((int) ((this.hasSim) ? View.VISIBLE : View.GONE));

        // Runs after the lookups above, because it writes into titleView and subtitleView.
        updateLabels();
    }

    /**
     * Picks the title and subtitle. With a SIM, the chosen template is formatted with the first
     * card's name. Without one, the title switches to the no-SIM string and the subtitle is used
     * as is. For example, hasSim false with a null title gives noSimTitle and noSimMessage.
     */
    private void updateLabels() {
        String subtitle = null;
        int title = StringIds.simTitle;

        if (hasSim) {
            int subtitleResId = StringIds.simMessage;

            if (this.title != null) {
                if (this.title.contains("iPhone")) {
                    subtitleResId = StringIds.simMessageIphone;
                } else if (this.title.contains("iPad")) {
                    subtitleResId = StringIds.simMessageIpad;
                }
            }

            // A left-to-right mark keeps the SIM name in order inside right-to-left text
            subtitle = String.format(getString(subtitleResId), "\u200e" + sims[0].getName());
        } else {
            title = StringIds.noSimTitle;
            int subtitleResId = StringIds.simMessage;

            if (this.title == null) {
                subtitleResId = StringIds.noSimMessage;
            } else if (this.title.contains("iPhone")) {
                subtitleResId = StringIds.noSimMessageIphone;
            } else if (this.title.contains("iPad")) {
                subtitleResId = StringIds.noSimMessageIpad;
            }

            subtitle = getString(subtitleResId);
        }

        titleView.setText(getString(title));
        subtitleView.setText(subtitle);
    }

    @Override
    public Object getPayload() {
        return (Screen.SIM);
    }

    /**
     * Builds a new listener on each call. The first action goes back through the SimListener, the
     * third runs onContinue, and the second does nothing.
     */
    @Override
    public ToolbarActionListener getListener() {
        return new ToolbarActionListener() {

            @Override
            public void onThirdAction() {
                if (onContinue != null) {
                    onContinue.run();
                }
            }

            @Override
            public void onSecondAction() {

            }

            @Override
            public void onFirstAction() {
                if (listener != null) {
                    listener.onBackClicked();
                }
            }
        };
    }

    @Override
    public boolean isCancelable() {
        // False when DeviceInfo.isSimulated() or EspressoTestDetector.isEspressoTestPresent()
        // returns true, otherwise true.
        return (!DeviceInfo.isSimulated() && !EspressoTestDetector.isEspressoTestPresent());
    }

    public void setListener(SimListener listener) {
        this.listener = listener;
    }

    public void setOnContinue(Runnable onContinue) {
        this.onContinue = onContinue;
    }

    /**
     * Only stores the values. The views read them at the next bindViews (in onCreateView or on a
     * configuration change), so a call after the view exists does not redraw it.
     */
    public void setSims(SimCard[] sims, boolean hasSim) {
        this.sims = sims;
        this.hasSim = hasSim;
    }

    public void setChoiceListener(ToggleListener choiceListener) {
        this.choiceListener = choiceListener;
    }

    /**
     * Clears the root container and inflates the SIM layout into it again, so resources for the
     * new configuration apply and bindViews reattaches the handlers. Nothing happens without a
     * context or a view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Context context = getContext();

        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewGroup content = (ViewGroup) getView();

            if (content != null) {
                content.removeAllViews();
                View fragmentView = inflater.inflate(LayoutIds.fragmentSim, content, false);
                bindViews(fragmentView);
                content.addView(fragmentView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is a generic container holding the SIM layout as a child, which lets
        // onConfigurationChanged swap that child without replacing the root.
        View contentView = inflater.inflate(LayoutIds.fragmentContainer, container, false);

        // container supplies layout parameters only; the view is not attached there but added to
        // contentView below.
        View view = inflater.inflate(LayoutIds.fragmentSim, container, false);
        bindViews(view);
        ((ViewGroup) contentView).addView(view);

        return (contentView);
    }

}
