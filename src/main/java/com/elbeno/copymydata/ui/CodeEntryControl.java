/*
 * Six-box code entry view in which each EditText holds one character of the code. Text watchers
 * move focus to the next box once a box holds one non-blank character. Focus listeners on boxes 2
 * to 6 clear a box as it is entered. Key listeners on those boxes step back to the previous box
 * when delete is pressed in an empty box. Each change recomputes the total trimmed length across
 * all boxes and reports Empty, Partial or Full to the registered CodeEntryEventListener. getCode
 * joins the boxes in order.
 */
package com.elbeno.copymydata.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.apple.movetoios.R;
import com.elbeno.copymydata.common.AppLogger;

public class CodeEntryControl extends CodeEntryView {

	  /**
	   * The six boxes inflated from code_entry_control, in left-to-right order; focus moves
	   * forward through them as characters arrive and backward on delete.
	   */
	  private EditText pinBox1, pinBox2, pinBox3, pinBox4, pinBox5, pinBox6;
	  CodeEntryEventListener eventListener;
	  private Context context;
      /**
       * The background pinBox1 had before setupControls replaced it; setText puts it on a filled
       * box, while resetBox puts code_background on an empty one.
       */
      Drawable defaultBackground;
      /**
       * Number of boxes, and the total length at which the code counts as Full.
       */
      private final int codeLength = 6;
	  private static void logDebug(String debug){
		  AppLogger.debug("CodeEntryControl", debug);
	  }
	  
