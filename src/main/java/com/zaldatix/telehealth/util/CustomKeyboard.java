package com.zaldatix.telehealth.util;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Drives a KeyboardView on the host activity for registered EditTexts. The handler gets message
 * (what 1, arg1 1, arg2 -1) when no EditText has focus or there is no next field.
 */
public class CustomKeyboard {	
    private KeyboardView mKeyboardView;
    private Activity mHostActivity;
    private final Handler mHandler;
    
    /**
     * Set to 1 once a key arrives with no EditText focused, and never reset here. registerEditText
     * returns its current value.
     */
    int flag=0; 

    public CustomKeyboard(Activity host, int viewid, int layoutid, Handler mhandler) {
    	mHostActivity = host;
    	mHandler = mhandler;
        mKeyboardView = (KeyboardView)mHostActivity.findViewById(viewid);
        // layoutid must be an XML keyboard resource.
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
        mKeyboardView.setPreviewEnabled(false); // NOTE Do not show the preview balloons
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
        // Hide the standard keyboard initially
        mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        Log.e("TTS", "Conructor...");
        
    }
    
    
    
    /** Returns whether the CustomKeyboard is visible. */
    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }
    
    /** Make the CustomKeyboard visible, and hide the system keyboard for view v. */
    public void showCustomKeyboard( View v ) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        // Hiding the system keyboard needs the view's window token, so a null view skips that
        // step.
        if( v!=null ) ((InputMethodManager)mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    

    /** Make the CustomKeyboard invisible. */
    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }
        
    
    
    /**
     * Register <var>EditText<var> with resource id <var>resid</var> (on the hosting activity) for using this custom keyboard.
     * 
     * @param resid The resource id of the EditText that registers to the custom keyboard.
     */
    public int registerEditText(int resid) {
        // Find the EditText 'resid'
        EditText edittext= (EditText)mHostActivity.findViewById(resid);
        // Make the custom keyboard appear
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // NOTE By setting the on focus listener, we can show the custom keyboard when the edit box gets focus
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) showCustomKeyboard(v);
            }
        });
        edittext.setOnClickListener(new View.OnClickListener() {
            // NOTE By setting the on click listener, we can show the custom keyboard again, by tapping on an edit box that already had focus (but that had the keyboard hidden).
            public void onClick(View v) {
                showCustomKeyboard(v);
            }
        });
        // Disable standard keyboard hard way
        // NOTE There is also an easy way: 'edittext.setInputType(InputType.TYPE_NULL)' (but you will not have a cursor, and no 'edittext.setCursorVisible(true)' doesn't work )
        edittext.setOnTouchListener(new View.OnTouchListener() {
            // Making the type TYPE_NULL around the native handler lets the touch place the cursor
            // without opening the system keyboard. The original type is restored afterwards.
            public boolean onTouch(View v, MotionEvent event) {
            	EditText edittext = (EditText) v;
            	int inType = edittext.getInputType();       // Backup the input type
            	edittext.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
            	edittext.onTouchEvent(event);               // Call native handler
            	edittext.setInputType(inType);              // Restore input type
            	return true; // Consume touch event
            }
        });
        // Disable spell check
        edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		return flag;
    }
	

    
    /** This class listens to the keyboard and applies the pressed keys to the focused field. */    
    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener= new KeyboardView.OnKeyboardActionListener() {
      
    	public final static int CodeDelete   = -5; 	// Keyboard.KEYCODE_DELETE
        public final static int CodeCancel   = -3; 	// Keyboard.KEYCODE_CANCEL
        // Must match the code given to the "next" key in the keyboard layout.
        public final static int CodeNext     = 55005;
        
        public void onKey(int primaryCode, int[] keyCodes) {        	
            // Get the EditText view that currently has focus
            View v= mHostActivity.getWindow().getCurrentFocus();
            
            // This is an exact class comparison, so subclasses of EditText also take this branch.
            if(  v==null  ||  !( v.getClass()==EditText.class ) ) {
            	flag=1;
            	Log.e("TTS","TTTTTTTTTTTTTTTTTTTTttttttt"+v);
            	
            	 mHandler.obtainMessage(1, 1, -1).sendToTarget();
                return;
            }
            
            EditText edittext=(EditText)v;
            Editable editable = edittext.getText();
            int start = edittext.getSelectionStart();
            
            if( primaryCode==CodeCancel ) {
                hideCustomKeyboard();          // Hide the keyboard
            } else if( primaryCode==CodeDelete ) {
                // start > 0 covers both a cursor at position 0 and a missing selection (-1).
                if( editable!=null && start>0 ) {editable.delete(start-1,start);} // Delete the character before the cursor
            } else if( primaryCode==CodeNext ) {
                // Move focus to next edittext
                View focusNew= edittext.focusSearch(View.FOCUS_FORWARD);
                
                // Uses the same exact-class rule. If no next EditText is found, the same handler
                // message is sent as for a missing focus.
                if( focusNew!=null && focusNew.getClass()==EditText.class ) {
                	focusNew.requestFocus();
                	
                	Log.e("TTS","aa");
                } else {
                	Log.e("TTS","bb");
                	mHandler.obtainMessage(1, 1, -1).sendToTarget();
                }

            } else { // insert character
                // The key code is cast to a char and inserted at the selection start. Any selected
                // text is left in place.
                editable.insert(start, Character.toString((char) primaryCode));
            }
        }
        
        @Override public void onPress(int arg0) {
        }
        @Override public void onRelease(int primaryCode) {
        }
        @Override public void onText(CharSequence text) {
        }
        @Override public void swipeDown() {
        }
        @Override public void swipeLeft() {
        }
        @Override public void swipeRight() {
        }
        @Override public void swipeUp() {
        }
    };



}
