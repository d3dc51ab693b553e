/*
 * Shows a full-screen prompt asking the player to rate the app, on a background gradient chosen by
 * the current difficulty. onCreate lays out a shaking title label and three pressable
 * ShakingButtons, then starts a 20 ms timer that animates all four on the UI thread. A "rate"
 * press records appRated in the "gameInfo" preferences and opens the app's store listing. Every
 * press, rate or not, closes the screen with a fade.
 */
package bravirex.canyoudrawit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class RateMenu extends MusicActivity {
    ShakingButton[] buttons;
    ShakingButton rateLabel;
    Timer update_timer;

    /**
     * Static and shared across instances: cleared in onCreate and set when the screen closes.
     */
    static boolean closing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        closing = false;
        // Must come before setContentView to take effect.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_rate);

        final FrameLayout layout = (FrameLayout) findViewById(R.id.rate_content);

        ImageView background = (ImageView) findViewById(R.id.rate_background_image);
        // currentDifficulty indexes the three gradients directly, so it must be 0, 1 or 2, or the
        // lookup throws ArrayIndexOutOfBoundsException.
        final int currentDifficulty = Variables.currentDifficulty;
        final int[] difficulty_backgrounds = {R.mipmap.gradient_green, R.mipmap.gradient_orange, R.mipmap.gradient_red};
        background.setImageDrawable(ContextCompat.getDrawable(this, difficulty_backgrounds[currentDifficulty]));

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final double screen_width = size.x;
        final double screen_height = size.y;

        //------rateLabel---//
        BitmapDrawable rate_label_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.label_rate);
        double rate_label_image_height = rate_label_image.getBitmap().getHeight();
        double rate_label_image_width = rate_label_image.getBitmap().getWidth();
        // The label is 90% of the screen width with the bitmap's aspect ratio kept, centred
        // horizontally, and placed half its height down from the top.
        double rateLabelWidth = screen_width * 0.9;
        double rateLabelHeight = rateLabelWidth * rate_label_image_height / rate_label_image_width;
        double rateLabelX = (screen_width - rateLabelWidth) / 2;
        double rateLabelY = (rateLabelHeight) / 2;
        rateLabel = new ShakingButton(this, (int) (rateLabelWidth), (int) (rateLabelHeight), (int) (rateLabelX), (int) (rateLabelY), 0.6);
        rateLabel.setBackground(R.drawable.label_rate, this);
        rateLabel.setShadow(R.drawable.label_rate_shadow, this);
        layout.addView(rateLabel.shadow);
        layout.addView(rateLabel.button);

        //------buttons---//
        this.buttons = new ShakingButton[3];
        BitmapDrawable rate_logo_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.rate_logo);
        double rate_logo_image_height = rate_logo_image.getBitmap().getHeight();
        double rate_logo_image_width = rate_logo_image.getBitmap().getWidth();
        // Width runs from 70% of the screen (asp_ofs = 0) to 85% (asp_ofs = 1), centred on both
        // axes.
        double rateLogoWidth = screen_width * (0.70 + 0.15 * Variables.asp_ofs);
        double rateLogoHeight = rateLogoWidth * rate_logo_image_height / rate_logo_image_width;
        double rateLogoX = (screen_width - rateLogoWidth) / 2;
        double rateLogoY = (screen_height - rateLogoHeight) / 2;
        buttons[0] = new ShakingButton(this, (int) (rateLogoWidth), (int) (rateLogoHeight), (int) (rateLogoX), (int) (rateLogoY), 0.5);
        buttons[0].setBackground(R.drawable.rate_logo, this);
        buttons[0].setShadow(R.drawable.rate_logo_shadow, this);
        buttons[0].setMotion(0, new Motion(0, 1.5, 0.5));
        final int num0 = 0;
        // The logo sends 0, the same as the "yes" button, so tapping it also rates.
        buttons[0].isPressable(true, new Callable<Void>() {
            public Void call() throws Exception {
                buttonPressed(num0);
                return null;
            }
        });
        layout.addView(buttons[0].shadow);
        layout.addView(buttons[0].button);

        //------2 more buttons---//
        final int[] images = new int[2];
        images[0] = R.drawable.rate_yes;
        images[1] = R.drawable.rate_no;
        final int[] shadows = new int[2];
        shadows[0] = R.drawable.rate_yes_shadow;
        shadows[1] = R.drawable.rate_no_shadow;
        for (int i = 1; i < 3; i++) {
            BitmapDrawable image = (BitmapDrawable) ContextCompat.getDrawable(this, images[i - 1]);
            double image_height = image.getBitmap().getHeight();
            double image_width = image.getBitmap().getWidth();
            // Example with asp_ofs = 0 on a 1080-wide screen: height is 240, the "yes" x is 72,
            // and the "no" x is 72 + (1080 - 384) = 768, leaving 72 px at the right for a square
            // image. y is screen_height - 360, leaving 120 px below the buttons.
            double buttonHeight = screen_width / (4.5 - 1.0 * Variables.asp_ofs);
            double buttonWidth = buttonHeight * image_width / image_height;
            double buttonX = (0.3 - 0.1 * Variables.asp_ofs) * buttonHeight + (screen_width - (1.6 - 0.2 * Variables.asp_ofs) * buttonHeight) * (i - 1);
            double buttonY = screen_height - (1.5 - 0.2 * Variables.asp_ofs) * buttonHeight;
            buttons[i] = new ShakingButton(this, (int) (buttonWidth), (int) (buttonHeight), (int) (buttonX), (int) (buttonY), 0.5);
            buttons[i].setBackground(images[i - 1], this);
            buttons[i].setShadow(shadows[i - 1], this);
            buttons[i].setMotion(0, new Motion(0, 3.6, 1));
            buttons[i].setMotion(1, new Motion(0, buttonWidth / 30, 0.5));
            buttons[i].setMotion(2, new Motion(0, buttonWidth / 60, 0.5));
            // i - 1 gives "yes" 0 and "no" 1.
            final int num = i - 1;
            buttons[i].isPressable(true, new Callable<Void>() {
                public Void call() throws Exception {
                    buttonPressed(num);
                    return null;
                }
            });
            layout.addView(buttons[i].shadow);
            layout.addView(buttons[i].button);
        }

        //------schedule update task---//
        update_timer = new Timer();
        // Runs on the timer thread, so the view updates are posted to the UI thread.
        TimerTask update_task = new TimerTask() {
            @Override
            public void run() {
                RateMenu.this.runOnUiThread(new Runnable() {
                    public void run() {
                        update();
                    }
                });
            }
        };
        update_timer.schedule(update_task, 0, 20);
    }

    @Override
    public void finish() {
        closing = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so no update is posted after the activity is destroyed.
        update_timer.cancel();
    }

    private void buttonPressed(int num) {
        // Only 0 records the rating and opens the store page; the commit happens before
        // startActivity, so the flag is saved even if the store cannot be opened.
        if (num == 0) {
            SharedPreferences settings = getSharedPreferences("gameInfo", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("appRated", true);
            editor.commit();

            // ACTION_VIEW with the package name lets the system pick an app that can open the
            // listing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(intent);
        }
        // finish sets the same flag, so the assignment here repeats it.
        closing = true;
        finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Advances the label and all three buttons by one animation step on each timer tick.
     */
    private void update() {
        rateLabel.update();
        buttons[0].update();
        buttons[1].update();
        buttons[2].update();
    }
}
