/*
 * Shows the data categories that can be transferred, each with its formatted size and a check
 * mark, and reports which category keys are checked. setTransferItems stores the items and marks
 * every key as selected, and populateList then builds one row per item, checked when its key is in
 * selectedKeys. collectSelectedKeys reads the check marks back into selectedKeys. It runs before
 * views are rebuilt, in t0 and in getSelectedItems, so the user's choices carry over. Continue and
 * back are passed to the listener.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.apple.movetoios.R;
import com.apple.movetoios.data.TransferItem;
import com.apple.movetoios.navigation.NavigationFragment;
import com.apple.movetoios.navigation.NavigationListener;
import com.apple.movetoios.util.SizeFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This screen shows information about the data that will be transferred, and provides optional individual selection to transfer.
 */
public class TransferDataFragment extends NavigationFragment {
  /**
   * The tag of this fragment.
   */
  private static String FRAGMENT_TAG = "transfer_data";
  
  /* Objects/Views */
  private TransferListener listener;
  /**
   * Created only once, in a0 while still null, so the same adapter is reused every time the views
   * are rebuilt.
   */
  private ItemAdapter adapter;
  private TextView descriptionView;
  
  /* Data */
  private TransferItem[] items;
  /**
   * Replaced as a whole, never edited in place: setTransferItems fills it with every item key, and
   * collectSelectedKeys fills it with only the checked rows.
   */
  private Set<String> selectedKeys;
  private String deviceModel;
  
  /**
   * With this constructor the listener stays null, so continue and back do nothing until
   * setListener is called.
   */
  public TransferDataFragment() {}

  public TransferDataFragment(TransferListener listener) {
    setListener(listener);
  }

  /**
   * Gets the UI label for the the given transfer key.
   * @param key The transfer key used to identify the data category.
   * @return A user readable string for the data category.
   */
  private String getTransferLabel(String key) {
    // An unknown key leaves resId at 0, so the label becomes an empty string; for example, "cloud"
    // maps to TRANSFER_GOOGLE_ACCOUNT.
    int resId = 0;
    switch (key) {
      case "cameraroll":
        resId = R.string.TRANSFER_CAMERA_ROLL;
        break;
      case "bookmarks":
        resId = R.string.TRANSFER_BOOKMARKS;
        break;
      case "calendar":
        resId = R.string.TRANSFER_CALENDAR;
        break;
      case "contacts":
        resId = R.string.TRANSFER_CONTACTS;
        break;
      case "messages":
        resId = R.string.TRANSFER_MESSAGES;
        break;
      case "cloud":
        resId = R.string.TRANSFER_GOOGLE_ACCOUNT;
        break;
    }

    return (resId > 0 ? E(resId) : "");
  }

  /**
   * Gets the fragment display tag.
   * @return The identifier of this fragment.
   */
  public static String getFragmentTag() {
    return FRAGMENT_TAG;
  }

