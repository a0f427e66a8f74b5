/*
 * Draws each TransferItem as a row with heading, subheading and a checkbox, and writes checkbox
 * changes back into the item's Selected flag. It keeps the same list it gives the base class, and
 * its mutators change that list directly and then notify the view, so getItems reflects the rows
 * shown and the user's choices.
 */
package com.elbeno.copymydata.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.apple.movetoios.R;

import java.util.ArrayList;
import java.util.Collection;

public class TransferListAdapter extends ArrayAdapter<TransferItem>
{
	private final Activity context;
	private final ArrayList<TransferItem> items;

	public TransferListAdapter(Activity context, ArrayList<TransferItem> items)
	{
		super(context, R.layout.list_item, items);
		this.context = context;
		this.items = items;
	}
	
	
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on every call; the recycled view is not reused.
        View rowView= inflater.inflate(R.layout.list_item, null, true);
        
        TextViewRobotoMedium tvMain = (TextViewRobotoMedium) rowView.findViewById(R.id.list_item_main);
        TextViewRoboto tvSub = (TextViewRoboto) rowView.findViewById(R.id.list_item_sub);
        
        CheckBox check = (CheckBox) rowView.findViewById(R.id.list_item_checkBox);
        
        tvMain.setText(items.get(position).Heading);
        tvSub.setText(items.get(position).Subeading);
        check.setChecked(items.get(position).Selected);
        // The position is stored as the tag so the listener below updates the item for this row.
        check.setTag(position);
        
        // Attached after the initial setChecked, so setting the starting state does not call it.
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
              // this code will update the data model
            	int position = (Integer) buttonView.getTag();
            	
            	items.get(position).Selected = isChecked;
            }

        });  
        
        
        // force the row to act as a hit-box for clicks on the checkbox control
        rowView.setOnTouchListener(new View.OnTouchListener()
        {
			
			@Override
			public boolean onTouch(View v, MotionEvent m) 
			{
				// Toggling on release goes through the checkbox listener, so a tap anywhere on the
				// row updates the model; returning true consumes every event, so the list's own
				// item click never fires.
				if(m.getAction() == MotionEvent.ACTION_UP)
				{
		        	// get the check box
		        	CheckBox check = (CheckBox) v.findViewById(R.id.list_item_checkBox);
		        	// now toggle check
		        	check.setChecked( !check.isChecked() );
				}
				// handle the event, so drop everything else
	            return true;
			}
		
        });  
        
		return rowView;

    }

    
    
    
    // ------------------------------------------------
    // overide base class functions to update from real data source

    
    ArrayList<TransferItem> getItems()
    {
    	// Returns the live list, not a copy.
    	return items;
    }
    
    @Override
    public void add(TransferItem newItem)
    {
    	items.add(newItem);
    	this.notifyDataSetChanged();
    }

    @Override
    public void addAll(Collection<? extends TransferItem> newItems)
    {
    	items.addAll(newItems);
    	this.notifyDataSetChanged();
    }
    
    @Override
    public void insert(TransferItem newItem, int index)
    {
    	items.add(index, newItem);
    	this.notifyDataSetChanged();
    }
	
    @Override
    public void remove(TransferItem newItem)
    {
    	// Removal uses equals, which TransferItem does not override, so only the same object
    	// matches; a missing item changes nothing but still notifies.
    	items.remove(newItem);
    	this.notifyDataSetChanged();
    }

    @Override
    public void clear()
    {
    	items.clear();
    	this.notifyDataSetChanged();
    }
    

    
}
