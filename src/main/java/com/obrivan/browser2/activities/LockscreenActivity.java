/*
 * Implements a six-digit PIN lock screen that gates entry to BrowserActivity. Ten digit images and
 * a backspace image each get a touch listener that edits the shared passwd string, redraws six
 * progress images from its length and, for digits only, compares it with the passcode stored in
 * the private "settings" preferences. On a match the HAS_LEFT_APP preference is set to false and
 * BrowserActivity starts in a new, cleared task. A wrong six-character entry shows a toast, and
 * further digits are ignored until backspace shortens it. Analytics tracking is started and
 * stopped with the activity's visible lifetime.
 */
package com.obrivan.browser2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.obrivan.browser2.R;
import com.obrivan.browser2.utilities.SharedPrefKeys;
import com.obrivan.browser2.utilities.Utils;

public class LockscreenActivity extends Activity {

	/**
	 * Digits entered so far, shared by every touch listener. It starts empty and appendPinChar
	 * keeps its length between 0 and 6, which is the range updatePinCodeUpdate handles.
	 */
	String passwd = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {           
        super.onCreate(savedInstanceState);
        // The layout must be set before initActivity, because initActivity and updatePinCodeUpdate
        // look up their views by id in it.
        setContentView(R.layout.lockscreen);
        initActivity();        
	}
	
	
	/**
	 * Fills the first N progress images and clears the rest, where N is the current passwd length.
	 * For example, with passwd "482" the length is 3, so pins 1 to 3 show filled and 4 to 6 show
	 * unfilled. A length outside 0 to 6 would match no branch and leave the images as they were.
	 * The views are looked up again on every call.
	 */
	private void updatePinCodeUpdate(){
		
		ImageView pin1 = (ImageView) findViewById(R.id.lockscreen_pin_progress_1);
		ImageView pin2 = (ImageView) findViewById(R.id.lockscreen_pin_progress_2);
		ImageView pin3 = (ImageView) findViewById(R.id.lockscreen_pin_progress_3);
		ImageView pin4 = (ImageView) findViewById(R.id.lockscreen_pin_progress_4);
		ImageView pin5 = (ImageView) findViewById(R.id.lockscreen_pin_progress_5);
		ImageView pin6 = (ImageView) findViewById(R.id.lockscreen_pin_progress_6);
		
		int charCount = passwd.length();
		
		if(charCount == 0){
			pin1.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin2.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin3.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin4.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin5.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin6.setImageResource(R.drawable.lockscreen_block_unfilled);
		} else if(charCount == 1){
			pin1.setImageResource(R.drawable.lockscreen_block_filled);
			pin2.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin3.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin4.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin5.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin6.setImageResource(R.drawable.lockscreen_block_unfilled);
		} else if(charCount == 2){
			pin1.setImageResource(R.drawable.lockscreen_block_filled);
			pin2.setImageResource(R.drawable.lockscreen_block_filled);
			pin3.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin4.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin5.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin6.setImageResource(R.drawable.lockscreen_block_unfilled);
		} else if(charCount == 3){
			pin1.setImageResource(R.drawable.lockscreen_block_filled);
			pin2.setImageResource(R.drawable.lockscreen_block_filled);
			pin3.setImageResource(R.drawable.lockscreen_block_filled);
			pin4.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin5.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin6.setImageResource(R.drawable.lockscreen_block_unfilled);
		} else if(charCount == 4){
			pin1.setImageResource(R.drawable.lockscreen_block_filled);
			pin2.setImageResource(R.drawable.lockscreen_block_filled);
			pin3.setImageResource(R.drawable.lockscreen_block_filled);
			pin4.setImageResource(R.drawable.lockscreen_block_filled);
			pin5.setImageResource(R.drawable.lockscreen_block_unfilled);
			pin6.setImageResource(R.drawable.lockscreen_block_unfilled);
		} else if(charCount == 5){
			pin1.setImageResource(R.drawable.lockscreen_block_filled);
			pin2.setImageResource(R.drawable.lockscreen_block_filled);
			pin3.setImageResource(R.drawable.lockscreen_block_filled);
			pin4.setImageResource(R.drawable.lockscreen_block_filled);
			pin5.setImageResource(R.drawable.lockscreen_block_filled);
			pin6.setImageResource(R.drawable.lockscreen_block_unfilled);
		} else if(charCount == 6){
			pin1.setImageResource(R.drawable.lockscreen_block_filled);
			pin2.setImageResource(R.drawable.lockscreen_block_filled);
			pin3.setImageResource(R.drawable.lockscreen_block_filled);
			pin4.setImageResource(R.drawable.lockscreen_block_filled);
			pin5.setImageResource(R.drawable.lockscreen_block_filled);
			pin6.setImageResource(R.drawable.lockscreen_block_filled);
		}
	}
	
