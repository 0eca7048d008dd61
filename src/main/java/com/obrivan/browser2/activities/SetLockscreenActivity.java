/*
 * Collects a six-digit passcode from an on-screen keypad and saves it before opening the browser.
 * Each digit key appends to the passwd field on touch-down, and the back key removes the last
 * digit; both then call updatePinCodeUpdate to redraw six progress blocks. The done button checks
 * the length: with fewer than six digits it shows a dialog, and with six it writes the passcode to
 * the private "settings" preferences and starts BrowserActivity in a fresh task. passwd is the
 * only state, shared by every listener and helper. onPause, onStart and onStop handle a preference
 * flag and analytics tracking.
 */
package com.obrivan.browser2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.obrivan.browser2.R;
import com.obrivan.browser2.utilities.SharedPrefKeys;

public class SetLockscreenActivity extends Activity {

	/**
	 * Digits entered so far, in key-press order. It starts empty, and appendPinChar and
	 * backspacePinChar keep its length between 0 and 6.
	 */
	String passwd = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_lockscreen);

		// Must run after setContentView, because initActivity finds the keypad views by id and
		// they only exist once the layout is inflated.
		initActivity();
	}

	/**
	 * Redraws the six progress blocks so the first N are filled and the rest empty, where N is
	 * passwd.length(). For example, "472" fills blocks 1 to 3 and empties 4 to 6. A length outside
	 * 0 to 6 matches no branch and leaves the blocks unchanged; the append cap keeps the length in
	 * range.
	 */
	private void updatePinCodeUpdate() {
		ImageView pin1 = (ImageView) findViewById(R.id.pin_progress_1);
		ImageView pin2 = (ImageView) findViewById(R.id.pin_progress_2);
		ImageView pin3 = (ImageView) findViewById(R.id.pin_progress_3);
		ImageView pin4 = (ImageView) findViewById(R.id.pin_progress_4);
		ImageView pin5 = (ImageView) findViewById(R.id.pin_progress_5);
		ImageView pin6 = (ImageView) findViewById(R.id.pin_progress_6);

		int charCount = passwd.length();
		if (charCount == 0) {
			pin1.setImageResource(R.drawable.set_password_empty_block);
			pin2.setImageResource(R.drawable.set_password_empty_block);
			pin3.setImageResource(R.drawable.set_password_empty_block);
			pin4.setImageResource(R.drawable.set_password_empty_block);
			pin5.setImageResource(R.drawable.set_password_empty_block);
			pin6.setImageResource(R.drawable.set_password_empty_block);
		} else if (charCount == 1) {
			pin1.setImageResource(R.drawable.set_password_filled_block);
			pin2.setImageResource(R.drawable.set_password_empty_block);
			pin3.setImageResource(R.drawable.set_password_empty_block);
			pin4.setImageResource(R.drawable.set_password_empty_block);
			pin5.setImageResource(R.drawable.set_password_empty_block);
			pin6.setImageResource(R.drawable.set_password_empty_block);
		} else if (charCount == 2) {
			pin1.setImageResource(R.drawable.set_password_filled_block);
			pin2.setImageResource(R.drawable.set_password_filled_block);
			pin3.setImageResource(R.drawable.set_password_empty_block);
			pin4.setImageResource(R.drawable.set_password_empty_block);
			pin5.setImageResource(R.drawable.set_password_empty_block);
			pin6.setImageResource(R.drawable.set_password_empty_block);
		} else if (charCount == 3) {
			pin1.setImageResource(R.drawable.set_password_filled_block);
			pin2.setImageResource(R.drawable.set_password_filled_block);
			pin3.setImageResource(R.drawable.set_password_filled_block);
			pin4.setImageResource(R.drawable.set_password_empty_block);
			pin5.setImageResource(R.drawable.set_password_empty_block);
			pin6.setImageResource(R.drawable.set_password_empty_block);
		} else if (charCount == 4) {
			pin1.setImageResource(R.drawable.set_password_filled_block);
			pin2.setImageResource(R.drawable.set_password_filled_block);
			pin3.setImageResource(R.drawable.set_password_filled_block);
			pin4.setImageResource(R.drawable.set_password_filled_block);
			pin5.setImageResource(R.drawable.set_password_empty_block);
			pin6.setImageResource(R.drawable.set_password_empty_block);
		} else if (charCount == 5) {
			pin1.setImageResource(R.drawable.set_password_filled_block);
			pin2.setImageResource(R.drawable.set_password_filled_block);
			pin3.setImageResource(R.drawable.set_password_filled_block);
			pin4.setImageResource(R.drawable.set_password_filled_block);
			pin5.setImageResource(R.drawable.set_password_filled_block);
			pin6.setImageResource(R.drawable.set_password_empty_block);
		} else if (charCount == 6) {
			pin1.setImageResource(R.drawable.set_password_filled_block);
			pin2.setImageResource(R.drawable.set_password_filled_block);
			pin3.setImageResource(R.drawable.set_password_filled_block);
			pin4.setImageResource(R.drawable.set_password_filled_block);
			pin5.setImageResource(R.drawable.set_password_filled_block);
			pin6.setImageResource(R.drawable.set_password_filled_block);
		}
	}

	/**
	 * Ignores input once six characters are held. A seventh press on "123456" leaves it unchanged,
	 * though the caller still redraws.
	 */
	private void appendPinChar(String pinChar) {
		if (this.passwd.length() < 6) {
			this.passwd += pinChar;
		}
	}

	/**
	 * Drops the last character. The length check makes a press on an empty passcode a no-op
	 * instead of calling substring(0, -1), which would throw.
	 */
	private void backspacePinChar() {
		if (this.passwd.length() > 0) {
			this.passwd = this.passwd.substring(0, this.passwd.length() - 1);
		}
	}

	/**
	 * Wires the done button with a click listener and the ten digit keys plus the back key with
	 * touch listeners. Every listener reads or changes the shared passwd field.
	 */
	private void initActivity() {
		ImageView doneSettingPasscodeBtn = (ImageView) findViewById(R.id.done_setting_passcode_btn);
		doneSettingPasscodeBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Only an exact length of six passes, since appendPinChar never allows more.
				// passwd is left as it is, so the user can keep typing after closing the dialog.
				if (SetLockscreenActivity.this.passwd.length() < 6) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							SetLockscreenActivity.this);
					alertDialogBuilder.setTitle("Set a Passcode");
					alertDialogBuilder
							.setMessage("Please key in a 6 digit passcode");
					alertDialogBuilder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Closing the dialog is the only effect; entry continues on
									// the same screen.
									dialog.cancel();
								}
							});
					alertDialogBuilder.show();
				} else {
					// The passcode is stored as a plain string under SharedPrefKeys.PASSCODE in
					// the private "settings" file. Any code that reads it back must use the same
					// file name and key.
					SharedPreferences settings = getSharedPreferences(
							"settings", Context.MODE_PRIVATE);
					Editor edit = settings.edit();

					edit.putString(SharedPrefKeys.PASSCODE.toString(),
							SetLockscreenActivity.this.passwd);
					// commit writes synchronously, so the value is persisted before
					// BrowserActivity is started below.
					edit.commit();

					Intent openBrowserIntent = new Intent(
							SetLockscreenActivity.this, BrowserActivity.class);
					// CLEAR_TASK together with NEW_TASK replaces the current task with the
					// browser, so Back does not return to this passcode screen. CLEAR_TASK has no
					// effect without NEW_TASK.
					openBrowserIntent
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					SetLockscreenActivity.this.startActivity(openBrowserIntent);
				}
			}
		});
		final ImageView btn1 = (ImageView) findViewById(R.id.set_passwd_btn_1);
		final ImageView btn2 = (ImageView) findViewById(R.id.set_passwd_btn_2);
		final ImageView btn3 = (ImageView) findViewById(R.id.set_passwd_btn_3);
		final ImageView btn4 = (ImageView) findViewById(R.id.set_passwd_btn_4);
		final ImageView btn5 = (ImageView) findViewById(R.id.set_passwd_btn_5);
		final ImageView btn6 = (ImageView) findViewById(R.id.set_passwd_btn_6);
		final ImageView btn7 = (ImageView) findViewById(R.id.set_passwd_btn_7);
		final ImageView btn8 = (ImageView) findViewById(R.id.set_passwd_btn_8);
		final ImageView btn9 = (ImageView) findViewById(R.id.set_passwd_btn_9);
		final ImageView btn0 = (ImageView) findViewById(R.id.set_passwd_btn_0);
		final ImageView backBtn = (ImageView) findViewById(R.id.set_passwd_btn_back);

		// Each digit key follows the same pattern. ACTION_DOWN shows the pressed image, appends
		// the digit and redraws the blocks, so a digit counts once per touch. ACTION_UP restores
		// the normal image. Returning true consumes the gesture, so this view keeps receiving its
		// later events, including ACTION_UP. Without that, the key could stay in its pressed
		// image.
		btn1.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn1.setImageResource(R.drawable.set_password_active_1);
					SetLockscreenActivity.this.appendPinChar("1");
					SetLockscreenActivity.this.updatePinCodeUpdate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn1.setImageResource(R.drawable.set_password_1);
				}
				return true;
			}
		});

		// Same press and release handling as key 1, appending "2".
		btn2.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn2.setImageResource(R.drawable.set_password_active_2);
					SetLockscreenActivity.this.appendPinChar("2");
					SetLockscreenActivity.this.updatePinCodeUpdate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn2.setImageResource(R.drawable.set_password_2);
				}
				return true;
			}
		});

		btn3.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn3.setImageResource(R.drawable.set_password_active_3);
					SetLockscreenActivity.this.appendPinChar("3");
					SetLockscreenActivity.this.updatePinCodeUpdate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn3.setImageResource(R.drawable.set_password_3);
				}
				return true;
			}
		});

		btn4.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn4.setImageResource(R.drawable.set_password_active_4);
					SetLockscreenActivity.this.appendPinChar("4");
					SetLockscreenActivity.this.updatePinCodeUpdate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn4.setImageResource(R.drawable.set_password_4);
				}
				return true;
			}
		});

		// Same pattern as the keys above, appending "5".
		btn5.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn5.setImageResource(R.drawable.set_password_active_5);
					SetLockscreenActivity.this.appendPinChar("5");
					SetLockscreenActivity.this.updatePinCodeUpdate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn5.setImageResource(R.drawable.set_password_5);
				}
				return true;
			}
		});
		btn6.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn6.setImageResource(R.drawable.set_password_active_6);
					SetLockscreenActivity.this.appendPinChar("6");
					SetLockscreenActivity.this.updatePinCodeUpdate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn6.setImageResource(R.drawable.set_password_6);
				}
				return true;
			}
		});

		btn7.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn7.setImageResource(R.drawable.set_password_active_7);
					SetLockscreenActivity.this.appendPinChar("7");
					SetLockscreenActivity.this.updatePinCodeUpdate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn7.setImageResource(R.drawable.set_password_7);
				}
				return true;
			}
		});

		btn8.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn8.setImageResource(R.drawable.set_password_active_8);
					SetLockscreenActivity.this.appendPinChar("8");
					SetLockscreenActivity.this.updatePinCodeUpdate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn8.setImageResource(R.drawable.set_password_8);
				}
				return true;
			}
		});

		btn9.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn9.setImageResource(R.drawable.set_password_active_9);
					SetLockscreenActivity.this.appendPinChar("9");
					SetLockscreenActivity.this.updatePinCodeUpdate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn9.setImageResource(R.drawable.set_password_9);
				}
				return true;
			}
		});

		// Zero is appended as the character "0" like the other digits, so leading zeros are kept.
		// For example, "012345" is a full six-character passcode.
		btn0.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn0.setImageResource(R.drawable.set_password_active_0);
					SetLockscreenActivity.this.appendPinChar("0");
					SetLockscreenActivity.this.updatePinCodeUpdate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn0.setImageResource(R.drawable.set_password_0);
				}
				return true;
			}
		});

		// Mirrors the digit keys, but touch-down removes one character before redrawing. Repeated
		// presses on an empty passcode leave all six blocks empty.
		backBtn.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					backBtn.setImageResource(R.drawable.set_password_active_back);
					SetLockscreenActivity.this.backspacePinChar();
					SetLockscreenActivity.this.updatePinCodeUpdate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					backBtn.setImageResource(R.drawable.set_password_back);
				}
				return true;
			}
		});
	}

	/**
	 * Runs whenever this screen leaves the foreground, including right after the done button
	 * starts BrowserActivity. The flag is committed before super.onPause.
	 */
	public void onPause() {
		SharedPreferences settings = getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		Editor edit = settings.edit();
		edit.putBoolean(SharedPrefKeys.HAS_LEFT_APP.toString(), false);
		edit.commit();

		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with activityStart in onStart, so analytics sees this activity's visible period
		// begin and end.
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Called after super.onStart, matching the onStop call that follows super.onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
}
