/*
 * Code entry view filled from key events that the hosting PageViewActivity delivers, not from
 * typing into the boxes. Setup looks up the boxes etxt6Pin0, etxt6Pin1 and so on by resource name,
 * hides their cursors and registers for keys, and detaching removes that registration. onKeyEvent
 * maps number keys and back to codes for onDigit. onDigit writes into the box at currentIndex and
 * moves that index forward or back. State changes go to the listener with a count of 0.
 */
package com.elbeno.copymydata.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.apple.movetoios.R;

import java.util.ArrayList;

public class CodeEntryControl6CK extends CodeEntryView implements KeyListener{

	  private EditText[] pinBoxes;
	  /**
	   * Index of the next box to fill; as long as only onDigit and clearAll change the boxes, it
	   * equals the number of filled boxes.
	   */
	  private int currentIndex = 0;
	  CodeEntryEventListener eventListener;
	  private Context context;
      Drawable defaultBackground;

	  public CodeEntryControl6CK(Context context) {
		 super(context);
		 ((LayoutInflater)context.getSystemService
	       (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.code_entry_control_6_ck, this);
		 
		 this.context = context;
	     setupBoxes();
		}
	  
	  public CodeEntryControl6CK(Context context, AttributeSet attrs) {
		 super(context, attrs);
		 ((LayoutInflater)context.getSystemService
	       (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.code_entry_control_6_ck, this);

	      this.context = context;
	      setupBoxes();
	  }

	  private void resetBox( EditText box )
	  {
          box.setBackgroundResource(R.drawable.code_background);
          notifyStateChanged();
	  }
	  
	  /**
	   * Forwards getCodeState to the listener; the count argument is 0 in every case.
	   */
	  private void notifyStateChanged()
	  {
		  if ( eventListener == null )
		      return;

          CodeEntryState state = getCodeState();
		  if( state == CodeEntryState.Empty)
          {
              eventListener.onCodeStateChanged( CodeEntryState.Empty, 0 );
          }
          else if( state == CodeEntryState.Partial)
          {
              eventListener.onCodeStateChanged( CodeEntryState.Partial, 0 );
          }
          else if( state == CodeEntryState.Full)
          {
              eventListener.onCodeStateChanged( CodeEntryState.Full, 0 );
          }
	  }
	  
	  private void setupBoxes() {
	  	  
	      if( this.isInEditMode() )
	          return;
	      
	      ((PageViewActivity) context).registerKeyListener(this);
	      
	      // Collect the boxes etxt6Pin0, etxt6Pin1, ... until no further id exists
	      ArrayList<EditText> pinList = new ArrayList<>();
	      // Probes ids by name until one is missing, so the layout decides the code length; a gap
	      // in the numbering ends the scan at that gap.
	      for( int i = 0; ; i++ )
	      {
	    	  int id = getResources().getIdentifier("etxt6Pin" + i, "id", context.getPackageName());
	    	  if( id != 0 )
	    	  {
	    		  EditText pinTxt  = (EditText) findViewById(id);
	    		  pinList.add(pinTxt);
		    	  continue;
	    	  }	    	  
	    	  break;
	      }
	      
	      pinBoxes = new EditText[pinList.size()];
	      pinList.toArray(pinBoxes);
	      
	      // Input arrives through onKeyEvent, so no caret is shown.
	      for( EditText box : pinBoxes )
	          box.setCursorVisible(false);
	      
          defaultBackground = pinBoxes[0].getBackground();
	      clearAll();
   }
	  
	  private void setText(EditText box )
      {
        box.setBackgroundDrawable(defaultBackground);
        notifyStateChanged();
      }
	  
	  @Override
      public void clearAll()
      {
		  for( EditText box : pinBoxes )
		  {
			  box.setText("");
			  box.setBackgroundResource(R.drawable.code_background);
		  }
		  
		  pinBoxes[0].requestFocus();
		  currentIndex = 0;
          notifyStateChanged();
      }
	  
	  /**
	   * Codes 0 to 9 are digits, 10 confirms and 11 deletes. A digit fills the box at currentIndex
	   * only while the state is not Full; with three boxes filled it writes box 3 and currentIndex
	   * becomes 4. Code 10 sends FullOk only when Full. Code 11 steps back, clamped at 0, and
	   * clears that box. Any other value is ignored.
	   */
	  @Override
      public void onDigit( int digit )
      {
	        if( digit >= 0 && digit < 10)
	        {
	            if( getCodeState() != CodeEntryState.Full )
	            {
	                pinBoxes[currentIndex].setText( Integer.toString(digit));
	                setText(pinBoxes[currentIndex]);
	                currentIndex += 1;
	            }
	        }
	        else if( digit == 10)
	        {
	            if( getCodeState() == CodeEntryState.Full )
	            {
	                if( eventListener != null )
	                {
	                    eventListener.onCodeStateChanged(CodeEntryState.FullOk, 0);
	                }
	            }
	        }
	        else if(digit == 11)
	        {
	            if( getCodeState() != CodeEntryState.Empty )
	            {
	                currentIndex -= 1;
	                if( currentIndex < 0)
	                    currentIndex = 0;

	                pinBoxes[currentIndex].setText("");
	                resetBox(pinBoxes[currentIndex]);
	            }
	        }
      }

	  @Override
      public void onKeyEvent(int keyCode, KeyEvent event)
      {
	      if( this.getVisibility() != View.VISIBLE )
	          return;
	      
          int digit = -1;
		  
          // Android key codes 7 to 16 are KEYCODE_0 to KEYCODE_9, so key code 12 gives digit 5; 4
          // is KEYCODE_BACK.
          if( keyCode >= 7 && keyCode <= 16)
	      {
	          // 0 - 9
              digit = keyCode - 7;
	      }
	      else if(keyCode == 4)
	      {
	          // Back key removes the last digit
              digit = 11;
	      }

          if( digit == -1 )
              return;

          onDigit( digit );
      }

	  @Override
      public int getCharSize()
      {
    	  return pinBoxes.length;
      }
       
      /**
       * Each empty or blank box contributes 0, so 4 and 7 in the first two of six boxes give
       * 470000.
       */
      @Override
      public String getCode()
      {
          String pin = "";
          for( EditText box : pinBoxes )
          {
        	  String digit = box.getText().toString().trim();
        	  if( digit.isEmpty() )
        		  digit = "0";
              
        	  pin += digit;
          }
          
          return pin;
      }
      
      @Override
      public int getCodeSize()
      {
    	  int size = 0;
          for( EditText box : pinBoxes )
              size = size + box.getText().toString().trim().length();

          return size;
      }
      
      /**
       * Full means the trimmed total equals the box count; a larger total falls through to Empty.
       */
      @Override
      public CodeEntryState getCodeState()
      {
          int codeSize = getCodeSize();
          if( codeSize == 0)
          {
              return CodeEntryState.Empty;
          }
          else if( codeSize > 0 && codeSize < pinBoxes.length)
          {
              return CodeEntryState.Partial;
          } 
          else if( codeSize == pinBoxes.length)
          {
              return CodeEntryState.Full;
          }
          else
          {
              return CodeEntryState.Empty;
          }
      }

	  @Override
      protected void onDetachedFromWindow() {
          // Undoes the registerKeyListener call made in setupBoxes, so the activity stops sending
          // keys to a detached view.
          super.onDetachedFromWindow();
          ((PageViewActivity) context).unregisterKeyListener(this);
          
      }

	  @Override
	  public void setCodeEntryEventListner( CodeEntryEventListener eventListner )
	  {
	      this.eventListener = eventListner;
	  }

      @Override
      public void setPinEntryFontSize(float size) {

          for (EditText box : pinBoxes)
              box.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
      }
}