	/**
	 * Appends only while fewer than six characters are held. With "123456" already entered, a
	 * seventh press is dropped and passwd stays "123456".
	 */
	private void appendPinChar(String pinChar){
		if(passwd.length() < 6){
			passwd = passwd + pinChar;
		}
	}
	
	/**
	 * Removes the last character, for example "12" becomes "1". On an empty entry it does nothing,
	 * so substring never gets a negative end index.
	 */
	private void backspacePinChar(){
		if(passwd.length() > 0){
			passwd = passwd.substring(0,passwd.length() - 1); 
		}
	}
	
	/**
	 * Runs after every digit press, not only at full length. A stored passcode shorter than six
	 * digits therefore unlocks as soon as the entry equals it.
	 */
	private void checkLockscreen(){
		
		SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);		
		// The seven-digit default can never match a six-digit entry
		String passcode = preferences.getString(SharedPrefKeys.PASSCODE.toString(), "9999999"); 
		
		if(passwd.equals(passcode)){
			
	        // commit writes synchronously, so the stored flag is already false before the browser
	        // activity is launched below.
	        Editor editor = preferences.edit();
	        editor.putBoolean(SharedPrefKeys.HAS_LEFT_APP.toString(), false);
	        editor.commit();			
			
			Intent browserActIntent = new Intent(this, BrowserActivity.class);
			// NEW_TASK together with CLEAR_TASK replaces the whole existing task. This lock screen
			// is removed from the back stack, so Back from the browser does not return here.
			browserActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(browserActIntent);			
		} else {
			// The error toast appears only at full length, so shorter wrong entries count as still
			// being typed. The entry is not cleared, so the user must backspace before typing
			// again.
			if(passwd.length() == 6){
				Utils.showToast(this, "Incorrect passcode..", Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Wires each button so that ACTION_DOWN shows the pressed image and applies the key, and
	 * ACTION_UP restores the normal image. The views are final so the anonymous listeners can
	 * capture them.
	 */
	private void initActivity(){
		
		final ImageView btn1 = (ImageView) findViewById(R.id.lockscreen_set_passwd_btn_1);
		final ImageView btn2 = (ImageView) findViewById(R.id.lockscreen_set_passwd_btn_2);
		final ImageView btn3 = (ImageView) findViewById(R.id.lockscreen_set_passwd_btn_3);
		final ImageView btn4 = (ImageView) findViewById(R.id.lockscreen_set_passwd_btn_4);
		final ImageView btn5 = (ImageView) findViewById(R.id.lockscreen_set_passwd_btn_5);
		final ImageView btn6 = (ImageView) findViewById(R.id.lockscreen_set_passwd_btn_6);
		final ImageView btn7 = (ImageView) findViewById(R.id.lockscreen_set_passwd_btn_7);
		final ImageView btn8 = (ImageView) findViewById(R.id.lockscreen_set_passwd_btn_8);
		final ImageView btn9 = (ImageView) findViewById(R.id.lockscreen_set_passwd_btn_9);
		final ImageView btn0 = (ImageView) findViewById(R.id.lockscreen_set_passwd_btn_0);
		final ImageView backBtn = (ImageView) findViewById(R.id.lockscreen_set_passwd_btn_back);
		
		// The order within ACTION_DOWN matters: the digit is appended, the progress images are
		// redrawn, and then the passcode is checked. This way the sixth filled block is shown
		// before a mismatch toast or the jump to the browser.
		btn1.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn1.setImageResource(R.drawable.lockscreen_btn_active_1);
					appendPinChar("1");
					updatePinCodeUpdate();
					checkLockscreen();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					btn1.setImageResource(R.drawable.lockscreen_btn_1);
				}				
				// Returning true consumes ACTION_DOWN, so Android keeps delivering the rest of the
				// gesture, including ACTION_UP, which restores the normal image. Every listener
				// here follows the same pattern.
				return true;
			}
		});
		