	  public CodeEntryControl(Context context) {
		 super(context);
		 ((LayoutInflater)context.getSystemService
	       (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.code_entry_control, this);
		 
		 this.context = context;
	     setupControls();
		}
	  
	  public CodeEntryControl(Context context, AttributeSet attrs) {
		 super(context, attrs);
		 ((LayoutInflater)context.getSystemService
	       (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.code_entry_control, this);

	      this.context = context;
	      setupControls();
	  }

	  /**
	   * Maps getCodeSize to a state: 0 is Empty, 1 to 5 is Partial with the count, and 6 is Full.
	   * For example, three filled boxes send Partial, 3. A total above codeLength matches no
	   * branch, so nothing is sent. Without a listener nothing is computed.
	   */
	  private void notifyStateChanged()
	  {
	      
	      if ( eventListener != null )
	      {
	          int codeSize = getCodeSize();
	          if( codeSize == 0)
	          {
	              eventListener.onCodeStateChanged( CodeEntryState.Empty, 0 );
	          }
	          else if( codeSize > 0 && codeSize < codeLength)
	          {
	              eventListener.onCodeStateChanged( CodeEntryState.Partial, codeSize );
	          } 
	          else if( codeSize == codeLength)
	          {
	              eventListener.onCodeStateChanged( CodeEntryState.Full, codeSize );
	          }
	      }
	  }
	  
	  /**
	   * Restores the empty-box background and re-reports the state; it does not clear the box's
	   * text, so callers clear it themselves.
	   */
	  private void resetBox( EditText box )
	  {
          box.setBackgroundResource(R.drawable.code_background);
          notifyStateChanged();
	  }
	  
	private void setupControls() {
	  logDebug("setupControls");  
	      // In the layout editor the boxes are never looked up, so no listeners are attached.
	      if( this.isInEditMode() )
	          return;
	      
	      pinBox1 = (EditText) findViewById(R.id.etxtPin1);
	      pinBox2 = (EditText) findViewById(R.id.etxtPin2);
	      pinBox3 = (EditText) findViewById(R.id.etxtPin3);
	      pinBox4 = (EditText) findViewById(R.id.etxtPin4);
	      pinBox5 = (EditText) findViewById(R.id.etxtPin5);
	      pinBox6 = (EditText) findViewById(R.id.etxtPin6);
	      // Captured before the loop below overwrites the backgrounds, so this is the drawable
	      // later shown on filled boxes.
	      defaultBackground = pinBox1.getBackground();
	      
	      pinBox1.setBackgroundResource(R.drawable.code_background);
	      pinBox2.setBackgroundResource(R.drawable.code_background);
	      pinBox3.setBackgroundResource(R.drawable.code_background);
	      pinBox4.setBackgroundResource(R.drawable.code_background);
	      pinBox5.setBackgroundResource(R.drawable.code_background);
	      pinBox6.setBackgroundResource(R.drawable.code_background);
	         
	      addTextWatchers();
	            
	    
	      pinBox1.requestFocus();
	  }

	  /**
	   * Only boxes 1 and 6 react to being emptied in their watchers; the other boxes rely on the
	   * focus and key handlers below, which call resetBox themselves.
	   */
	  private void addTextWatchers()
	  {
		  try  {
	      pinBox1.addTextChangedListener( new TextWatcher() {

	         @Override
	         public void onTextChanged(CharSequence s, int start, int before, int count) {

	         }

	         @Override
	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {   

	         }

	         @Override
	         public void afterTextChanged(Editable s) {

	            // One non-blank character completes box 1: focus moves to box 2, whose focus
	            // listener clears it, and then the filled background and new state are applied. An
	            // emptied box 1 gets the empty background, and other lengths are ignored.
	            if (pinBox1.getText().toString().trim().length() == 1) {
	               pinBox1.clearFocus();
	               pinBox2.requestFocus();
                   setText(pinBox1);
	            } else if (pinBox1.getText().toString().trim().length() == 0) {
                   resetBox(pinBox1);
	            }
	         }

	      });

	      pinBox2.addTextChangedListener( new TextWatcher() {

	         @Override
	         public void onTextChanged(CharSequence s, int start, int before, int count) {

	         }

	         @Override
	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {             
	         }

	         @Override
	         public void afterTextChanged(Editable s) {

	            // Emptying box 2 has no branch here; clearing happens through its focus listener
	            // or the delete handler of box 3.
	            if (pinBox2.getText().toString().trim().length() == 1) {
	               pinBox2.clearFocus();
	               pinBox3.requestFocus();
                   setText(pinBox2);
	            }
	         }
	      });

	      pinBox3.addTextChangedListener( new TextWatcher() {

	         @Override
	         public void onTextChanged(CharSequence s, int start, int before, int count) {

	         }

	         @Override
	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	         }

	         @Override
	         public void afterTextChanged(Editable s) {

	            if (pinBox3.getText().toString().trim().length() == 1) {
	               pinBox3.clearFocus();
	               pinBox4.requestFocus();
                   setText(pinBox3);
	            }
	         }
	      });

	      pinBox4.addTextChangedListener( new TextWatcher() {

	         @Override
	         public void onTextChanged(CharSequence s, int start, int before, int count) {

	         }

	         @Override
	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	         }

	         @Override
	         public void afterTextChanged(Editable s) {
	            if (pinBox4.getText().toString().trim().length() == 1) {
	               pinBox4.clearFocus();
	               pinBox5.requestFocus();
                   setText(pinBox4);
	            }
	         }
	      });

	      pinBox5.addTextChangedListener( new TextWatcher() {

	         @Override
	         public void onTextChanged(CharSequence s, int start, int before, int count) {

	         }

	         @Override
	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	         }

	         @Override
	         public void afterTextChanged(Editable s) {       
	            if (pinBox5.getText().toString().trim().length() == 1) {
	               pinBox5.clearFocus();
	               pinBox6.requestFocus();
                   setText(pinBox5);
	            }
	         }
	      });

          pinBox6.addTextChangedListener( new TextWatcher() {

	         @Override
	         public void onTextChanged(CharSequence s, int start, int before, int count) {

	         }

	         @Override
	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	         }

	         @Override
	         public void afterTextChanged(Editable s) {
                 // The last box moves no focus, so a sixth character only swaps the background and
                 // makes notifyStateChanged report Full.
                 if (pinBox6.getText().toString().trim().length() == 1) {
                     setText(pinBox6);
	            } else if (pinBox6.getText().toString().trim().length() == 0) {
                     resetBox(pinBox6);
	            }
	         }
          });
          
