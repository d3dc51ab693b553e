/*
 * Builds a four-page tutorial in code. Each text, button and arrow image is added to one wide
 * RelativeLayout inside a Pager whose swipe scrolling is off, and each page is shifted right by
 * one screen width. Screen size, font and button size are set first because the prepare helpers
 * read them. Buttons marked as scrolling advance currentPage and ask the Pager to show it. The
 * others, and the back key, call exit(), which clears GameMenu.tutorialShown and closes with a
 * fade.
 */
package bravirex.canyoudrawit;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TutorualActivity extends Activity {

	/**
	 * Loaded once in onCreate and applied by every helper, so it must be set before any of them
	 * runs.
	 */
	Typeface custom_font;
	
	float screen_width;
	float screen_height;
	
	int buttonWidth;
	int buttonHeight;
	
	/**
	 * Index of the page being shown. Only scrolling buttons raise it, stepping 0, 1, 2, 3.
	 */
	int currentPage = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		
		Display display = getWindowManager().getDefaultDisplay();
        
        Point point = new Point();        

        display.getSize(point);  
        
        screen_width = point.x;
        screen_height = point.y;   
        
        Pager pager = (Pager) findViewById(R.id.tutorial_scrollview);
        // With swiping off, pages change only through the buttons below.
        pager.setEnableScrolling(false);
        
        RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.tutorial_scrollview_content);
	    // Pages sit side by side, with page n starting at x = n * screen_width.
	    contentLayout.getLayoutParams().width = (int) (screen_width * 5);
	    contentLayout.getLayoutParams().height = (int) screen_height;
	    
		custom_font = Typeface.createFromAsset(this.getAssets(), "fonts/OpenSansLight.ttf");
		
	    // For a 720 px wide screen with asp_ofs 0, buttons are 102 px high (720 / 7, truncated)
	    // and 204 px wide.
	    buttonHeight = (int) (screen_width / (7 - 2 * Variables.asp_ofs));
	    buttonWidth = buttonHeight * 2;
	    
	    // Первая страница 
	    
		int currentPageNumber = 0;	
		
	    TextView text = prepareTextView();				 
	    
	    text.setText(R.string.Tutorial_Page_1_Text_1);
		
	    text.setX(screen_width * currentPageNumber);
	    text.setY(screen_width / 4);
		    
	    contentLayout.addView(text);
	    
	    Button button = prepareButton(true);
	    
	    // Centres the button within its page: on a 720 px screen it sits (720 - 204) / 2 = 258 px
	    // from the page's left edge.
	    button.setX(screen_width * currentPageNumber + (screen_width - buttonWidth) / 2);
	    button.setY((screen_height - buttonHeight) / 2);
	   	    
	    button.setText(R.string.Tutorial_Page_1_Button_Yes);
	    
	    contentLayout.addView(button);
	    
	    button = prepareButton(false);	    
	    
	    button.setX(screen_width * currentPageNumber + (screen_width - buttonWidth) / 2);
	    // This equals (screen_height + buttonHeight) / 2 + screen_width / 20. The first button
	    // ends at (screen_height + buttonHeight) / 2, so this one starts just below it with a gap
	    // of a twentieth of the screen width (36 px at 720).
	    button.setY((screen_height + buttonHeight + screen_width / 10) / 2);
	   
	    button.setText(R.string.Tutorial_Page_1_Button_No);
	    
	    contentLayout.addView(button);
	    
	    // Вторая страница
	    
	    currentPageNumber = 1;	
		
	    text = prepareTextView();				 
	    
	    text.setText(R.string.Tutorial_Page_2_Text_1);
		
	    text.setX(screen_width * currentPageNumber);
	    text.setY(screen_width / 4);
		    
	    contentLayout.addView(text);
	    
	    button = prepareButton(true);
	    
	    button.setX(screen_width * currentPageNumber + (screen_width - buttonWidth) / 2);
	    button.setY((screen_height - buttonHeight) / 2);
	   	    
	    button.setText(R.string.Tutorial_Page_2_Button);
	    
	    contentLayout.addView(button);
	    
		ImageView image1 = prepareImageView(R.drawable.arrow_points);
			    
		image1.setX(screen_width * currentPageNumber);
		// Heights here come from the LayoutParams set in the helpers, not from measurement, so
		// they can be used in onCreate before any layout pass.
		image1.setY(screen_height - image1.getLayoutParams().height);		 		    		    		  
		    
		contentLayout.addView(image1);
		
	    text = prepareTextView();				 
	    
	    text.setText(R.string.Tutorial_Page_2_Text_2);		
		
	    text.setX(screen_width * currentPageNumber);
	    // The text box's bottom edge meets the arrow image's top edge, and bottom gravity pulls
	    // the words down onto the arrow.
	    text.setY(screen_height - text.getLayoutParams().height - image1.getLayoutParams().height);	    
		    
		text.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		
	    contentLayout.addView(text);
	    
        // Третья страница
	    
	    currentPageNumber = 2;		    	
		
		ImageView image2 = prepareImageView(R.drawable.arrow_cancel);
			    
		image2.setX(screen_width * currentPageNumber);
		image2.setY(0);		 		    		    		  
		    
		contentLayout.addView(image2);
		
	    text = prepareTextView();				 
	    
	    text.setText(R.string.Tutorial_Page_3_Text_1);		
		
	    text.setX(screen_width * currentPageNumber);
	    // On this page the arrow is at the top and the text begins just beneath it.
	    text.setY(image2.getLayoutParams().height);		    
		    
	    contentLayout.addView(text);
	    
	    button = prepareButton(true);
	    
	    button.setX(screen_width * currentPageNumber + (screen_width - buttonWidth) / 2);
	    button.setY((screen_height - buttonHeight) / 2);
	   	    
	    button.setText(R.string.Tutorial_Page_3_Button);
	    
	    contentLayout.addView(button);
	    
		ImageView image3 = prepareImageView(R.drawable.arrow_eraser);
			    
		image3.setX(screen_width * currentPageNumber);
		image3.setY(screen_height - image3.getLayoutParams().height);		 		    		    		  
		    
		contentLayout.addView(image3);
 
	    text = prepareTextView();				 
	    
	    text.setText(R.string.Tutorial_Page_3_Text_2);		
		
	    text.setX(screen_width * currentPageNumber);
	    text.setY(screen_height - text.getLayoutParams().height - image3.getLayoutParams().height);	    
		    
		text.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		
	    contentLayout.addView(text);
	    
        // Четвёртая страница
	    
	    currentPageNumber = 3;	
		
	    text = prepareTextView();				 
	    
	    text.setText(R.string.Tutorial_Page_4_Text_1);
		
	    text.setX(screen_width * currentPageNumber);
	    text.setY(screen_width / 4);
		    
	    contentLayout.addView(text);
	    
	    // The last page's button is not a scrolling one, so it ends the tutorial.
	    button = prepareButton(false);
	    
	    button.setX(screen_width * currentPageNumber + (screen_width - buttonWidth) / 2);
	    button.setY((screen_height - buttonHeight) / 2);
	   	    
	    button.setText(R.string.Tutorial_Page_4_Button);
	    
	    contentLayout.addView(button);
	    
	    text = prepareTextView();				 
	    
	    text.setText(R.string.Tutorial_Page_4_Text_2);
		
	    text.setX(screen_width * currentPageNumber);
	    text.setY((screen_height + buttonHeight + screen_width / 10) / 2);
		    
	    text.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		
	    contentLayout.addView(text);
	    
	}

	private Button prepareButton(boolean scrollingButton) {
		
	    Button button = new Button(this);
	    
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        
        button.setLayoutParams(buttonParams);

	    button.setTypeface(custom_font);
	    
		button.setTextColor(getResources().getColor(R.color.white_color));		
						
		// Text size scales with screen width against a 320 px base: a 720 px screen with asp_ofs 0
		// gives 720 / 320 * 13 = 29.25 px.
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (screen_width / 320f * (13 + 5 * Variables.asp_ofs)));
		
	    button.setPadding(0,0,0,0);
	    
	    button.setBackground(ContextCompat.getDrawable(this, R.drawable.white_button));	    
	    
	    if (scrollingButton) {
	    	
	    	button.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Acts only on release. Every other action returns false, so the button keeps
					// its normal handling of those events.
					switch (event.getAction()) {
			            case MotionEvent.ACTION_UP: {
			            	                	
			            	currentPage++;
			            	scroll();
			            
			            	return true;	            	
			            }
					}
					
					return false;	            	
					
				}				
				
			});
	    	
	    } else {
	    	
	    		button.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
			            case MotionEvent.ACTION_UP: {
			            	 
			            	exit();
			            
			            	return true;	            	
			            }
					}
					
					return false;	            	
					
				}				
				
			});
	    		
	    }  	    		   
	    
	    return button;	
	    
	}
	
	private TextView prepareTextView() {
		
	    TextView text = new TextView(this);
	    
	    text.setTypeface(custom_font);
	    
	    text.setTextColor(getResources().getColor(R.color.white_color));				
	    
	    // On a 720 px screen with asp_ofs 0 this gives 720 / 320 * 17 = 38.25 px.
	    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (screen_width / 320f * (17 + 4 * Variables.asp_ofs)));
					
	    text.setBackgroundColor(getResources().getColor(R.color.clear_color));
				
		// Every text box is one screen wide and half a screen width tall, whatever its text.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) screen_width, (int) screen_width / 2);
						
		text.setLayoutParams(params);		
		       
		// Side padding is a tenth of the width scaled by 1 - asp_ofs and never goes negative: 72
		// px at 720 with asp_ofs 0, and none once asp_ofs reaches 1.
		int pad = (int) (screen_width / 10 * Math.max(1 - Variables.asp_ofs, 0));
		
	    text.setPadding(pad, 0, pad, 0);
		
	    text.setGravity(Gravity.CENTER_HORIZONTAL);
	    
	    text.setIncludeFontPadding(false);
	     
	    return text;
	    
	}
	
	private ImageView prepareImageView(int imageID) {
		
	    ImageView imageView = new ImageView(this);			    
	    
    	// The drawable must be a bitmap, or this cast throws ClassCastException.
    	BitmapDrawable image = (BitmapDrawable) ContextCompat.getDrawable(this, imageID);
    	
    	double image_height = image.getBitmap().getHeight();
    	double image_width = image.getBitmap().getWidth();
    	
    	double image_view_width = screen_width;
    	// Fills the screen width and keeps the bitmap's aspect ratio: a 400 x 100 bitmap becomes
    	// 720 x 180 on a 720 px screen.
    	double image_view_height = image_view_width * (image_height / image_width);
    	
	   	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) image_view_width, (int) image_view_height);
	   	
	    imageView.setLayoutParams(params);
	    
	    imageView.setImageDrawable(ContextCompat.getDrawable(this, imageID));
	    
	    return imageView;
	    
	}
	
	private void scroll() {

		Pager pager = (Pager) findViewById(R.id.tutorial_scrollview);
		pager.setPage(currentPage);
		
	}
	
	@Override
	public void onBackPressed() {
		// Back skips the rest of the tutorial, just as a non-scrolling button does.
		exit();
	}

	private void exit() {
		
		GameMenu.tutorialShown = false;
		
		finish();
		
		// Called after finish() to replace the closing transition with a fade.
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		
	}
	
}