		// Same press handling as the 1 key, with the digit and images changed. The remaining digit
		// listeners repeat it too.
		btn2.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn2.setImageResource(R.drawable.lockscreen_btn_active_2);
					appendPinChar("2");
					updatePinCodeUpdate();
					checkLockscreen();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					btn2.setImageResource(R.drawable.lockscreen_btn_2);
				}				
				return true;
			}
		});
		
		btn3.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn3.setImageResource(R.drawable.lockscreen_btn_active_3);
					appendPinChar("3");
					updatePinCodeUpdate();
					checkLockscreen();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					btn3.setImageResource(R.drawable.lockscreen_btn_3);
				}				
				return true;				
			}
		});
		
		btn4.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn4.setImageResource(R.drawable.lockscreen_btn_active_4);
					appendPinChar("4");
					updatePinCodeUpdate();
					checkLockscreen();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					btn4.setImageResource(R.drawable.lockscreen_btn_4);
				}				
				return true;					
			}
		});
		
		btn5.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn5.setImageResource(R.drawable.lockscreen_btn_active_5);
					appendPinChar("5");
					updatePinCodeUpdate();
					checkLockscreen();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					btn5.setImageResource(R.drawable.lockscreen_btn_5);
				}				
				return true;						
			}
		});
		
		btn6.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn6.setImageResource(R.drawable.lockscreen_btn_active_6);
					appendPinChar("6");
					updatePinCodeUpdate();
					checkLockscreen();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					btn6.setImageResource(R.drawable.lockscreen_btn_6);
				}				
				return true;					
			}
		});
		
		btn7.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn7.setImageResource(R.drawable.lockscreen_btn_active_7);
					appendPinChar("7");
					updatePinCodeUpdate();
					checkLockscreen();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					btn7.setImageResource(R.drawable.lockscreen_btn_7);
				}				
				return true;				
			}
		});
		
		btn8.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn8.setImageResource(R.drawable.lockscreen_btn_active_8);
					appendPinChar("8");
					updatePinCodeUpdate();
					checkLockscreen();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					btn8.setImageResource(R.drawable.lockscreen_btn_8);
				}				
				return true;			
			}
		});
		
		btn9.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn9.setImageResource(R.drawable.lockscreen_btn_active_9);
					appendPinChar("9");
					updatePinCodeUpdate();
					checkLockscreen();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					btn9.setImageResource(R.drawable.lockscreen_btn_9);
				}				
				return true;				
			}
		});		

		btn0.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					btn0.setImageResource(R.drawable.lockscreen_btn_active_0);
					appendPinChar("0");
					updatePinCodeUpdate();
					checkLockscreen();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					btn0.setImageResource(R.drawable.lockscreen_btn_0);
				}				
				return true;				
			}
		});
		
		// Backspace only shortens the entry and redraws the progress images. The passcode is
		// compared only after digit presses, so deleting down to a matching prefix does not
		// unlock.
		backBtn.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					backBtn.setImageResource(R.drawable.lockscreen_backspace_active);
					backspacePinChar();
					updatePinCodeUpdate();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					backBtn.setImageResource(R.drawable.lockscreen_backspace);
				}				
				return true;
			}
		});
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Pairs with activityStart in onStart so analytics records when this screen stops being
	 * visible.
	 */
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * Starts analytics tracking for this screen each time it becomes visible, including when
	 * returning from the background.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}	
}
