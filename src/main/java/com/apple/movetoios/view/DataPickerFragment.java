package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import java.util.List;

import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;
import app.device2.DeviceInfo;
import app.core.EspressoTestDetector;
import app.pin.model.CategoryListener;
import app.pin.model.DataCategoryAdapter;
import app.pin.model.DataItem;
import app.pin.model.Screen;
import app.pin.model.TransferCallbacks;
import app.ui.BaseFragment;
import app.ui.ToolbarActionListener;

public class DataPickerFragment extends BaseFragment {
	
	private List initialItems;
	private boolean preselected;
	private TransferCallbacks listener;

	private DataCategoryAdapter adapter;
	private ExpandableListView listView;
	private ProgressBar progressBar;

	private TextView headerText;

	private AppCompatButton nextButton;

	private boolean backAllowed;
	private boolean submitted;
	private boolean loading;

	public DataPickerFragment(TransferCallbacks listener){
		setListener(listener);
	}

	/**
	 * This constructor is required for recreating a Fragment on the activity.
	 */
	public DataPickerFragment(){
	}

	/**
	 * Unless the selection was already submitted, reports the current selection to the listener, followed by a
	 * cancel.
	 */
	private void finishWithSelection() {
		// Runs from onDestroy before the parent's onDestroy, so the listener hears of the selection
		// before the Fragment goes away; after submit() nothing is reported, and that avoids a
		// second report of the same selection.
		if(submitted) { return; }
		// Reads the adapter without a null check, so this expects onCreateView to have created the
		// adapter first.
		List items = adapter.getSizedItems();
		if(listener != null) {
			listener.onItemsChosen(items);
		}
		// The cancel always follows the selection report, so the listener sees the chosen items
		// before it is told the screen was cancelled.
		if(listener != null) {
			listener.onCancelClicked();
		}
	}

	/**
	 * Update the "next" button state based on the user's current selection.
	 */
	private void updateNextButton() {
		// Any selected slot enables the button; this path does not look at the loading flag, so a
		// selection change made while loading can enable it again.
		boolean enabled = adapter.getSelectedSlots() > 0;
		nextButton.setEnabled(enabled);

	}

	public static String getFragmentName(){
		return "data";
	}

	private void submit() {
		// Set before the listener is called, so an onDestroy that runs during or after the transfer
		// start does not report the selection again.
		submitted = true;
		boolean noItems = adapter.getSelectedCount() == 0;
		List sizedItems = adapter.getSizedItems();
		List existingItems = adapter.getSelectedExistingItems();
		List newItems = adapter.getSelectedNewItems();
		if(listener != null) {
			listener.onTransferStarted(noItems, sizedItems, existingItems, newItems);
		}
	}

	private void bindViews(View v) {
		headerText = (TextView) v.findViewById(ViewIds.header_text);

		listView = (ExpandableListView) v.findViewById(ViewIds.content_list);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(adapter);
		listView.setOnGroupExpandListener(adapter);
		listView.setOnGroupCollapseListener(adapter);
		// Visibility is taken from the flag here because setLoading may have run before the views
		// were bound.
		listView.setVisibility(loading ? View.GONE : View.VISIBLE);

		progressBar = (ProgressBar) v.findViewById(ViewIds.picker_progress);
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);

		nextButton = (AppCompatButton) v.findViewById(ViewIds.next_button);
		nextButton.setEnabled(!loading && adapter.getSelectedSlots() > 0);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

		updateHeaderText();

