/*
 * Builds and animates the end-of-level screen. onCreate places three stars, a completion banner, a
 * score label, three game buttons and four share buttons, sizing each from the display width, its
 * bitmap's aspect ratio and Variables.asp_ofs. A 20 ms timer runs update on the UI thread, which
 * advances every ShakingButton and lights stars as the static stars_shown counter rises, while
 * startStars raises that counter from a background thread. A game button starts a second timer
 * that fades a black overlay to opaque, then opens the next activity and finishes this one; share
 * buttons send intents or open score screens.
 */
package bravirex.canyoudrawit;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class LevelFinishedMenu extends GameServicesActivity {
	ImageView blackScreen;
	Timer update_timer, blackScreenTimer;
		
	/**
	 * Static so the thread in startStars can write it while update reads it on the UI thread;
	 * onCreate resets it to 0 for each new screen.
	 */
	static int stars_shown;
		
	ShakingButton[] stars;
	ShakingButton levelComplete, yourScore, gameButtons[], shareButtons[];
	
	/**
	 * Count of stars already switched to the lit image; update compares it with stars_shown so
	 * each star is lit and sounds once.
	 */
	private int prev_stars_shown = 0;
	
	/**
	 * Lets only the first game-button press start a fade; it is set back to false only when the
	 * purchase screen opens instead.
	 */
	private boolean gameButtonWasPressed = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stars_shown = 0;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_level_finished);
		ImageView background = (ImageView)findViewById(R.id.level_finished_menu_background_image);
		// Indexed by currentDifficulty, so that value must be 0, 1 or 2.
		int [] drawables = {R.mipmap.gradient_green, R.mipmap.gradient_orange, R.mipmap.gradient_red};
		int currentDifficulty = Variables.currentDifficulty;
		background.setImageDrawable(ContextCompat.getDrawable(this, drawables[currentDifficulty]));
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		blackScreen = (ImageView)findViewById(R.id.level_finished_blackscreen);
		
		double widthDouble = size.x;
		double heightDouble = size.y;
		final FrameLayout layout = (FrameLayout)findViewById(R.id.level_finished_menu_content);
		BitmapDrawable star_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.star_on);
		double starHeightDouble = star_image.getBitmap().getHeight(), starWidthDouble = star_image.getBitmap().getWidth();
		// With width 1080 and asp_ofs 0, each star is 1080 / 3.5 ≈ 308.6 px wide, the edge offset
		// is 1080 / 28 ≈ 38.6 and the gap is (1080 − 925.7 − 77.1) / 2 ≈ 38.6, so the three stars
		// span the full width.
		double starImageWidth = widthDouble / (3.5 - 0.5 * Variables.asp_ofs);
		double starImageHeight = starHeightDouble / starWidthDouble * starImageWidth;
		double starImageOffsetX = widthDouble / (28 + 28 * Variables.asp_ofs);
		double starImageOffsetY = widthDouble / 28;
		double starImageGapX = (widthDouble - 3 * starImageWidth - 2 * starImageOffsetX) / 2;
		double starCurX = starImageOffsetX;
		stars = new ShakingButton[3];
		
		for (int i = 0; i < 3; i++) {
			// the middle star sits higher than the outer ones
			double z = 5;
			if (i % 2 == 1)
				z = 2;
			// With the numbers above and asp_ofs 0, outer stars get y ≈ 38.6 × 5 / 2 ≈ 96.4 and
			// the middle star y ≈ 38.6.
			double current_star_y = starImageOffsetY * z / (2 - Variables.asp_ofs);
			stars[i] = new ShakingButton(this, (int)starImageWidth, (int)starImageHeight, (float)starCurX, (float)current_star_y, 0.0);
			starCurX += starImageWidth + starImageGapX;
			stars[i].setBackground(R.drawable.star_off, this);
			stars[i].setShadow(R.drawable.star_shadow, this);
			stars[i].setMotion(0, new Motion(0.0, 2.0, 0.3));
			layout.addView(stars[i].shadow);
			layout.addView(stars[i].button);
			stars[i].update();
		}
		
		BitmapDrawable complete_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.level_complete);
		double completeHeightDouble = complete_image.getBitmap().getHeight();
		double completeWidthDouble = complete_image.getBitmap().getWidth();
		double completeImageWidth = widthDouble * (0.90 + 0.07 * Variables.asp_ofs);
		double completeImageHeight = completeHeightDouble / completeWidthDouble * completeImageWidth;
		double completeImageX = (widthDouble - completeImageWidth) / 2;
		// Puts the banner's bottom half a banner height above the screen's vertical centre, while
		// the score label's top sits exactly at the centre.
		double completeImageY = heightDouble / 2 - 1.5 * completeImageHeight;
		levelComplete = new ShakingButton(this, (int)completeImageWidth, (int)completeImageHeight,
				(int)completeImageX, (int)completeImageY, 0.4);
		levelComplete.setBackground(R.drawable.level_complete, this);
		levelComplete.setShadow(R.drawable.level_complete_shadow, this);
		levelComplete.setMotion(0, new Motion(0.0, 1.0 + 2.0 / 7.0, 0.24));
		layout.addView(levelComplete.shadow);
		layout.addView(levelComplete.button);
		levelComplete.update();
		
		BitmapDrawable score_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.your_score);
		double scoreHeightDouble = score_image.getBitmap().getHeight();
		double scoreWidthDouble = score_image.getBitmap().getWidth();
		double scoreImageWidth = widthDouble * (0.7 + 0.1 * Variables.asp_ofs);
		double scoreImageHeight = scoreHeightDouble / scoreWidthDouble * scoreImageWidth;
		double scoreImageX = (widthDouble - scoreImageWidth) / 2;
		double scoreImageY = heightDouble / 2;
		yourScore = new ShakingButton(this, (int)scoreImageWidth, (int)scoreImageHeight,
				(int) scoreImageX, (int)scoreImageY, 0.4);
		yourScore.setBackground(R.drawable.your_score, this);
		yourScore.setShadow(R.drawable.your_score_shadow, this);
		
		Typeface custom_font = Typeface.createFromAsset( getAssets(), "fonts/04B_19__.TTF");
		yourScore.button.setTypeface(custom_font);
		yourScore.button.setTextColor(getResources().getColor(R.color.white_color));
		// Text is 80% of the label height, and the left padding of width minus 1.5 heights leaves
		// the score digits in the rightmost 1.5 label heights.
		yourScore.button.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(scoreImageHeight * 0.8));
		yourScore.button.setPadding((int)(scoreImageWidth - 1.5 * scoreImageHeight), 0, 0, 0);
		yourScore.button.setText(Integer.toString(Variables.finishResult));
		layout.addView(yourScore.shadow);
		layout.addView(yourScore.button);
		yourScore.update();
		
		int[] reference = {R.drawable.finish_restart, R.drawable.finish_quit, R.drawable.finish_skip};
		int[] reference_shadow = {R.drawable.finish_restart_shadow, R.drawable.finish_quit_shadow, R.drawable.finish_skip_shadow};
		gameButtons = new ShakingButton[3];
		// Three buttons share the width with four equal gaps, two at the edges. For width 1080 and
		// asp_ofs 0, each button is 216 wide, the gap is (1080 − 648) / 4 = 108, and the buttons
		// start at x = 108, 432 and 756.
		double gameButtonSpace = widthDouble / (5 - 1 * Variables.asp_ofs),
			   gameButtonGap = (widthDouble - 3 * gameButtonSpace) / 4;
		double finalHeight = heightDouble;
		double gameButtonTop = scoreImageY + scoreImageHeight;
		// Same formula as the share row's y, so the game buttons are placed in the band between
		// the score label and the share row.
		double sharingBtnsY = finalHeight - 1.5 * (widthDouble / (8 - 1.6 * Variables.asp_ofs));
		double factor = 0.5f;
		for (int i = 0; i < 3; i++) {
			BitmapDrawable game_button_image = (BitmapDrawable) ContextCompat.getDrawable(this, reference[i]);
			double gameButtonHeightDouble = game_button_image.getBitmap().getHeight();
			double gameButtonWidthDouble = game_button_image.getBitmap().getWidth();
			double gameButtonImageWidth = gameButtonSpace;
			double gameButtonImageHeight = gameButtonHeightDouble / gameButtonWidthDouble * gameButtonImageWidth;
			double gameButtonImageX = (i + 1) * gameButtonGap + i * gameButtonSpace;
			// Treats each button as a square of its width placed halfway down the free band
			// (factor 0.5), then centres the image's own height inside that square.
			double gameButtonImageY = gameButtonTop + (sharingBtnsY - gameButtonTop - gameButtonImageWidth) * factor + (gameButtonImageWidth - gameButtonImageHeight) / 2;
			gameButtons[i] = new ShakingButton(this, (int)gameButtonImageWidth, (int)gameButtonImageHeight, (float)gameButtonImageX, (float)gameButtonImageY, 0.6);
			gameButtons[i].setBackground(reference[i], this);
			gameButtons[i].setShadow(reference_shadow[i], this);
			if (i == 2) {
				gameButtons[i].setMotion(0, new Motion(0.0, 3.0, 2.0));
			}
			final int num = i;
			// Index 0 replays the game screen, index 2 moves to the next level, and any other
			// index returns to the level list.
			gameButtons[i].isPressable(true, new Callable<Void>() {
				public Void call() throws Exception {
					gameButtonPressed(num);
					return null;
				}
			});
			layout.addView(gameButtons[i].shadow);
			layout.addView(gameButtons[i].button);
			gameButtons[i].update();
		}
		
		BitmapDrawable share_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.share_facebook);
		double shareHeightDouble = share_image.getBitmap().getHeight();
		double shareWidthDouble = share_image.getBitmap().getWidth();
		double shareImageX;
		int[] reference_share = {R.drawable.share_facebook, R.drawable.share_achievements, R.drawable.share_game_center, R.drawable.share_twitter};
		// Four share buttons of width / button_width, separated by the game-button gap and
		// centred. For 1080 and asp_ofs 0 they are 135 wide, the row is 4 × 135 + 3 × 108 = 864,
		// and offset = (1080 − 864) / 2 = 108.
		double button_width = 8 - 1.6 * Variables.asp_ofs, offset = (widthDouble - 4 * widthDouble / button_width - 3 * gameButtonGap) / 2;
		shareButtons = new ShakingButton[4];
		for (int i = 0; i < 4; i++) {
			double shareImageWidth = widthDouble / button_width;
			double shareImageHeight = shareHeightDouble / shareWidthDouble * shareImageWidth;
			shareImageX = offset + (gameButtonGap + shareImageWidth) * i;
			double shareImageY = finalHeight - 1.5 * (widthDouble / (8 - 1.6 * Variables.asp_ofs));
			shareButtons[i] = new ShakingButton(this, (int)shareImageWidth, (int)shareImageHeight, (float)shareImageX, (float)shareImageY, 0.3);
			shareButtons[i].setBackground(ContextCompat.getDrawable(this, reference_share[i]));
			shareButtons[i].setShadow(ContextCompat.getDrawable(this, R.drawable.share_shadow));
			final int num = i;
			shareButtons[i].isPressable(true, new Callable<Void>() {
				public Void call() throws Exception {
					shareButtonPressed(num);
					return null;
				}
			});
			layout.addView(shareButtons[i].shadow);
			layout.addView(shareButtons[i].button);
			shareButtons[i].update();
		}
		
		
		update_timer = new Timer();
		// Fires at once and then every 20 ms; the work is posted with runOnUiThread because Timer
		// threads must not touch views.
		update_timer.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						update();
					}
				});
			}
		}, 0, 20);
		
		showAlerts = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the 20 ms ticks so no more updates are posted once the activity is gone.
		update_timer.cancel();
	}

	protected void onResume() {
		super.onResume();
		// Restarts the star thread on each resume; stars already lit stay lit because update acts
		// only when stars_shown exceeds prev_stars_shown, so counting up again from 1 makes no
		// repeat sounds.
		System.gc();
		startStars();
	}
	
	public static void startStars() {
		Thread show_star = new Thread() {
			public void run() {
				try {
					sleep(1000);
					// After a one-second wait the counter climbs by one every 600 ms up to
					// Variables.starsCount; with a count of 0 nothing is lit.
					for (int i = 1; i <= Variables.starsCount; i++) {
						stars_shown = i;
						sleep(600);
					}
				} 
				catch (Exception e) {
					System.out.print(e.getMessage());
					e.printStackTrace();
				}
			}
		};
		show_star.start();
	}
	
	private void hideToLevels() {
		// Called every Constants.blackScreenTimerDelay ms; each call adds 0.05 to the overlay
		// alpha, capped at 1, so from 0 it takes about twenty ticks before the branch that leaves
		// the screen runs.
		float alpha = blackScreen.getAlpha();
		if (alpha == 1f) {
			// Both timers are cancelled before leaving so neither posts work to the finished
			// activity.
			blackScreenTimer.cancel();
			blackScreenTimer.purge();
			update_timer.cancel();
			update_timer.purge();
			Intent i = new Intent(LevelFinishedMenu.this, LevelsActivity.class);
			// The no-animation flag and overridePendingTransition(0, 0) make the opaque overlay
			// cut straight to the next screen.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			setVisible(false);
			finish();
			overridePendingTransition(0, 0);
		}
		else {
			alpha = (float) Math.min(alpha + 0.05, 1);
			blackScreen.setAlpha(alpha);
			
		}
	}

	/**
	 * Same fade as hideToLevels, but the target is GameMenu, which replays or starts the level
	 * held in Variables.currentLevelNumber.
	 */
	private void hideToGame() {
		float alpha = blackScreen.getAlpha();
		if (alpha == 1f) {
			blackScreenTimer.cancel();
			blackScreenTimer.purge();
			update_timer.cancel();
			update_timer.purge();
			Intent i = new Intent(LevelFinishedMenu.this, GameMenu.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			setVisible(false);
			finish();
			overridePendingTransition(0, 0);
		}
		else {
			alpha = (float) Math.min(alpha + 0.05, 1);
			blackScreen.setAlpha(alpha);
			
		}
	}

	private void update() {
		// Lights the star at index prev_stars_shown, plays its matching sound if sounds are on,
		// then records the new count.
		if (stars_shown > prev_stars_shown) {
			stars[prev_stars_shown].setBackground(R.drawable.star_on, this);
			if (Variables.sounds_on)
				Variables.soundPool.play(Variables.starReached[prev_stars_shown], 1.0f, 1.0f, 0, 0, 1.0f);
			prev_stars_shown = stars_shown;
		}
		for (int i = 1; i <= stars_shown; i++) {
			int num = i - 1;
			// Eases each lit star's z toward 0.4, closing 7% of the gap per tick. From z = 0: dz =
			// 0.372 gives z = 0.028, then dz ≈ 0.346 gives z ≈ 0.054. default_z is kept equal to
			// z.
			double dz = (0.4 - stars[num].z) * 0.93;
			stars[num].z = 0.4 - dz;
			stars[num].default_z = 0.4 - dz;
			stars[num].update();
		}
		levelComplete.update();
		yourScore.update();
		gameButtons[0].update();
		gameButtons[1].update();
		gameButtons[2].update();
		shareButtons[0].update();
		shareButtons[1].update();
		shareButtons[2].update();
		shareButtons[3].update();
	}
	
	/**
	 * Runs on the press callback from a ShakingButton. Index 0 fades to the game without changing
	 * the level, index 2 advances the level when allowed, and other indices fade to the level
	 * list.
	 */
	private void gameButtonPressed(int num) {
		if (!gameButtonWasPressed) {
			gameButtonWasPressed = true;
			if (num == 0) {
				blackScreenTimer = new Timer();
				blackScreenTimer.schedule(new TimerTask() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								hideToGame();
							}
						});
					}
				}
				, 0, Constants.blackScreenTimerDelay);
		
			}
			else if (num == 2) {
				// levels past 20 open the purchase screen unless already unlocked
				if (getSharedPreferences("gameInfo", 0).getInt("Level_1_0_result", 0) == 93 || Variables.currentLevelNumber + 1 <= 20) {
					// Advances to the next level but never past 40.
					Variables.currentLevelNumber = Math.min(40, Variables.currentLevelNumber + 1);
					blackScreenTimer = new Timer();
					blackScreenTimer.schedule(new TimerTask() {
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									hideToGame();
								}
							});
						}
					}
					, 0, Constants.blackScreenTimerDelay);
				} else {
					// No fade is started here, so the flag is cleared to let the player press
					// again after returning from the purchase screen.
					gameButtonWasPressed = false;
					Intent i = new Intent(LevelFinishedMenu.this, PurchaseActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				}
			}
			else {
				blackScreenTimer = new Timer();
				blackScreenTimer.schedule(new TimerTask() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								hideToLevels();
							}
						});
					}
				}
				, 0, Constants.blackScreenTimerDelay);
		
			}
		}
	}
	
	private void shareButtonPressed(int num) {
		// num follows the order of reference_share; values outside 0 to 3 do nothing.
		if (num == 0)
			facebook();
		else if (num == 1)
			showAchievements();
		else if (num == 2)
			showLeaderboard();
		else if (num == 3)
			tweet();
	}
	
	private void facebook() {
		// Points at temp.png in the screenshot folder on external storage; this method does not
		// create the file, it only wraps it in a file Uri.
		String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + Constants.screenshotPath);
 
        File file = new File (myDir, "temp.png");
        Uri uriToImage = Uri.fromFile(file);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
        shareIntent.setType("image/*");
        
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
        // If several handlers match the package prefix, the last one wins. If none match, the
        // intent stays unbound and the chooser lists every handler.
        for(ResolveInfo info : resInfos)
        {
            String packageName = info.activityInfo.packageName;
            if(packageName.toLowerCase().startsWith("com.facebook"))
            {
                shareIntent.setPackage(packageName);
            }                       
        }
        startActivity(Intent.createChooser(shareIntent, "Share images to.."));
	}
	private void tweet() {
		String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + Constants.screenshotPath);
 
        File file = new File (myDir, "temp.png");

        Uri uriToImage = Uri.fromFile(file);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The score is placed between two string resources, followed by a fixed handle.
        String message = getString(R.string.ShareMessageBegin) + " " + Variables.finishResult + getString(R.string.ShareMessageEnd) + " @CanYouDrawIt";
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
        // A wildcard type is used because the intent carries both text and an image stream.
        shareIntent.setType("*/*");
        
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
        for(ResolveInfo info : resInfos)
        {
            String packageName = info.activityInfo.packageName;
            if(packageName.toLowerCase().startsWith("com.twitter"))
            {
                shareIntent.setPackage(packageName);
            }                       
        }
        startActivity(Intent.createChooser(shareIntent, "Share images to.."));

	}
	 /**
	  * Encodes with UTF-8, which every Java platform must support, so the checked exception is
	  * rethrown unchecked with the input in the message.
	  */
	 public static String urlEncode(String s) {
	        try {
	            return URLEncoder.encode(s, "UTF-8");
	        } catch (UnsupportedEncodingException e) {
	            throw new RuntimeException("URLEncoder.encode() failed for " + s);
	        }
	    }

}
