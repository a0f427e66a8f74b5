/*
 * Completion view showing a percentage, a progress bar, a stage title and a description. Each
 * setter stores one field and calls setupControls, which redraws every widget from the stored
 * fields.
 */
package com.elbeno.copymydata.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apple.movetoios.R;

public class CompletionBar extends LinearLayout {

	private Context context;
	private float progress = 0.0f;
	private int remainingSeconds = 0;
	int stage = 0;
	
	public CompletionBar(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.completion_bar, this);
		this.context = context;
		setupControls(false);
	}
	
	public CompletionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.completion_bar, this);
		this.context = context;
		setupControls(false);
	}
	
	public void setProgress2( float progress )
	{
		// The absolute value is used and anything above 1 is ignored, so -0.5 shows 50% while 1.2
		// leaves the display unchanged.
		float p = Math.abs(progress);
		
		if( p > 1.0f )
			return;
		
		this.progress = p;
		setupControls(false);
	}
	
	public void setRemainingSeconds( int seconds )
	{
		this.remainingSeconds = seconds;
		setupControls(false);
	}
	
	public void setStage( int stage )
	{
		this.stage = stage;
		setupControls(false);
	}
	
    private void setupControls(boolean completed) {
		
		if( this.isInEditMode() )
			return;
		
		// The cast truncates, so a progress of 0.257 shows 25%.
		int percent = (int)(progress*100);
		TextView percentTextBox = (TextView) findViewById(R.id.comp_bar_percent);
		percentTextBox.setText(Integer.toString(percent) + "%");
		
        TextView titleView = findViewById(R.id.comp_bar_title);
		// Stage 2 shows PREPARING_DATA, stage 1 shows TRANSFERRING, and any other value blanks the
		// title.
		switch( stage)
		{
			case 2:
                titleView.setText(R.string.PREPARING_DATA);
				break;
			case 1:
				titleView.setText(R.string.TRANSFERRING);
				break;
			default:
				titleView.setText("");
				break;
		}
		
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar1);
		bar.setProgress(percent);
		
		TextView description = (TextView) findViewById(R.id.description1);
		// Every call in this class passes false, so the description is cleared on each redraw.
		if( completed == false )
		{
			description.setText("");
		}
		else
		{
			Math.ceil( remainingSeconds / 60.0f );
		}
	}
}