          // Entering a box clears what it held, so retyping overwrites from the focused box
          // onward. The clear also fires this box's watcher, which does nothing for an empty box
          // other than 1 or 6, before resetBox reports the state.
          pinBox2.setOnFocusChangeListener( new OnFocusChangeListener() {          
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( hasFocus)
				{
					pinBox2.setText("");
                    resetBox(pinBox2);
				}
			}
          });
          
          pinBox3.setOnFocusChangeListener( new OnFocusChangeListener() {          
  			@Override
  			public void onFocusChange(View v, boolean hasFocus) {
  				if( hasFocus)
  				{
  					pinBox3.setText("");
                    resetBox(pinBox3);
  				}
  			}
          });
          
          pinBox4.setOnFocusChangeListener( new OnFocusChangeListener() {          
  			@Override
  			public void onFocusChange(View v, boolean hasFocus) {
  				if( hasFocus)
  				{
  					pinBox4.setText("");
                    resetBox(pinBox4);
  				}
  			}
          });
          
          pinBox5.setOnFocusChangeListener( new OnFocusChangeListener() {          
  			@Override
  			public void onFocusChange(View v, boolean hasFocus) {
  				if( hasFocus)
  				{
  					pinBox5.setText("");
                    resetBox(pinBox5);
  				}
  			}
          });
          
          pinBox6.setOnFocusChangeListener( new OnFocusChangeListener() {          
  			@Override
  			public void onFocusChange(View v, boolean hasFocus) {
  				if( hasFocus)
  				{
  					pinBox6.setText("");
                    resetBox(pinBox6);
  				}
  			}
          });
          
          pinBox2.setOnKeyListener(new OnKeyListener()
          {
              @Override
              public boolean onKey(View v, int keyCode, KeyEvent event)
              {
                  // Only the key-down of a delete pressed in an already empty box steps back.
                  // Focus returns to box 1, which has no focus listener, so it is reset and
                  // cleared here. For example, with 1 and 2 entered and focus on box 2 after it
                  // was emptied, delete leaves only box 1's 1 cleared and the state Empty.
                  if (event.getAction() == KeyEvent.ACTION_DOWN)
                  {
                      //this is for backspace
                      if (keyCode == KeyEvent.KEYCODE_DEL)
                      {
                    	  if( pinBox2.getText().length() == 0)
                    	  {
	                          pinBox1.requestFocus();
                              resetBox(pinBox1);
	                          pinBox1.setText("");
                    	  }
                      }
                  }
                  // Returning false leaves the event unconsumed, so the box still handles the
                  // delete itself.
                  return false;
              }
          });

          pinBox3.setOnKeyListener(new OnKeyListener()
          {
              @Override
              public boolean onKey(View v, int keyCode, KeyEvent event)
              {
                  if (event.getAction() == KeyEvent.ACTION_DOWN)
                  {
                      if (keyCode == KeyEvent.KEYCODE_DEL)
                      {
                    	  if( pinBox3.getText().length() == 0)
                    	  {
	                          // Requesting focus on box 2 already fires its focus listener, which
	                          // clears it before these two calls run.
	                          pinBox2.requestFocus();
                              resetBox(pinBox2);
	                          pinBox2.setText("");
                    	  }
                      }
                  }
                  return false;
              }
          });

          pinBox4.setOnKeyListener(new OnKeyListener()
          {
              @Override
              public boolean onKey(View v, int keyCode, KeyEvent event)
              {
                  if (event.getAction() == KeyEvent.ACTION_DOWN)
                  {
                      //this is for backspace
                      if (keyCode == KeyEvent.KEYCODE_DEL)
                      {
                    	  if( pinBox4.getText().length() == 0)
                    	  {
	                          pinBox3.requestFocus();
                              resetBox(pinBox3);
	                          pinBox3.setText("");
                    	  }
                      }
                  }
                  return false;
              }
          });

          pinBox5.setOnKeyListener(new OnKeyListener()
          {
              @Override
              public boolean onKey(View v, int keyCode, KeyEvent event)
              {
                  if (event.getAction() == KeyEvent.ACTION_DOWN)
                  {
                      //this is for backspace
                      if (keyCode == KeyEvent.KEYCODE_DEL)
                      {
                    	  if( pinBox5.getText().length() == 0)
                    	  {
	                          pinBox4.requestFocus();
                              resetBox(pinBox4);
	                          pinBox4.setText("");
                    	  }
                      }
                  }
                  return false;
              }
          });

          pinBox6.setOnKeyListener(new OnKeyListener()
          {
              @Override
              public boolean onKey(View v, int keyCode, KeyEvent event)
              {
                  if (event.getAction() == KeyEvent.ACTION_DOWN)
                  {
                      //this is for backspace
                      if (keyCode == KeyEvent.KEYCODE_DEL)
                      {
                    	  if( pinBox6.getText().length() == 0)
                    	  {
	                          pinBox5.requestFocus();
                              resetBox(pinBox5);
	                          pinBox5.setText("");
                    	  }
                      }
                  }
                  return false;
              }
          });
      } catch (Exception e) {
    	 e.toString();
      }
   }
	  
	  /**
	   * Marks a filled box with the saved default background and re-reports the state.
	   */
	  private void setText(EditText box )
      {
        box.setBackgroundDrawable(defaultBackground);
        notifyStateChanged();
      }
	  
	  /**
	   * Clearing box 1 and box 6 fires their watchers, so the listener may get several updates.
	   * The final resetBox runs with all boxes empty and reports Empty. Box 1 has no focus
	   * listener, so the focus request at the end sends nothing further.
	   */
	  @Override
      public void clearAll()
      {
		  pinBox1.setText("");
		  pinBox2.setText("");
		  pinBox3.setText("");
		  pinBox4.setText("");
		  pinBox5.setText("");
		  pinBox6.setText("");
		  
		  resetBox(pinBox1);
		  resetBox(pinBox2);
		  resetBox(pinBox3);
		  resetBox(pinBox4);
		  resetBox(pinBox5);
		  resetBox(pinBox6);
 	      
		  pinBox1.requestFocus();
      }
      
      /**
       * Digits are not fed in here; this control takes input only from typing into its boxes.
       */
      @Override
      public void onDigit( int digit )
      {}


      @Override
      public void showKeyboard()
      {
    	  pinBox1.requestFocus();
    	  // Focus moves to box 1 first so the soft keyboard opens for the box where entry starts.
    	  InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
          mgr.showSoftInput(pinBox1, InputMethodManager.SHOW_FORCED);
      }

      @Override
      public void hideKeyboard()
      {
    	  InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
          mgr.hideSoftInputFromWindow(this.getWindowToken(),0);
          
      }
      
      @Override
      public int getCharSize()
      {
    	  return codeLength;
      }
       
      /**
       * Joins each box's trimmed text in order; empty boxes add nothing, so a partial entry gives
       * a shorter string, such as 123 from three filled boxes.
       */
      @Override
      public String getCode()
      {
          String code = pinBox1.getText().toString().trim();
          code += pinBox2.getText().toString().trim();
          code += pinBox3.getText().toString().trim();
          code += pinBox4.getText().toString().trim();
          code += pinBox5.getText().toString().trim();
          code += pinBox6.getText().toString().trim();
          logDebug("getCode, Code: " + code );
          return code;
      }
      
      @Override
      public int getCodeSize()
      {
          // Trimming means a box holding only whitespace counts as empty.
          int size = pinBox1.getText().toString().trim().length();
          size += pinBox2.getText().toString().trim().length();
          size += pinBox3.getText().toString().trim().length();
          size += pinBox4.getText().toString().trim().length();
          size += pinBox5.getText().toString().trim().length();
          size += pinBox6.getText().toString().trim().length();
          logDebug("getCodeSize, Size: " + size );
          
          return size;
      }
      
      /**
       * Uses the same thresholds as notifyStateChanged, but returns Empty whenever no listener is
       * set or the total is above codeLength.
       */
      @Override
      public CodeEntryState getCodeState()
      {
          if ( eventListener != null )
          {
              int codeSize = getCodeSize();
              if( codeSize == 0)
              {
                  return CodeEntryState.Empty;
              }
              else if( codeSize > 0 && codeSize < codeLength)
              {
                  return CodeEntryState.Partial;
              } 
              else if( codeSize == codeLength)
              {
                  return CodeEntryState.Full;
              }
          }
          return CodeEntryState.Empty;
      }
      
      /**
       * Returns the directly focused child only when its runtime class is exactly EditText; a
       * subclass, a container or no focus gives null.
       */
      public EditText getFocusedView()
      {
    	  View focused = getFocusedChild();
    	  if(focused != null && focused.getClass() == EditText.class)
    	  {
    		  return (EditText)focused;
    	  }
    	  return null;
      }

	  @Override
	  public void setCodeEntryEventListner( CodeEntryEventListener eventListner )
	  {
	      this.eventListener = eventListner;
	  }
}
