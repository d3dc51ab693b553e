/*
 * Shows a full-screen splash, waits two seconds on a background thread, then runs a Timer whose
 * ticks post hide() to the UI thread to darken a black overlay in alpha steps. Once the overlay is
 * opaque, the timer stops, the main menu opens without animation and the splash finishes.
 */
package bravirex.canyoudrawit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

	private ImageView blackScreen;
	private Timer blackScreenTimer;
	private Thread hiding;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    
	    // requestWindowFeature has to come before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	
	    
	    setContentView(R.layout.activity_splash);	 
	    
	    // After a short pause, fade the black overlay in step by step
	    hiding = new Thread() {
	    	
	        public void run() {
	        	
				try {	
					
					Thread.sleep(2000);	
					
					blackScreenTimer = new Timer();
					blackScreenTimer.schedule(new TimerTask() {
							
						@Override
						public void run() {
							
							// Timer ticks run on the timer's own thread, and views may only be
							// changed on the UI thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									
									hide();
									
								}
									
							});						
						};
							
					}, 0, Constants.blackScreenTimerDelay);
					
				} catch (Exception e) {
	 				
					e.printStackTrace(); 
					
			    }
	        	
	        }
	        
	    };
	    	    
	    // Assigned before the thread starts, so hide() finds the view already set.
	    blackScreen = (ImageView)findViewById(R.id.loading_blackscreen);	   
	    blackScreen.setAlpha(0.0f);	    	

	    hiding.start();
	    
	}	
	
	private void hide() {

		float alpha = blackScreen.getAlpha();
		
		// The exact comparison holds because Math.min below caps the value at exactly 1.0.
		// Starting from 0.0, about twenty steps of 0.05 reach it, and the tick after that opens
		// the menu.
		if (alpha == 1.0) {
			
			blackScreenTimer.cancel();
			blackScreenTimer.purge();
			
			Intent intent = new Intent(SplashActivity.this, MainMenu.class);	    		
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    startActivity(intent);
		    
	    	setVisible(false);	    	
		    finish();	
		    
	    	// Zero resources drop the exit transition.
	    	overridePendingTransition(0,0);
	    	
		} else {
			
	    	alpha = (float)Math.min(alpha + 0.05, 1.0);
			blackScreen.setAlpha(alpha);
			
		}
	}
		
	@Override
	protected void onStop() {
	    
		super.onStop();	
		Variables.newActivityStarted = false;
		
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Closed before the fade ends: the wait and the fade stop, so no menu opens afterwards.
		hiding.interrupt();
		if (blackScreenTimer != null) blackScreenTimer.cancel();

	}
	
}
