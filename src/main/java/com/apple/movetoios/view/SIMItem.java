/*
 * A row view that inflates its own layout into itself and rounds its inner container's corners. It
 * shows a SIM card's name together with either the card's formatted phone number or, when there is
 * none, the card's identifier.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.DimenIds;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;
import m1.SimCard;

public class SIMItem extends LinearLayout {
    private TextView titleView;
    private TextView detailView;

    /**
     * This is the only constructor, the one Android uses when the view is created from layout XML.
     */
    public SIMItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Using this view as the root attaches the row layout inside it, so the findViewById calls
        // below find those children.
        inflater.inflate(LayoutIds.simItem, this);

        RoundedCornerLayout contentContainer = (RoundedCornerLayout) findViewById(ViewIds.roundedContainer);
        contentContainer.setCornerRadius(getResources().getDimension(DimenIds.cornerRadius));

        titleView = (TextView) findViewById(ViewIds.title);
        detailView = (TextView) findViewById(ViewIds.description);
    }

    /**
     * sim must be non-null. A non-empty phone number wins; a null or empty number falls back to
     * the identifier.
     */
    public void setSIM(SimCard sim) {
        titleView.setText(sim.getName());

        String phoneNumber = sim.getPhoneNumber();

        if (phoneNumber != null && phoneNumber.length() != 0) {
            String phone = String.format(getContext().getResources().getString(StringIds.phoneNumberFormat), phoneNumber);
            detailView.setText(phone);
            detailView.setVisibility(View.VISIBLE);
        } else {
            String identifier = sim.getIdentifier();
            boolean shouldHide = (identifier == null || identifier.length() == 0);
            detailView.setText(identifier);
            // A null or empty identifier still sets the text, but INVISIBLE, unlike GONE, keeps
            // the detail line's space in the row.
            detailView.setVisibility((int) ((shouldHide) ? View.INVISIBLE : View.VISIBLE));
        }
    }
}
