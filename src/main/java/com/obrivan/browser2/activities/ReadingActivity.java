/*
 * Shows a reader view of a web page. onCreate loads the layout, and initActivity then finds the
 * views, reads the saved theme and font sizes from the "settings" preferences, installs the button
 * listeners and applies the theme. Last, it pulls article text and title out of HTML held in a
 * static field using ArticleTextExtractor. Theme and font-size changes are written back through
 * one shared Editor, so they persist across launches. Touches on the scroll view are tracked from
 * down to up: a drag ending above its start slides the action bar away, and any other completed
 * gesture slides it back.
 */
package com.obrivan.browser2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.obrivan.browser2.R;
import com.obrivan.browser2.utilities.SharedPrefKeys;
import com.obrivan.browser2.utilities.StaticVariables;
import com.obrivan.browser2.utilities.Utils;

import de.jetwick.snacktory.ArticleTextExtractor;
import de.jetwick.snacktory.JResult;

public class ReadingActivity extends Activity implements OnTouchListener{

	private Context CONTEXT;
	private RelativeLayout actionBar;
	private ScrollView scrollView;
	private Animation slideUp, slideDown;
	private TextView mainTextView,titleTextView;

	/**
	 * Start point of the current gesture, in the scroll view's coordinates; mDown records whether
	 * a start point has been captured yet.
	 */
	private float mDownX;
	private float mDownY;
	private boolean mDown=false;
	
