/*
 * Runs one level of the drawing game: it hosts MyGLSurfaceView, overlays it with three game
 * buttons, a step counter and two target labels, and holds a six-button pause panel that stays
 * hidden until needed. onCreate builds all views, reads the level asset into the GL view through
 * loadLevel, and starts two timers: a 20 ms timer that runs update() on the UI thread and a timer
 * that fades the black cover away with show(). Pausing flips mGLView.paused and sets move_in and
 * show, which update() turns into slide and fade animations; quit, restart and skip replace
 * blackScreenTimer with a fade to black that starts the next activity once the cover is opaque.
 * onResume adds either an animated hand hint on easy levels 1 and 2 or a level banner that
 * update() shrinks away after two seconds. When the GL view calls centralised, fin opens
 * LevelFinishedMenu, and onPause then shows and saves a screenshot.
 */
package bravirex.canyoudrawit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class GameMenu extends MusicActivity {

    /**
     * Renders the board and holds the game state; this activity feeds it level data from loadLevel
     * and reads its scale, paused flag, eraser mode and counters.
     */
    private MyGLSurfaceView mGLView;
    /**
     * Direction of the pause-panel slide: true while moveInValue decays toward 0 (sliding in),
     * false while it climbs back toward 1 (sliding out).
     */
    boolean move_in = false;
    /**
     * Whether the pause panel fades in or out; update() moves presentValue 0.05 per tick toward 1
     * or 0 accordingly.
     */
    boolean show = false;
    /**
     * Set by fin just before finish() so that onPause captures and saves the screenshot.
     */
    boolean levelFinished = false;
    /**
     * Set once a quit, restart or skip fade starts; it blocks a second exit request and stops
     * show() from cancelling the fade-out timer.
     */
    boolean exiting = false;
    /**
     * Written by a background thread two seconds after the banner appears; from then on update()
     * shrinks and fades the level banner.
     */
    boolean currentLevelHiding = false;
    /**
     * Static, so it outlives this instance: once the tutorial activity has been launched for easy
     * level 1, onResume adds neither the hand hint nor the level banner.
     */
    static boolean tutorialShown = false;
    /**
     * moveInValue is 1 when the pause logo and buttons sit fully off position and 0 when they are
     * in place; presentValue is the pause panel's alpha from 0 to 1.
     */
    double moveInValue , presentValue;
    double screen_width;
    double screen_height;
    /**
     * Pixel width of one board unit; the hand hint starts and moves by multiples of it.
     */
    double cellSize;
    /**
     * Four hand frames decoded at tutorialSize; the tutorial methods swap between them by index 0
     * to 3.
     */
    Bitmap tutorialImages[];
    ImageView tutorialImage , blackScreen;
    /**
     * tutorialStage remembers which stage's frame is showing, so setImageBitmap runs only when the
     * stage changes, not on every 10 ms tick.
     */
    int tutorialSize , tutorialStage;
    /**
     * Animation clock of the hand hint, advanced by 0.01 on each tutorialTimer tick and reset to 0
     * at the end of each cycle.
     */
    double tutorialStep;
    /**
     * fingerShown and info_shown make onResume add its overlay only once per instance, even though
     * onResume runs again each time the activity returns to the front.
     */
    boolean fingerShown = false;
    boolean info_shown = false;
    TextView hintText;

    ShakingButton[] pauseButtons;
    /**
     * Index 0 shows the three-star threshold and index 1 the two-star threshold, both written by
     * loadLevel.
     */
    ShakingButton[] target_labels;
    ShakingButton[] game_buttons;
    ShakingButton pauseLogo;
    ShakingButton currentLevelLabel;
    ShakingButton yourScore;
    ShakingButton steps_label;

    /**
     * Container for the pause background, logo and buttons; it is GONE while the game runs and is
     * made visible only by the pause button.
     */
    FrameLayout pauseView;

    /**
     * Polls update() every 20 ms for the whole life of the activity until an exit fade or
     * onDestroy cancels it.
     */
    Timer update_timer;
    /**
     * Drives the fade-in via show() at start, and is replaced by a fade-out timer when the player
     * quits, restarts or skips.
     */
    Timer blackScreenTimer;
    /**
     * Created only for the hand hint; it ticks every 10 ms and is cancelled by levelFinished or
     * onDestroy.
     */
    Timer tutorialTimer;


    /**
     * Builds the whole screen in a fixed order: the GL view first, then labels, because loadLevel
     * writes into target_labels, and timers before the level data, whose first ticks run on the UI
     * thread after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The GL view is created before any sizing because cellSize below divides by its
        // renderer's scale.
        mGLView = new MyGLSurfaceView(this);
        setContentView(R.layout.activity_game_menu);

        /*************** Screen size ******************/

        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);

        blackScreen = (ImageView) findViewById(R.id.game_menu_blackscreen);

        screen_width = size.x;
        screen_height = size.y;
        // For example, a 1080 px wide screen with a renderer scale of 9 gives cellSize 120 px.
        cellSize = screen_width / mGLView.mRenderer.scale;

        /***************** Adding GLView **********************/

        FrameLayout layout = (FrameLayout) findViewById(R.id.game_menu_view);
        // The GL view goes into game_menu_view, while buttons and labels go into the separate
        // game_menu_content layout above it.
        layout.addView(mGLView);

        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.game_menu_content);

        /*************** Buttons and game settings ****************/

        int game_button[] = {R.drawable.game_button_cancel , R.drawable.game_button_pause , R.drawable.game_button_eraser_off};

         /*
             game_buttons :
               0 - cancel step
               1 - pause
               2 - switch eraser

          */

        double button_width = screen_width / (10.0 - 2.0 * Variables.asp_ofs);
        // Buttons are square, screen_width / (10 - 2 * asp_ofs) wide: 108 px on a 1080 px screen
        // with asp_ofs 0, 120 px with asp_ofs 0.5.
        double button_height = button_width;

        // Cancel and pause sit in the top corners, eraser bottom-left; the top and side insets are
        // 0.7 of the shadow offset while the eraser's bottom inset uses the full offset.
        double cancel_x = ShakingButton.shadow_offset_x * 0.7;
        double cancel_y = ShakingButton.shadow_offset_x * 0.7;

        double pause_x = screen_width - button_width - ShakingButton.shadow_offset_x * 0.7;
        double pause_y = ShakingButton.shadow_offset_x * 0.7;

        double eraser_x = ShakingButton.shadow_offset_x * 0.7;
        double eraser_y = screen_height - button_height - ShakingButton.shadow_offset_x;


        double button_x[] = {cancel_x, pause_x, eraser_x};
        double button_y[] = {cancel_y, pause_y, eraser_y};

        game_buttons = new ShakingButton[3];

        for (int i = 0; i < 3; i++) {

            // The last argument 0.3 matches the value gameButtonPressed restores with setDefZ when
            // the eraser is switched off.
            game_buttons[i] = new ShakingButton(this, (int) (button_width), (int) (button_height), (float) (button_x[i]), (float) (button_y[i]), 0.3);

            game_buttons[i].setBackground(ContextCompat.getDrawable(this, game_button[i]));

            game_buttons[i].setShadow(ContextCompat.getDrawable(this, R.drawable.game_button_shadow));

            // A final copy of the loop index is captured by the Callable, so each button reports
            // its own index to gameButtonPressed.
            final int num = i;

            game_buttons[i].isPressable(true, new Callable<Void>() {
                public Void call() throws Exception {
                    gameButtonPressed(num);
                    return null;

                }
            });

            // The shadow is added before the button, and a FrameLayout draws children in order, so
            // the button paints over its shadow; the same order is kept for every ShakingButton
            // below.
            contentLayout.addView(game_buttons[i].shadow);
            contentLayout.addView(game_buttons[i].button);
            // Each button is updated once here and afterwards on every update() tick.
            game_buttons[i].update();
        }


        /******************* Setting Labels **********************/

        /*
             labels :
               steps counter
               target 1
               target 2

            */

        BitmapDrawable steps_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.steps_label);
        double steps_image_height = steps_image.getBitmap().getHeight();
        double steps_image_width = steps_image.getBitmap().getWidth();

        double steps_height = button_height * (1.0 - 0.1 * Variables.asp_ofs);
        // Width keeps the image's aspect ratio: a 300×100 image at 100 px height becomes 300 px
        // wide.
        double steps_width = steps_image_width / steps_image_height * steps_height;
        double steps_x = (screen_width - steps_width) / 2;
        // Centred horizontally and bottom-aligned with the same inset the eraser uses.
        double steps_y = screen_height - ShakingButton.shadow_offset_x - steps_height;


        steps_label = new ShakingButton(this, (int) (steps_width), (int) (steps_height), (float) (steps_x), (float) (steps_y), 0.3);

        steps_label.setBackground(R.drawable.steps_label , this);

        steps_label.setShadow(R.drawable.steps_label_shadow , this);


        Typeface custom_in_font = Typeface.createFromAsset(getAssets(), "fonts/04B_19__.TTF");
        steps_label.button.setTypeface(custom_in_font);
        steps_label.button.setTextColor(getResources().getColor(R.color.white_color));
        // Text size is 80% of the label height in pixels, independent of screen density.
        steps_label.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (0.8 * steps_height));
        steps_label.button.setPadding(0, 0, 0, 0);
        steps_label.button.setText(Integer.toString(0));

        contentLayout.addView(steps_label.shadow);
        contentLayout.addView(steps_label.button);
        steps_label.update();

        int target_images[] = {R.drawable.level_target_1, R.drawable.level_target_2};
        BitmapDrawable target_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.level_target_1);
        double target_image_height = target_image.getBitmap().getHeight();
        double target_image_width = target_image.getBitmap().getWidth();


        // Target labels are half a button high, less 0.05 * asp_ofs of a button.
        double target_height = button_height * (0.5 - 0.05 * Variables.asp_ofs);
        double target_width = target_image_width / target_image_height * target_height;

        target_labels = new ShakingButton[2];

        double target_x = screen_width - target_width - ShakingButton.shadow_offset_x;

        for (int i = 0; i < 2; i++) {

            // For i = 0 y is H - (2h + off) and for i = 1 y is H - (off + h), so label 0 sits
            // exactly one label height above label 1; with H 1920, h 50 and off 10 they land at
            // 1810 and 1860.
            double target_y = screen_height - ((1 - i) * (2 * target_height + ShakingButton.shadow_offset_x) + i * (ShakingButton.shadow_offset_x + target_height));

            target_labels[i] = new ShakingButton(this, (int) (target_width), (int) (target_height), (float) (target_x), (float) (target_y), 0.3);

            target_labels[i].setBackground(target_images[i] , this);

            target_labels[i].setShadow(R.drawable.level_target_shadow , this);

            target_labels[i].button.setTypeface(custom_in_font);
            target_labels[i].button.setTextColor(getResources().getColor(R.color.white_color));
            target_labels[i].button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (0.8 * target_height));
            // Half the width is padded on the left so the number starts in the label's right half.
            target_labels[i].button.setPadding((int) (0.5 * target_width), 0, 0, 0);
            target_labels[i].button.setText(Integer.toString(0));

            contentLayout.addView(target_labels[i].shadow);
            contentLayout.addView(target_labels[i].button);
            target_labels[i].update();
        }

        mGLView.paused = false;

        /******************* Pause menu setup *************************/

        ImageView background = (ImageView) findViewById(R.id.pause_menu_background_image);
        int currentDifficulty = Variables.currentDifficulty;
        int drawables[] = {R.mipmap.gradient_green , R.mipmap.gradient_orange  , R.mipmap.gradient_red};
        // currentDifficulty indexes this three-entry array, so it must be 0, 1 or 2.
        background.setImageDrawable(ContextCompat.getDrawable(this, drawables[currentDifficulty]));

        pauseView = (FrameLayout) findViewById(R.id.pause_menu_content);

        // Starts transparent; update() raises the alpha through presentValue after the pause
        // button is pressed.
        pauseView.setAlpha(0);

        /*************** Setup Pause label ******************/

        BitmapDrawable pause_logo_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.pause_logo);
        double pause_logo_image_height = pause_logo_image.getBitmap().getHeight();
        double pause_logo_image_width = pause_logo_image.getBitmap().getWidth();

        // The logo height equals the pause-button width; the logo box is 1.1 times this size and
        // centred accordingly.
        double pauseLogoHeight = screen_width / (5.0 - Variables.asp_ofs);
        double pauseLogoWidth = pauseLogoHeight * pause_logo_image_width / pause_logo_image_height;
        double verticalSpaceFactor = 1.5;
        double pauseLogoX = (screen_width - pauseLogoWidth * 1.1) / 2;
        // With verticalSpaceFactor 1.5 the logo starts half a logo height from the top, and the
        // logo band takes 1.5 logo heights, which vertStep subtracts below.
        double pauseLogoY = pauseLogoHeight * (verticalSpaceFactor - 1);

        pauseLogo = new ShakingButton(this, (int) (1.1 * pauseLogoWidth), (int) (1.1 * pauseLogoHeight),
                                            (int) (pauseLogoX), (int) (pauseLogoY), 0.6);
        pauseLogo.setBackground(R.drawable.pause_logo , this);
        pauseLogo.setShadow(R.drawable.pause_logo_shadow , this);

        pauseLogo.setMotion(0, new Motion(0, 90.0 / 70.0, 0.4));
        pauseLogo.setMotion(3, new Motion(0.6, 0.2, 2.0 / 3));

        pauseView.addView(pauseLogo.shadow);
        pauseView.addView(pauseLogo.button);


        /**************** Setup pause buttons ********************/

        /*
            pause buttons :
                0 - continue
                1 - quit
                2 - sound
                3 - music
                4 - restart
                5 - skip
        */

        int pauseButtonsImages[] = {R.drawable.continue_button, R.drawable.quit, R.drawable.sounds_on, R.drawable.music_on,
                R.drawable.restart, R.drawable.skip};
        int pauseButtonsShadow[] = {R.drawable.continue_shadow, R.drawable.quit_shadow, R.drawable.sounds_on_shadow, R.drawable.music_on_shadow,
                R.drawable.restart_shadow, R.drawable.skip_shadow};


        pauseButtons = new ShakingButton[6];

        double pauseButtonWidth = screen_width / (5.0 - Variables.asp_ofs);

        // Two columns share three equal horizontal gaps and three rows share four equal vertical
        // gaps below the logo band; a 1080 px screen with asp_ofs 0 gives 216 px buttons and a 216
        // px horStep.
        double horStep = (screen_width - 2.0 * pauseButtonWidth) / 3;
        double vertStep = (screen_height - pauseLogoHeight * verticalSpaceFactor - 3.0 * pauseButtonWidth) / 4;


        for (int i = 0; i < 6; i++) {

            BitmapDrawable button_image1 = (BitmapDrawable) ContextCompat.getDrawable(this, pauseButtonsImages[i]);

            double pause_button_image_height = button_image1.getBitmap().getHeight();
            double pause_button_image_width = button_image1.getBitmap().getWidth();
            // Height follows each image's own aspect ratio, so buttons in a grid row may differ in
            // height.
            double pauseButtonHeight = ((pause_button_image_height / pause_button_image_width) * pauseButtonWidth);

            // Column c = i % 2 reduces to (c + 1) * horStep + c * width: 216 px for the left
            // column and 648 px for the right in the example above.
            double pauseButtonX = (i % 2 + 1) * horStep + (i % 2 + 0.5) * pauseButtonWidth - pauseButtonWidth / 2;
            // Row r = i / 2 (integer division); each button is centred on a width-tall slot, so
            // buttons of different heights share a centre line.
            double pauseButtonY = pauseLogoHeight * verticalSpaceFactor + (i / 2 + 1) * vertStep + (i / 2 + 0.5) * pauseButtonWidth - pauseButtonHeight / 2;

            pauseButtons[i] = new ShakingButton(this, (int) (pauseButtonWidth), (int) (pauseButtonHeight), (int) (pauseButtonX), (int) (pauseButtonY), 0.6);
            pauseButtons[i].setBackground(pauseButtonsImages[i] , this);
            pauseButtons[i].setShadow(pauseButtonsShadow[i] , this);
            final int num = i;
            pauseButtons[i].isPressable(true, new Callable<Void>() {
                public Void call() throws Exception {
                    pauseButtonPressed(num);
                    return null;
                }
            });

            pauseView.addView(pauseButtons[i].shadow);
            pauseView.addView(pauseButtons[i].button);
        }

        // The sound and music buttons start with the images for the saved settings rather than the
        // on images set in the loop.
        if (!Variables.sounds_on) {
            pauseButtons[2].setBackground(R.drawable.sounds_off , this);
            pauseButtons[2].setShadow(R.drawable.sounds_off_shadow , this);
        }
        if (!Variables.music_on) {
            pauseButtons[3].setBackground(R.drawable.music_off , this);
            pauseButtons[3].setShadow(R.drawable.music_off_shadow , this);
        }

        // GONE keeps the hidden panel out of layout and touch handling until gameButtonPressed
        // makes it visible.
        pauseView.setVisibility(View.GONE);

        /*********** Timer to update big surfaces ***************/

        update_timer = new Timer();
        // Timer tasks run on a background thread, so each tick is posted to the UI thread because
        // update() changes views; 20 ms is about 50 ticks per second.
        update_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                });
            }
        }, 0, 20);


        /****************** black screen timer (at showing and hiding) ***********************/

        blackScreenTimer = new Timer();
        // show() lowers the cover's alpha by 0.05 per tick, so a fully black cover clears in 20
        // ticks.
        blackScreenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                });
            }
        }, 0, Constants.blackScreenTimerDelay);




        // Must run after target_labels exist, since the star thresholds are written into them
        // while parsing.
        loadLevel();

        // Called after loadLevel has filled mGLView.targets.
        mGLView.updateTargets();

        // The GL view gets the steps label to update and a reference back to this activity so it
        // can call its public methods such as centralised.
        mGLView.steps_label = steps_label;
        mGLView.gameMenu = this;

        View v = getWindow().getDecorView().getRootView();
        // Enabled here so the screenshot thread in onPause can copy the root view's drawing cache.
        v.setDrawingCacheEnabled(true);

        // Easy level 1 opens the tutorial activity; tutorialShown then suppresses onResume's
        // overlays.
        if (Variables.currentDifficulty == 0 && Variables.currentLevelNumber == 1) {
            tutorialShown = true;
            Intent i = new Intent(GameMenu.this,TutorualActivity.class);
            startActivity(i);
        }
        else {
            if (Variables.firstLevelLoading) {

                SharedPreferences settings = getSharedPreferences("gameInfo", 0);
                int runNumber = settings.getInt("runNumber" , 1);
                // Only on the first level loaded while firstLevelLoading is set: the rate screen
                // opens when the stored runNumber is over 5, divisible by 3 and the app is not
                // marked rated, so 6, 9 and 12 qualify while 3 and 7 do not.
                if ( runNumber > 5 &&  runNumber % 3 == 0 && !settings.getBoolean("appRated" , false)){
                    Intent i = new Intent(GameMenu.this, RateMenu.class);
                    startActivity(i);
                }
                // Cleared so later GameMenu instances skip the rate check.
                Variables.firstLevelLoading = false;
            }
        }
    }


    @Override
    protected void onStart() {

        super.onStart();
    }

    /**
     * Adds the per-level overlay once per instance; it runs after onCreate and again each time the
     * activity returns to the front, which fingerShown and info_shown guard against.
     */
    @Override
    protected void onResume() {
        super.onResume();


        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.game_menu_content);

        // These locals shadow the fields of the same names with freshly measured values.
        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        double screen_width = size.x;
        double screen_height = size.y;

        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/04B_19__.TTF");

        if (!tutorialShown) {

            // Easy levels 1 and 2 get the animated hand hint; every other level gets the level
            // banner.
            if (Variables.currentDifficulty == 0 && Variables.currentLevelNumber <= 2) {
                if (!fingerShown) {
                    fingerShown = true;
                    tutorialImages = new Bitmap[4];
                    // With asp_ofs 0 the hand is screen_width / 1.8 square, e.g. 600 px on a 1080
                    // px screen.
                    tutorialSize = (int) (screen_width / (1.8 - 0.6 * Variables.asp_ofs));

                    int[] handImage = {R.drawable.hand_1, R.drawable.hand_2, R.drawable.hand_3, R.drawable.hand_4};

                    tutorialImage = new ImageView(this);
                    tutorialImage.setLayoutParams(new FrameLayout.LayoutParams(tutorialSize, tutorialSize));

                    for (int i = 0; i < 4; i++)
                        tutorialImages[i] = BitmapDecoder.decodeImage(handImage[i], this, tutorialSize);

                    tutorialImage.setImageBitmap(tutorialImages[0]);

                    FrameLayout tutorialLayout = (FrameLayout) findViewById(R.id.game_menu_content);
                    // Level 1's hand starts one cell left of centre and level 2's at centre; the
                    // tutorial methods reset to these same positions when each cycle restarts.
                    if (Variables.currentLevelNumber == 1) {
                        tutorialImage.setX((float) ((screen_width - tutorialSize) / 2.0 - cellSize));
                        tutorialImage.setY((float) (((screen_height - tutorialSize) / 2.0)));

                        tutorialImage.setRotation(-7.5f);

                        tutorialLayout.addView(tutorialImage);

                        hintText = GameMenu.this.prepareTextView();
                        hintText.setText(R.string.FirstLevelHint);

                        tutorialLayout.addView(hintText);

                        tutorialTimer = new Timer();
                        // Ticks every 10 ms and each tick adds 0.01 to tutorialStep, so one step
                        // unit is about a second and a level 1 cycle of 2.2 units lasts about 2.2
                        // s.
                        tutorialTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                GameMenu.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GameMenu.this.makeFirstTutorial();
                                    }
                                });
                            }
                        }, 0, 10);
                    } else {
                        tutorialImage.setX((float) ((screen_width - tutorialSize) / 2.0));
                        tutorialImage.setY((float) (((screen_height - tutorialSize) / 2.0)));

                        tutorialImage.setRotation(-7.5f);

                        tutorialLayout.addView(tutorialImage);

                        hintText = GameMenu.this.prepareTextView();
                        hintText.setText(R.string.SecondLevelHint);

                        tutorialLayout.addView(hintText);

                        tutorialTimer = new Timer();
                        tutorialTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                GameMenu.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GameMenu.this.makeSecondTutorial();
                                    }
                                });
                            }
                        }, 0, 10);
                    }
                }
            } else {
                if (!info_shown) {
                    info_shown = true;
                    BitmapDrawable current_level_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.current_level);
                    double current_level_image_height = current_level_image.getBitmap().getHeight();
                    double current_level_image_width = current_level_image.getBitmap().getWidth();

                    // The banner is screen_width / (2.5 - 0.7 * asp_ofs) wide, e.g. 432 px on a
                    // 1080 px screen with asp_ofs 0.
                    double currentLevelWidth = screen_width / (2.5 - 0.7 * Variables.asp_ofs);
                    double currentLevelHeight = (current_level_image_height / current_level_image_width) * currentLevelWidth;

                    double currentLevelX = (screen_width - currentLevelWidth) / 2;
                    // Equal to -0.3 of the banner height, so its top edge is placed above the
                    // screen before public_offset_y is applied.
                    double currentLevelY = 0.7 * currentLevelHeight - currentLevelHeight;

                    currentLevelLabel = new ShakingButton(this, (int) (currentLevelWidth), (int) (currentLevelHeight), (int) (currentLevelX), (int) (currentLevelY), 0.4);
                    currentLevelLabel.setBackground(R.drawable.current_level , this);
                    currentLevelLabel.setShadow(R.drawable.current_level_shadow , this);
                    currentLevelLabel.setMotion(0, new Motion(0, 1.8, 0.6));

                    // public_offset_y starts at the banner height, so the alpha update() derives
                    // from offset / height begins at exactly 1.
                    currentLevelLabel.public_offset_y = currentLevelHeight;

                    currentLevelLabel.button.setTypeface(custom_font);
                    currentLevelLabel.button.setTextColor(getResources().getColor(R.color.white_color));
                    currentLevelLabel.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (0.76 * currentLevelHeight));
                    // Left padding of two thirds of the width puts the level number at the
                    // banner's right end.
                    currentLevelLabel.button.setPadding((int) (currentLevelWidth / 1.5), 0, 0, 0);
                    currentLevelLabel.button.setText(Integer.toString(Variables.currentLevelNumber));

                    contentLayout.addView(currentLevelLabel.shadow);
                    contentLayout.addView(currentLevelLabel.button);

                    BitmapDrawable score_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.your_score);
                    double score_image_height = score_image.getBitmap().getHeight();
                    double score_image_width = score_image.getBitmap().getWidth();

                    // The score box is 1.3 times the banner width, centred, and placed 1.5 banner
                    // heights below the banner's Y.
                    double scoreWidth = currentLevelWidth * 1.3;
                    double scoreHeight = (score_image_height / score_image_width) * scoreWidth;
                    double scoreX = (screen_width - scoreWidth) / 2;
                    double scoreY = currentLevelY + 1.5 * currentLevelHeight;

                    yourScore = new ShakingButton(this, (int) scoreWidth, (int) scoreHeight, (int) scoreX, (int) scoreY, 0.4);
                    yourScore.setBackground(R.drawable.your_score , this);
                    yourScore.setShadow(R.drawable.your_score_shadow , this);
                    yourScore.public_offset_y = currentLevelHeight;

                    yourScore.button.setTypeface(custom_font);
                    yourScore.button.setTextColor(getResources().getColor(R.color.white_color));
                    yourScore.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (0.8 * scoreHeight));
                    yourScore.button.setPadding((int) (scoreWidth - 1.5 * scoreHeight), 0, 0, 0);

                    SharedPreferences settings = getSharedPreferences("gameInfo", 0);
                    // The key combines difficulty and level, e.g. "Level_0_5_score"; a stored 0
                    // counts as no score, otherwise 100 minus the stored value is shown, so a
                    // stored 30 displays 70.
                    int bestScore = settings.getInt("Level_" + Variables.currentDifficulty + "_" + Variables.currentLevelNumber + "_score", 0);
                    if (bestScore != 0) {
                        yourScore.button.setText(Integer.toString(100 - bestScore));

                        contentLayout.addView(yourScore.shadow);
                        contentLayout.addView(yourScore.button);
                        yourScore.update();
                    }

                    // Sleeps two seconds off the UI thread and then sets currentLevelHiding, which
                    // the next update() tick picks up to start hiding the banner.
                    new Thread() {
                        public void run() {
                            try {
                                sleep(2000);
                                currentLevelHiding = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();

                }
            }
        }
    }




    /**
     * Builds the hint text box: full screen width, half that tall, placed at a seventh of the
     * screen height, with text scaled from a 320 px reference width.
     */
    private TextView prepareTextView(){

        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/OpenSansLight.ttf");

        TextView textView = new TextView(this);
        textView.setTypeface(custom_font);
        textView.setTextColor(getResources().getColor(R.color.white_color));
        // On a 1080 px screen with asp_ofs 0 this is 1080 / 320 * 17, about 57 px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (float) (screen_width / 320.0 * (17.0 + 4.0 * Variables.asp_ofs)));
        textView.setBackgroundColor(getResources().getColor(R.color.clear_color));
        textView.setLayoutParams(new FrameLayout.LayoutParams((int)(screen_width) , (int)(screen_width) / 2 ));

        // Side padding is a tenth of the width times (1 - asp_ofs), clamped at 0, so asp_ofs of 1
        // or more removes it.
        int ofs = (int)((screen_width / 10) * Math.max(1 - Variables.asp_ofs , 0));
        textView.setPadding(ofs, 0, ofs, 0);

        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        textView.setIncludeFontPadding(false);

        textView.setX(0);
        textView.setY((float)screen_height / 7);

        return textView;
    }

    /**
     * Fades the black cover in steps of 0.05 per blackScreenTimer tick, clamping at 0 so the
     * equality check below can match.
     */
    private void show() {

        float alpha = blackScreen.getAlpha();

        alpha = (float) Math.max(alpha - 0.05, 0);

        blackScreen.setAlpha(alpha);

        // Once leaving, blackScreenTimer is the fade-out's, which must run on.
        if (alpha == 0 && !exiting) {
            blackScreenTimer.cancel();
            blackScreenTimer.purge();
        }

    }

    /**
     * Fades to black in steps of 0.05; the exact check against 1 works because Math.min clamps the
     * value to exactly 1, and it may start from any alpha if the fade-in was interrupted.
     */
    private void hideToLevels() {
        float alpha = blackScreen.getAlpha();

        if (alpha == 1) {
            blackScreenTimer.cancel();
            blackScreenTimer.purge();

            // Both timers stop before leaving so no more ticks reach the finishing activity.
            update_timer.cancel();
            update_timer.purge();

            Intent intent = new Intent(this, LevelsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Hiding the window before finish() and disabling the transition makes the switch to
            // LevelsActivity appear as a cut from black.
            setVisible(false);
            finish();

            overridePendingTransition(0, 0);
        } else {
            alpha = (float) Math.min(alpha + 0.05, 1);

            blackScreen.setAlpha(alpha);
        }
    }

    /**
     * Same fade as hideToLevels but relaunches GameMenu, which reloads the level from
     * Variables.currentLevelNumber: unchanged for restart, already incremented for skip.
     */
    private void hideToGame() {
        float alpha = blackScreen.getAlpha();

        if (alpha == 1) {
            blackScreenTimer.cancel();
            blackScreenTimer.purge();

            update_timer.cancel();
            update_timer.purge();

            Intent intent = new Intent(this, GameMenu.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            setVisible(false);
            finish();

            overridePendingTransition(0, 0);
        } else {
            alpha = (float) Math.min(alpha + 0.05, 1);

            blackScreen.setAlpha(alpha);
        }
    }

    /**
     * Per-tick animation step: slides and fades the level banner, refreshes the game buttons, and
     * animates the pause panel while paused or still fading out.
     */
    private void update() {

        if (currentLevelLabel != null) {
            if (currentLevelHiding) {
                // The offset shrinks to 93% each tick and alpha is offset / height, so after n
                // ticks alpha is 0.93^n; it drops below 0.001 after 96 ticks, about 1.9 s at 20
                // ms.
                currentLevelLabel.public_offset_y *= 0.93;
                float alpha = (float) (currentLevelLabel.public_offset_y / currentLevelLabel.getHeight());
                currentLevelLabel.button.setAlpha(alpha);
                currentLevelLabel.shadow.setAlpha(alpha);

                yourScore.button.setAlpha(alpha);
                yourScore.shadow.setAlpha(alpha);

                currentLevelLabel.update();
                yourScore.update();
                // Below this threshold the banner views are set fully transparent and taken out of
                // the layout.
                if (alpha < 0.001) {
                    currentLevelLabel.button.setAlpha(0);
                    currentLevelLabel.shadow.setAlpha(0);
                    yourScore.button.setAlpha(0);
                    yourScore.shadow.setAlpha(0);

                    FrameLayout layout = (FrameLayout) findViewById(R.id.game_menu_content);
                    layout.removeView(currentLevelLabel.button);
                    layout.removeView(currentLevelLabel.shadow);
                    layout.removeView(yourScore.button);
                    layout.removeView(yourScore.shadow);
                }
            } else {
                currentLevelLabel.update();
                yourScore.update();
            }
        }

        game_buttons[0].update();
        game_buttons[1].update();
        game_buttons[2].update();

        // The presentValue check keeps the panel animating after continue clears paused, until its
        // fade-out reaches 0.
        if (mGLView.paused || presentValue != 0) {

            if (move_in) {
                // Sliding in, the remaining distance shrinks by 7% per tick toward 0.
                moveInValue *= 0.93;
                pauseLogo.public_offset_y = pauseLogo.getHeight() * -1.0 * moveInValue;
            } else {
                // Sliding out, the gap to 1 shrinks by 5% per tick, so moveInValue approaches 1
                // without reaching it.
                moveInValue = Math.max(0, 1 - (1 - moveInValue) * 0.95);
                pauseLogo.public_offset_y = pauseLogo.getHeight() * -1.0 * moveInValue;
            }

            pauseLogo.update();

            for (int i = 0; i < 6; i++) {
                // col is -1 for the left column and +1 for the right; row is 1, 1, 3, 3, 5, 5, so
                // the top row travels a full button width and lower rows a third and a fifth; with
                // width 216 and moveInValue 0.5, button 0 is offset -108 px and button 4 about
                // -21.6 px.
                int col = ((i % 2) * 2 - 1);
                int row = i - i % 2 + 1;
                pauseButtons[i].public_offset_x = pauseButtons[i].getWidth() * col * moveInValue / row;
                pauseButtons[i].update();
            }

            if (show) {
                presentValue = Math.min(presentValue + 0.05, 1);
            } else {
                presentValue = Math.max(presentValue - 0.05, 0);
                // At presentValue 0 the panel becomes GONE, and with paused false this block stops
                // running.
                if (presentValue == 0) {
                    pauseView.setVisibility(View.GONE);
                }
            }

            pauseView.setAlpha((float)presentValue);

        }

        findViewById(R.id.game_menu_content).invalidate();

    }


    /**
     * Ignores presses while paused, so the game buttons under the panel do nothing until continue
     * is pressed.
     */
    private void gameButtonPressed(int num) {

        if (!mGLView.paused) {
            if (num == 0) {
                mGLView.cancelPressed();
            } else if (num == 1) {

                // Each pause restarts the animation from a transparent panel with the logo and
                // buttons fully off position.
                pauseView.setVisibility(View.VISIBLE);

                mGLView.paused = true;
                move_in = true;
                show = true;
                presentValue = 0;
                moveInValue = 1;

            } else if (num == 2) {

                // eraserMode is read before eraserPressed toggles it, so an eraser that is on now
                // gets the off image and default z 0.3, and one that is off gets the on image and
                // z 0.
                if (mGLView.eraserMode) {
                    game_buttons[2].setBackground(ContextCompat.getDrawable(this, R.drawable.game_button_eraser_off));
                    game_buttons[2].setDefZ(0.3);
                } else {
                    game_buttons[2].setBackground(ContextCompat.getDrawable(this, R.drawable.game_button_eraser_on));
                    game_buttons[2].setDefZ(0);
                }

                mGLView.eraserPressed();
            }
        }
    }

    /**
     * Handles the six pause-panel buttons by index; the three exits share the exiting guard and
     * switch blackScreenTimer to a fade-out.
     */
    private void pauseButtonPressed(int num) {

        if (num == 0) {
            // Only flags change here; update() slides the panel out and fades it over the next
            // ticks.
            mGLView.paused = false;
            move_in = false;
            show = false;

        } else if (num == 1) {
            if (!exiting) {
                exiting = true;

                blackScreenTimer.cancel(); // the fade-in may still run
                blackScreenTimer = new Timer();
                blackScreenTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideToLevels();
                            }
                        });
                    }
                }, 0, Constants.blackScreenTimerDelay);
            }

        } else if (num == 2) {

            // The toggle is stored under "sounds_on"; commit writes synchronously and the button
            // image is swapped to match.
            Variables.sounds_on = (!Variables.sounds_on);

            SharedPreferences settings = getSharedPreferences("gameInfo", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("sounds_on", Variables.sounds_on);

            editor.commit();

            if (!Variables.sounds_on) {
                pauseButtons[2].setBackground(R.drawable.sounds_off , this);
                pauseButtons[2].setShadow(R.drawable.sounds_off_shadow , this);
            } else {
                pauseButtons[2].setBackground(R.drawable.sounds_on , this);
                pauseButtons[2].setShadow(R.drawable.sounds_on_shadow , this);
            }

        } else if (num == 3) {

            Variables.music_on = (!Variables.music_on);

            SharedPreferences settings = getSharedPreferences("gameInfo", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("music_on", Variables.music_on);

            editor.commit();

            // Turning music on restarts the background track from its beginning; turning it off
            // pauses it.
            if (Variables.music_on) {
                Variables.backgroundMusic.seekTo(0);
                Variables.backgroundMusic.start();
                pauseButtons[3].setBackground(R.drawable.music_on , this);
                pauseButtons[3].setShadow(R.drawable.music_on_shadow , this);
            } else {
                Variables.backgroundMusic.pause();
                pauseButtons[3].setBackground(R.drawable.music_off , this);
                pauseButtons[3].setShadow(R.drawable.music_off_shadow , this);
            }

        } else if (num == 4) {
            if (!exiting) {
                exiting = true;

                blackScreenTimer.cancel(); // the fade-in may still run
                blackScreenTimer = new Timer();
                blackScreenTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideToGame();
                            }
                        });
                    }
                }, 0, Constants.blackScreenTimerDelay);
            }
        } else if (num == 5) {
            if (!exiting) {

                SharedPreferences settings = getSharedPreferences("gameInfo", 0);
                // Reads a stored int under a fixed key; the purchase screen opens instead of
                // skipping when it differs from a fixed value and the next level would be past 20,
                // and exiting stays false so the panel keeps working.
                int tempScore = settings.getInt("Level_1_0_result", 0);

                if (tempScore != 93 && Variables.currentLevelNumber + 1 > 20) {
                    Intent intent = new Intent(this, PurchaseActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);

                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
                else {

                    exiting = true;

                    // The level number is capped at 40, so skipping from level 40 reloads level
                    // 40.
                    Variables.currentLevelNumber = Math.min(40, Variables.currentLevelNumber + 1);

                    blackScreenTimer.cancel(); // the fade-in may still run
                    blackScreenTimer = new Timer();
                    blackScreenTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideToGame();
                                }
                            });
                        }
                    }, 0, Constants.blackScreenTimerDelay);

                }
            }
        }
    }

    /**
     * Reads levels/<easy|medium|hard>/Level_<n>.txt; sections are separated by lines starting with
     * "//", and the stage counter picks how each line is parsed.
     */
    private void loadLevel() {
        AssetManager am = getAssets();

        InputStream inputStream;
        try {
            String difficulty[] = {"easy" , "medium" , "hard"};

            inputStream = am.open("levels/" + difficulty[Variables.currentDifficulty] + "/Level_" + Variables.currentLevelNumber + ".txt");

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String s = reader.readLine();

            ArrayList<Point> newPoints = new ArrayList<Point>();

            String[] stringDigits;
            int stage = 0;


            // Lines before the first "//" are stage 0 and ignored; then come points, point
            // targets, line targets, arc targets, the two-star value and the three-star value,
            // after which stage 7 ends the loop.
            while (stage != 7) {
                // The "//" that closes stage 1 turns every point read so far into one
                // Construction.
                if (s.startsWith("//")) {
                    if (stage == 1) {
                        mGLView.addConstruction(new Construction(newPoints));
                    }
                    stage++;
                } else {
                    stringDigits = s.split(" ");

                    if (stage == 1) {

                        double x = Double.parseDouble(stringDigits[0]);
                        double y = Double.parseDouble(stringDigits[1]);
                        Point newPoint = new Point(x, y);

                        // Any token after x and y marks the point as undeleting; each point also
                        // gets the next objectsCount as its number.
                        if (stringDigits.length > 2)
                            newPoint.isUndeleting = true;

                        newPoint.num = mGLView.objectsCount;
                        mGLView.objectsCount++;
                        newPoints.add(newPoint);


                    } else if (stage == 2) {
                        double x = Double.parseDouble(stringDigits[0]);
                        double y = Double.parseDouble(stringDigits[1]);

                        // targetsCount is incremented before use, so each target is numbered with
                        // the new count; stages 2 to 4 share this counter.
                        mGLView.targetsCount++;
                        GameTarget newTarget = new GameTarget(new Point(x, y), mGLView.targetsCount);

                        mGLView.targets.add(newTarget);

                    } else if (stage == 3) {
                        double x1 = Double.parseDouble(stringDigits[0]);
                        double y1 = Double.parseDouble(stringDigits[1]);

                        double x2 = Double.parseDouble(stringDigits[2]);
                        double y2 = Double.parseDouble(stringDigits[3]);

                        mGLView.targetsCount++;
                        Line targetLine = new Line(new PlanePoint(x1, y1), new PlanePoint(x2, y2));

                        GameTarget newTarget = new GameTarget(targetLine, mGLView.targetsCount);

                        mGLView.targets.add(newTarget);

                    } else if (stage == 4) {
                        double x = Double.parseDouble(stringDigits[0]);
                        double y = Double.parseDouble(stringDigits[1]);
                        double r = Double.parseDouble(stringDigits[2]);

                        // Arc lines read "x y r start finish", with both angles parsed as
                        // integers.
                        int startAngle = Integer.parseInt(stringDigits[3]);
                        int finishAngle = Integer.parseInt(stringDigits[4]);

                        mGLView.targetsCount++;
                        Arc targetArc = new Arc(new PlanePoint(x, y), r, startAngle, finishAngle);

                        GameTarget newTarget = new GameTarget(targetArc, mGLView.targetsCount);

                        mGLView.targets.add(newTarget);

                    } else if (stage == 5) {

                        // Each line in this section overwrites the two-star value, so the last one
                        // wins.
                        mGLView.twoStarsResult = Integer.parseInt(stringDigits[0]);
                        target_labels[1].button.setText(Integer.toString(mGLView.twoStarsResult));

                    } else if (stage == 6) {
                        mGLView.threeStarsResult = Integer.parseInt(stringDigits[0]);
                        target_labels[0].button.setText(Integer.toString(mGLView.threeStarsResult));
                        // The first line of this section is enough: stage becomes 7 and the loop
                        // stops without needing a closing "//".
                        stage++;
                    }
                }
                // If the file ends before stage 7, readLine returns null and the next startsWith
                // throws; the catch below then prints it and the level stays as parsed up to that
                // point.
                s = reader.readLine();
            }
            reader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks all touches on the window; on easy levels 1 and 2 it also hides the hand and stops
     * its timer, relying on onResume having created them.
     */
    public void levelFinished() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        if (Variables.currentDifficulty == 0 && Variables.currentLevelNumber < 3) {
            tutorialImage.setVisibility(View.INVISIBLE);

            tutorialTimer.cancel();
            tutorialTimer.purge();
        }
    }

    /**
     * May be called off the UI thread, so fin is posted to it.
     */
    public void centralised() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fin();
            }
        });

    }

    private void fin() {

        // Set before finish() so that the onPause triggered by finishing saves the screenshot.
        levelFinished = true;

        Intent i = new Intent(GameMenu.this, LevelFinishedMenu.class);
        startActivity(i);

        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        finish();
    }

    /**
     * Writes Variables.finalScreenshot as temp.png under external storage plus
     * Constants.screenshotPath, creating the folder if needed and replacing any earlier file; PNG
     * is lossless, so the quality value 100 does not change the output.
     */
    public static void saveBitmap() {

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + Constants.screenshotPath);
        myDir.mkdirs();
        File file = new File(myDir, "temp.png");
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            Variables.finalScreenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only after fin: the last screenshot is put behind the views, and a separate thread copies
     * the root view's drawing cache into finalScreenshot and saves it.
     */
    @Override
    protected void onPause() {
        if (levelFinished) {
            // Called from onPause on the UI thread, so runOnUiThread runs this at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView img = (ImageView) findViewById(R.id.game_menu_background_screenshot);
                    img.setImageBitmap(Variables.lastScreenshot);
                    img.setVisibility(View.VISIBLE);
                    img.invalidate();
                }
            });

            Thread save_screenshot = new Thread() {
                public void run() {
                    View v = GameMenu.this.getWindow().getDecorView().getRootView();
                    Variables.finalScreenshot = Bitmap.createBitmap(v.getDrawingCache());
                    saveBitmap();
                }
            };
            save_screenshot.start();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Stops this activity's polling timer, the GL view's timer and the hint timer if one was
        // created.
        update_timer.cancel();
        update_timer.purge();
        mGLView.update_timer.cancel();
        if (tutorialTimer != null) tutorialTimer.cancel();

    }

    /**
     * Level 1 hint cycle of 2.2 step units: frames 0 to 3 by 0.48, hold frame 3 until 0.7, slide
     * two cells right until 1.4, then frames 3, 2, 1, 0 until 2.2, when position and rotation
     * reset.
     */
    private void makeFirstTutorial(){
        double stages[] = {0.4 , 0.44 , 0.48 , 0.7 , 1.4 , 1.6 , 1.64 , 1.68, 2.2};
        tutorialStep +=  0.01;
        // Wrapping to 0 also returns the hand one cell left of centre and to its starting tilt.
        if (tutorialStep >= stages[stages.length - 1]) {
            tutorialStep = 0;
            tutorialImage.setX((float) ((screen_width - tutorialSize) / 2.0 - cellSize));
            tutorialImage.setRotation(-7.5f);
        }

        if (tutorialStep < stages[0]) {
            if (tutorialStage != 0) {
                tutorialImage.setImageBitmap(tutorialImages[0]);
                tutorialStage = 0;
            }
        } else if (tutorialStep < stages[1]){
            if (tutorialStage != 1){
                tutorialImage.setImageBitmap(tutorialImages[1]);
                tutorialStage = 1;
            }
        } else if (tutorialStep < stages[2]) {
            if (tutorialStage != 2) {
                tutorialImage.setImageBitmap(tutorialImages[2]);
                tutorialStage = 2;
            }
        } else if (tutorialStep < stages[3]) {
            if (tutorialStage != 3) {
                tutorialImage.setImageBitmap(tutorialImages[3]);
                tutorialStage = 3;
            }
        } else if (tutorialStep < stages[4]) {

            // x runs from 0 to 1 across the slide; the cubic applies up to 0.613 and the quadratic
            // after it, both giving about 0.513 at 0.613, and the quadratic reaches 1 at x = 1
            // with zero slope.
            double x = (tutorialStep - stages[3]) / (stages[4] - stages[3]);
            double value;
            if (x > 0.613)
                value = -3.25 * x * x + 6.5 *x - 2.25;
            else
                value = 2.2276101112365723 * x * x * x;
            // value 0 to 1 maps to centre minus one cell through centre plus one cell.
            double newX = (screen_width - tutorialSize) / 2.0 - cellSize + 2 * cellSize * value;

            tutorialImage.setX((float)newX);

            // The tilt moves linearly from -7.5° at x = 0 to +7.5° at x = 1.
            double angle = -7.5 + 180 * x / 12;

            tutorialImage.setRotation((float)angle);

        } else if (tutorialStep < stages[5]) {
            if (tutorialStage != 5) {
                tutorialImage.setImageBitmap(tutorialImages[3]);
                tutorialStage = 5;
            }
        } else if (tutorialStep < stages[6]) {
            if (tutorialStage != 6) {
                tutorialImage.setImageBitmap(tutorialImages[2]);
                tutorialStage = 6;
            }
        } else if (tutorialStep < stages[7]) {
            if (tutorialStage != 7) {
                tutorialImage.setImageBitmap(tutorialImages[1]);
                tutorialStage = 7;
            }
        } else if (tutorialStep < stages[8]) {
            if (tutorialStage != 8) {
                tutorialImage.setImageBitmap(tutorialImages[0]);
                tutorialStage = 8;
            }
        }
    }


    /**
     * Level 2 hint cycle of 2.6 units: frames 0 to 3 by 0.48, back to 0 by 0.9, up to 3 again by
     * 0.98, hold until 1.2, slide 1.5 cells right from centre until 1.8, then frames 3, 2, 1, 0
     * until the cycle resets.
     */
    private void makeSecondTutorial(){
        double stages[] = {0.4 , 0.44 , 0.48 , 0.7 , 0.74 , 0.78 , 0.9 , 0.94 , 0.98 , 1.2 , 1.8 , 2.1 , 2.14 ,2.18 , 2.6};
        tutorialStep +=  0.01;
        if (tutorialStep >= stages[stages.length - 1]) {
            tutorialStep = 0;
            tutorialImage.setX(((float)(screen_width - tutorialSize) / 2));
            tutorialImage.setRotation(-7.5f);
        }

        if (tutorialStep < stages[0]) {
            if (tutorialStage != 0) {
                tutorialImage.setImageBitmap(tutorialImages[0]);
                tutorialStage = 0;
            }
        } else if (tutorialStep < stages[1]){
            if (tutorialStage != 1){
                tutorialImage.setImageBitmap(tutorialImages[1]);
                tutorialStage = 1;
            }
        } else if (tutorialStep < stages[2]) {
            if (tutorialStage != 2) {
                tutorialImage.setImageBitmap(tutorialImages[2]);
                tutorialStage = 2;
            }
        } else if (tutorialStep < stages[3]) {
            if (tutorialStage != 3) {
                tutorialImage.setImageBitmap(tutorialImages[3]);
                tutorialStage = 3;
            }
        } else if (tutorialStep < stages[4]) {
            if (tutorialStage != 4) {
                tutorialImage.setImageBitmap(tutorialImages[2]);
                tutorialStage = 4;
            }
        } else if (tutorialStep < stages[5]) {
            if (tutorialStage != 5) {
                tutorialImage.setImageBitmap(tutorialImages[1]);
                tutorialStage = 5;
            }
        } else if (tutorialStep < stages[6]){
            if (tutorialStage != 6){
                tutorialImage.setImageBitmap(tutorialImages[0]);
                tutorialStage = 6;
            }
        } else if (tutorialStep < stages[7]) {
            if (tutorialStage != 7) {
                tutorialImage.setImageBitmap(tutorialImages[1]);
                tutorialStage = 7;
            }
        } else if (tutorialStep < stages[8]) {
            if (tutorialStage != 8) {
                tutorialImage.setImageBitmap(tutorialImages[2]);
                tutorialStage = 8;
            }
        } else if (tutorialStep < stages[9]) {
            if (tutorialStage != 9) {
                tutorialImage.setImageBitmap(tutorialImages[3]);
                tutorialStage = 9;
            }
        } else if (tutorialStep < stages[10]) {

            // Same easing as makeFirstTutorial, with the cubic coefficient given to five decimals;
            // at x = 1 the hand is 1.5 cells right of centre.
            double x = (tutorialStep - stages[9]) / (stages[10] - stages[9]);
            double value;
            if (x > 0.613)
                value = -3.25 * x * x + 6.5 *x - 2.25;
            else
                value = 2.22761 * x * x * x;

            double newX = (screen_width - tutorialSize) / 2.0 + 1.5 * cellSize * value;
            tutorialImage.setX((float)newX);

            double angle = -7.5 + 180 * x / 12;

            tutorialImage.setRotation((float)angle);

        } else if (tutorialStep < stages[11]) {
            if (tutorialStage != 11) {
                tutorialImage.setImageBitmap(tutorialImages[3]);
                tutorialStage = 11;
            }
        } else if (tutorialStep < stages[12]) {
            if (tutorialStage != 12) {
                tutorialImage.setImageBitmap(tutorialImages[2]);
                tutorialStage = 12;
            }
        } else if (tutorialStep < stages[13]) {
            if (tutorialStage != 13) {
                tutorialImage.setImageBitmap(tutorialImages[1]);
                tutorialStage = 13;
            }
        } else if (tutorialStep < stages[14]) {
            if (tutorialStage != 14) {
                tutorialImage.setImageBitmap(tutorialImages[0]);
                tutorialStage = 14;
            }
        }
    }

}