  /**
   * Sets up the internal views and functions.
   * @param view Fragment view.
   */
  private void setupViews(View view) {
    RoundedCornerLayout button;
    ListView list;
    
    button = view.findViewById(R.id.continue_button);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onContinue();
        }
      }
    });
    button.setCornerRadius(z().getDimension(R.dimen.rounded_button_corner_radius));
    list = view.findViewById(R.id.list);
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent,
                              View view, int position, long id) {
      }
    });
    descriptionView = view.findViewById(R.id.description);
    // The description and rows are refilled each time the views are created, from the current
    // deviceModel, items and selectedKeys.
    updateDescription();
    populateList();
  }

  /**
   * Collects the keys of the rows in the list that are checked.
   */
  private void collectSelectedKeys() {
    // A new set is built, so rows that are now unchecked drop out; an empty adapter gives an empty
    // set.
    selectedKeys = new HashSet<>();
    for (TransferRow item : adapter.getItems()) {
      if (item.isChecked()) {
        selectedKeys.add(item.getKey());
      }
    }
  }

  private void updateDescription() {
    // While deviceModel is null, the description keeps whatever text the layout gives it.
    if (deviceModel == null) return;
    int resId = R.string.TRANSFER_DESCRIPTION;
    // iPhone and iPad must match exactly, but iPod matches as a substring, so "iPod touch" gets
    // the iPod text; any other model gets the generic text.
    if (deviceModel.equals("iPhone")) {
      resId = R.string.TRANSFER_DESCRIPTION_IPHONE;
    } else if (deviceModel.equals("iPad")) {
      resId = R.string.TRANSFER_DESCRIPTION_IPAD;
    } else if (deviceModel.contains("iPod")) {
      resId = R.string.TRANSFER_DESCRIPTION_IPOD_TOUCH;
    }
    descriptionView.setText(E(resId));
  }

  private void populateList() {
    // Clearing first keeps repeated calls from adding the same rows twice.
    adapter.clear();
    // items is only set by setTransferItems, which also sets selectedKeys, so the contains call
    // below always has a set to check.
    if (items == null) return;

    for (TransferItem item : items) {
      // A new formatter for each item makes each row's text come from that item's size alone.
      SizeFormatter sizeReader = new SizeFormatter(o());
      sizeReader.add(item.getSize());
      String key = item.getKey();
      String label = getTransferLabel(key);
      String sizeStr = sizeReader.format();
      TransferRow row = new TransferRow(key, label, sizeStr, selectedKeys.contains(key));
      adapter.add(row);
    }
  }

  @Override
  public View a0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView;
    View view;
    ViewGroup contentView;

    // The transfer layout is inflated on its own and added inside the container layout, which is
    // what this returns.
    rootView = inflater.inflate(R.layout.fragment_container, container, false);
    view = inflater.inflate(R.layout.fragment_transfer_data, container, false);
    if (adapter == null) {
      adapter = new ItemAdapter(i(), new ArrayList<TransferRow>());
    }
    setupViews(view);
    contentView = (ViewGroup)rootView;
    contentView.addView(view);
    return rootView;
  }

  @Override
  public Object getScreenId() {
    return Screen.TRANSFER_DATA;
  }

  @Override
  public NavigationListener getNavigationListener() {
    // Only back is passed on to the listener; forward does nothing here.
    return new NavigationListener() {
      @Override
      public void onForward() {
        // Ignored.
      }
      @Override
      public void onBack() {
        if (listener != null) {
          listener.onBack();
        }
      }
    };
  }

  @Override
  public boolean isBackNavigationBlocked() {
    return false;
  }
  
  public String[] getSelectedItems() {
    // The check marks are read first, so the result matches what is shown on screen; the array
    // order follows the HashSet, not the list order.
    collectSelectedKeys();
    String[] keys = new String[selectedKeys.size()];
    int i = 0;
    for (String item : selectedKeys) {
      keys[i++] = item;
    }
    return keys;
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    Context context;
    LayoutInflater inflater;
    ViewGroup container;
    View view;
    
    context = i();
    if (context == null) {
      return;
    }
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    container = (ViewGroup) G();
    if (container == null) {
      return;
    }
    // Saving the checks before the views are removed lets setupViews rebuild the rows with the
    // user's current choices instead of the older set.
    collectSelectedKeys();
    container.removeAllViews();
    view = inflater.inflate(R.layout.fragment_transfer_data, container, false);
    setupViews(view);
    container.addView(view);
  }
  
  /**
   * Sets the items to be transferred.
   * @param items For each item, this creates a line item in the list.
   */
  public void setTransferItems(TransferItem[] items) {
    this.items = items;
    selectedKeys = new HashSet<>();
    // items must not be null, or this loop throws; duplicate keys collapse into one entry.
    for (TransferItem value : items) {
      selectedKeys.add(value.getKey());
    }
  }
  
  public void setListener(TransferListener listener) {
    this.listener = listener;
  }
  
  @Override
  public void s0() {
    // Refills the description and list from the stored state.
    super.s0();
    updateDescription();
    populateList();
  }
  
  @Override
  public void t0() {
    super.t0();
    // Saves the current check marks into selectedKeys so the next populateList restores them.
    collectSelectedKeys();
  }
}