	private SharedPreferences settings;
	/**
	 * One Editor shared by the theme and font handlers; each change is followed by commit, so it
	 * is written immediately.
	 */
	private Editor edit;
	/**
	 * Current ReadingTheme value; toggleBrightnessTheme reads it and setBrightnessTheme updates
	 * it.
	 */
	private int theme;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readability);
		
		initActivity();
	}

	/**
	 * Order matters: views and edit must be assigned before initActionbarIcons and
	 * setBrightnessTheme use them, and setBrightnessTheme saves the loaded theme again.
	 */
	private void initActivity() {
		CONTEXT = this;
		actionBar = (RelativeLayout) findViewById(R.id.action_bar);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		
		slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
		slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
		scrollView.setOnTouchListener(this);
		
		mainTextView = (TextView) findViewById(R.id.main_text);
		titleTextView = (TextView) findViewById(R.id.article_title);
		
		settings = getSharedPreferences("settings", MODE_PRIVATE);
		edit     = settings.edit();
		// Falls back to DAY when no theme has been saved.
		theme    = settings.getInt(SharedPrefKeys.READABILITY_THEME.toString(), ReadingTheme.DAY);
		
		initAnimations();
		initActionbarIcons();
		setBrightnessTheme(theme);

		initContent();
	}

	private void initContent() {
		// The HTML comes from a shared static field, not from the intent, and is parsed
		// synchronously on the UI thread during onCreate.
		String html = StaticVariables.readabilityHTML;
		ArticleTextExtractor extractor = new ArticleTextExtractor();
		
		try {
			JResult result = extractor.extractContent(html);
			Log.d("jerky", result.getText());
			// Empty extracted text shows a fallback message instead of a blank page.
			if(result.getText().length() > 0){
				mainTextView.setText(result.getText());
			}
			else{
				mainTextView.setText("Oops! Unable to grab proper content off the website..");
			}
			if(result.getTitle().length() > 0 ){
				titleTextView.setText(result.getTitle());
			}
			else{
				// With no title, the separator bar is hidden too, so no stray line sits above the
				// body.
				RelativeLayout separator = (RelativeLayout) findViewById(R.id.separator_bar);
				separator.setVisibility(View.GONE);
				titleTextView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mainTextView.setText("Oops! Unable to grab proper content off the website..");
		}
		
	}

	private void initActionbarIcons() {
		ImageView themeBtn = (ImageView) findViewById(R.id.theme_btn);
		themeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBrightnessTheme();
			}
		});
		
		ImageView iconBack = (ImageView) findViewById(R.id.icon_back);
		iconBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Defaults are 18 sp for the body and 36 sp for the title when nothing is saved.
		float newbodyTextSIzeSp  = settings.getFloat(SharedPrefKeys.READABILITY_BODY_FONT_SIZE_IN_SP.toString(), 18);
		float newtitleTextSIzeSp = settings.getFloat(SharedPrefKeys.READABILITY_TITLE_FONT_SIZE_IN_SP.toString(), 36);
		
		mainTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, newbodyTextSIzeSp);
		titleTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, newtitleTextSIzeSp);
		
		ImageView increaseFontSize = (ImageView) findViewById(R.id.increase_font_btn);
		increaseFontSize.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				float newbodyTextSIzeSp;
				float newtitleTextSIzeSp;
				// getTextSize returns pixels, so the value is converted back to sp before stepping
				// by 3.
				float bodyTextSIzePx = mainTextView.getTextSize();
				float titleTextSIzePx = titleTextView.getTextSize();
				
				newbodyTextSIzeSp = Utils.px2Sp(ReadingActivity.this, bodyTextSIzePx) +3;
				newtitleTextSIzeSp = Utils.px2Sp(ReadingActivity.this, titleTextSIzePx) +3;
				
				// Only the body size is bounded and the title follows it. Starting at 18/36, the
				// steps reach body 48 with title 66; the next step, body 51, is rejected.
				if(newbodyTextSIzeSp <=50){
					mainTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, newbodyTextSIzeSp);
					titleTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, newtitleTextSIzeSp);
					
					edit.putFloat(SharedPrefKeys.READABILITY_TITLE_FONT_SIZE_IN_SP.toString(), newtitleTextSIzeSp);
					edit.putFloat(SharedPrefKeys.READABILITY_BODY_FONT_SIZE_IN_SP.toString(), newbodyTextSIzeSp);
					edit.commit();
				}
			}
		});
		
		ImageView decreaseFontSize = (ImageView) findViewById(R.id.decrease_font_btn);
		decreaseFontSize.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				float newbodyTextSIzeSp;
				float newtitleTextSIzeSp;
				float bodyTextSIzePx = mainTextView.getTextSize();
				float titleTextSIzePx = titleTextView.getTextSize();
				
				newbodyTextSIzeSp = Utils.px2Sp(ReadingActivity.this, bodyTextSIzePx) -3;
				newtitleTextSIzeSp = Utils.px2Sp(ReadingActivity.this, titleTextSIzePx) -3;
				
				// Lower bound of 12 sp on the body: 18 goes to 15 and then 12 (title 30), and a
				// further step to 9 is rejected.
				if(newbodyTextSIzeSp >=12){
					mainTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, newbodyTextSIzeSp);
					titleTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, newtitleTextSIzeSp);
					
					edit.putFloat(SharedPrefKeys.READABILITY_TITLE_FONT_SIZE_IN_SP.toString(), newtitleTextSIzeSp);
					edit.putFloat(SharedPrefKeys.READABILITY_BODY_FONT_SIZE_IN_SP.toString(), newbodyTextSIzeSp);
					edit.commit();
				}
			}
		});

		ImageView shareBtn = (ImageView) findViewById(R.id.share_btn);
		shareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the page URL held in a static field as plain text through a chooser.
				String url = StaticVariables.readabilityURL;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared with Jerky Incognito Browser for Android");
				sendIntent.putExtra(Intent.EXTRA_TEXT, url);           
				startActivity(Intent.createChooser(sendIntent, "Share URL"));
			}
		});
		
	}
	
	/**
	 * Any value other than DAY switches to DAY.
	 */
	private void toggleBrightnessTheme(){
		if(theme == ReadingTheme.DAY){
			setBrightnessTheme(ReadingTheme.NIGHT);
		}
		else{
			setBrightnessTheme(ReadingTheme.DAY);
		}
	}
	
	/**
	 * Integer constants, because the theme is stored with putInt.
	 */
	public static class ReadingTheme{
		public static final int DAY   = 0;
		public static final int NIGHT = 1;
	}

	private void initAnimations() {
		slideUp.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The bar is set to GONE only after slide-up finishes, so it stays visible while
				// it animates out.
				actionBar.setVisibility(View.GONE);
				
			}
		});
		
		slideDown.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The bar is made visible at the start of slide-down so the animation can be seen.
				actionBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
	}
	
	
	/**
	 * A value other than DAY or NIGHT changes no colors but is still stored in the field and
	 * preferences.
	 */
	public void setBrightnessTheme(int theme){
		ImageView iconBack = (ImageView) findViewById(R.id.icon_back);
		FrameLayout baseFrameLayout = (FrameLayout) findViewById(R.id.base_framelayout);
		RelativeLayout separator = (RelativeLayout) findViewById(R.id.separator_bar);
		
		
		if(theme == ReadingTheme.DAY){
			iconBack.setImageDrawable(getResources().getDrawable(R.drawable.icon_back_white));
			baseFrameLayout.setBackgroundColor(getResources().getColor(R.color.white));
			actionBar.setBackgroundColor(getResources().getColor(R.color.background_light_blue));
			separator.setBackgroundColor(getResources().getColor(R.color.text_black));
			mainTextView.setTextColor(getResources().getColor(R.color.text_black));
			titleTextView.setTextColor(getResources().getColor(R.color.text_black));
		}
		else if(theme == ReadingTheme.NIGHT){
			iconBack.setImageDrawable(getResources().getDrawable(R.drawable.inverse_back_icon));
			baseFrameLayout.setBackgroundColor(getResources().getColor(R.color.black));
			actionBar.setBackgroundColor(getResources().getColor(R.color.background_inverse_blue));
			separator.setBackgroundColor(getResources().getColor(R.color.text_inverse_white));
			mainTextView.setTextColor(getResources().getColor(R.color.text_inverse_white));
			titleTextView.setTextColor(getResources().getColor(R.color.text_inverse_white));
		}
		
		this.theme = theme;
		edit.putInt(SharedPrefKeys.READABILITY_THEME.toString(), theme);
		edit.commit();
	}
	
	

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onPause() {
		// Uses a fresh Editor, separate from the edit field, and sets HAS_LEFT_APP to false on
		// every pause.
		Editor edit = getSharedPreferences("settings", MODE_PRIVATE).edit();
		edit.putBoolean(SharedPrefKeys.HAS_LEFT_APP.toString(), false);
		edit.commit();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	// actionbar show hide on touch listener

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {

		float mUpX;
		float mUpY;
		
		switch(motionEvent.getAction())
	    {
	        case MotionEvent.ACTION_DOWN :
	        	mDownX = motionEvent.getX();
	    		mDownY = motionEvent.getY();
	    		mDown = true;
	        	break;
	        	
	        case MotionEvent.ACTION_MOVE:{
	        	// A gesture whose ACTION_DOWN was not delivered takes its start point from the
	        	// first move.
	        	if(!mDown){
	        		mDownX = motionEvent.getX();
	        		mDownY = motionEvent.getY();
	        		mDown = true;
	        	}
	        	break;
	        }
	        
	        case MotionEvent.ACTION_UP:{
	        	if(mDown){
	        		mDown = false;
	        		mUpX = motionEvent.getX();
	        		mUpY = motionEvent.getY();
	        		
	        		// Example: down at y=400 and up at y=250 gives -150, so the bar hides; a tap
	        		// with equal y gives 0 and shows the bar.
	        		float deltaY = mUpY - mDownY;
	        		
	        		boolean isDirectionDown = deltaY < 0; 
		        	
	        		if(isDirectionDown){
	        			hideActionBar();
	        		}
	        		else{
	        			showActionBar();
	        		}
	        	}
	        	break;
	        }

	        default :
	            break;
	    }

		// Returning false lets the scroll view still receive the events and scroll.
		return false;
	}

	private void showActionBar() {
		// Each guard stops an animation from restarting. During slide-up the bar is still VISIBLE,
		// so a show request is ignored until that animation ends.
		if(actionBar.getVisibility() == View.GONE){
			actionBar.startAnimation(slideDown);
		}
	}
	
	private void hideActionBar() {
		if(actionBar.getVisibility() == View.VISIBLE){
			actionBar.startAnimation(slideUp);
	    }
	}
}