		if(listener != null) {
			listener.onFinishClicked();
		}
	}

	@Override
	public boolean isSkippable() {
		// Skipping is offered only on a real device, and only when no Espresso test is detected.
		return !DeviceInfo.isSimulated() && !EspressoTestDetector.isEspressoTestPresent();
	}

	@Override
	public ToolbarActionListener getListener() {
		ToolbarActionListener tal = new ToolbarActionListener() {
			@Override
			public void onFirstAction() {
				if(listener != null) {
					listener.onNextClicked();
				}
			}

			@Override
			public void onSecondAction() {
				if(listener != null) {
					listener.onBackClicked();
				}
			}

			@Override
			public void onThirdAction() {
				if(listener != null) {
					listener.onSkipClicked();
				}
			}
		};
		return tal;
	}

	private void updateHeaderText() {
		int resId = StringIds.data_picker_title;
		headerText.setText(getString(resId));
	}

	@Override
	public Object getPayload() {
		return Screen.DATA_PICKER;
	}

	@Override
	public void onStart() {
		super.onStart();
		updateHeaderText();
	}

	@Override
	public boolean isCanceledOnTouchOutside() {
		return backAllowed;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View parent = inflater.inflate(LayoutIds.fragment_base, container, false);

		View v = inflater.inflate(LayoutIds.fragment_data_picker, container, false);

		// The adapter is created once and kept across view recreation, so the selection survives;
		// initialItems is read only at this point, so setInitialSelection must run before the
		// first onCreateView.
		if(adapter == null) {
			adapter = new DataCategoryAdapter(new PickerCallbackForwarder(), getContext());
			adapter.setItems(initialItems, preselected);
		}

		bindViews(v);

		((ViewGroup) parent).addView(v);

		return parent;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Context c = getContext();
		if (c != null) {
			LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup container = (ViewGroup) getView();
			if (container != null) {
				container.removeAllViews();
				View v = inflater.inflate(LayoutIds.fragment_data_picker, container, false);	
				bindViews(v);
				container.addView(v);
				// The new list view is attached to the existing adapter, so the selection survives
				// the rotation.
				adapter.notifyDataSetChanged();	
			}
		}
	}
	
	@Override
	public void onDestroy() {
		finishWithSelection();
		super.onDestroy();
	}

	private class PickerCallbackForwarder implements CategoryListener {

		@Override
		public void onItemSelected(DataItem i) {
			if (listener != null) {
				listener.onItemToggled(i);
			}
		}

		@Override
		public void onWhatsAppClicked() {
			if(listener != null){
				listener.onRetryClicked();
			}
		}

		@Override
		public void onItemPermissionNeeded(DataItem i) {
			if(listener != null){
				listener.onItemDetailsRequested(i);
			}
		}

		@Override
		public void onAddFilesClicked() {
			if (listener != null) {
				listener.onAddClicked();
			}
		}

		@Override
		public void onSelectionChanged(int totalSelected) {
			updateNextButton();
		}
	}
	
	public void updateFileProgress(String fileId, long progress, long total) {
		adapter.setItemResult(fileId, progress, total);
	}
	
	public void setInitialSelection(List items, boolean mandatory){
		initialItems = items;
		preselected = mandatory;
	}

	/**
	 * Passes the flag on to the adapter; does nothing while the adapter has not been created yet.
	 *
	 * @param selectAll     Flag for the adapter
	 */
	public void setSelectAll(boolean selectAll) {
		// Called before onCreateView this returns without effect, and the flag is not remembered for later.
		if(adapter == null) {
			return;
		}
		adapter.setAddPlaceholder(selectAll);
	}

	public void setSearchQuery(String s) {

		// Throws if called before onCreateView, as do addItem and updateFileProgress, because the adapter
		// does not exist yet.
		adapter.markItemDone(s);
	}

	/**
	 * Show/hide a progress indicator to the user. When set to true, the user may not select any items or proceed to
	 * the next step.
	 *
	 * @param loading   True to show a progress indicator, false to enable selection of items and show the list of items
	 *                  available for selection
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;

		if(listView != null) {
			listView.setVisibility(loading ? View.GONE : View.VISIBLE);
		}
		if(progressBar != null) {
			progressBar.setVisibility(this.loading ? View.VISIBLE : View.GONE);
		}
		if(nextButton != null) {
			// Enabled only when loading is off and at least one slot is selected.
			nextButton.setEnabled(!this.loading && adapter.getSelectedSlots() > 0);
		}
	}

	/**
	 * Sets the value returned by {@link #isCanceledOnTouchOutside()}.
	 *
	 * @param canceable New value
	 */
	public void setBackAllowed(boolean canceable){
		backAllowed = canceable;
	}

	/**
	 * Add an item to the list.
	 *
	 * @param item      Item to add
	 */
	public void addItem(DataItem item) {
		adapter.addItem(item);
	}

	public void setListener(TransferCallbacks listener) {
		this.listener = listener;
	}

}
