/*
 * Builds the main menu. On the first pass it loads the background music and sound effects into
 * Variables and increments a launch counter; every pass then sizes and places a logo, a play
 * button, three difficulty buttons, one submenu button and four settings buttons from the screen
 * size and Variables.asp_ofs. A 20 ms timer runs update() on the UI thread, which moves each
 * button by its public offsets according to flags that the press callbacks set. Pressing play
 * slides it down and the difficulty buttons then rise one by one; picking one fades blackScreen to
 * opaque and opens LevelsActivity. The submenu button slides the settings column in or out.
 */
package bravirex.canyoudrawit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class MainMenu extends GameServicesActivity implements
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private ShakingButton logo, play_button;
    private ShakingButton difficulty_buttons[];
    /**
     * Number of difficulty buttons, counted from index 0, that update() may slide upward; the
     * thread in startDifficulty raises it to 3.
     */
    private int difficulty_shown = 0;
    private ShakingButton submenu_buttons[];
    private ShakingButton settings_buttons[];

    /**
     * These three flags run in one direction: a play press sets hiding, and once the play button
     * is off screen update() sets hided and showing.
     */
    private boolean play_button_hiding = false;
    private boolean play_button_hided = false;
    private boolean difficulty_showing = false;
    /**
     * True means that settings button slides toward, or rests at, settings_max_offset off the left
     * edge; all four start hidden.
     */
    private boolean setting_button_hided[] = new boolean[]{true, true, true, true};

    private Timer update_timer;
    /**
     * Guards so that only the first difficulty press and the first play press take effect.
     */
    private boolean difficultyChoosed = false;
    private boolean playPressed = false;
    private ImageView blackScreen;
    /**
     * Holds the fade-in timer from onStart until difficultyPressed replaces it with the fade-out
     * timer.
     */
    private Timer blackScreenTimer;

    private double screen_height;

    private boolean mResolvingConnectionFailure = false;
    private boolean mAutoStartSignInFlow = true;
    private boolean mSignInClicked = false;
    private static int RC_SIGN_IN = 9001;
    /**
     * Negative x offset that parks the settings buttons to the left of the screen; set in
     * onCreate.
     */
    private double settings_max_offset;


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super .onCreate(savedInstanceState);
        // The "gameInfo" file holds music_on, sounds_on and runNumber; settingsPressed writes
        // music_on back to the same file.
        SharedPreferences settings = getSharedPreferences("gameInfo", 0);

        // needToSetUp is cleared at the end of onCreate, so audio loading and the run counter
        // happen only on the first pass.
        if (Variables.needToSetUp) {
            Variables.music_on = settings.getBoolean("music_on", true);
            Variables.sounds_on = settings.getBoolean("sounds_on", true);

            //Music init
            try {
                AssetFileDescriptor afd = getAssets().openFd("sounds/BackgroundSound.mp3");
                Variables.backgroundMusic = new MediaPlayer();
                Variables.backgroundMusic.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                Variables.backgroundMusic.prepare();
                Variables.backgroundMusic.setLooping(true);
                Variables.backgroundMusic.setVolume(0.5f, 0.5f);
                Variables.backgroundMusic.seekTo(0);
                if (Variables.music_on)
                Variables.backgroundMusic.start();

                // Only API level 21 takes the builder path; every other level uses the constructor
                // with 5 streams on STREAM_MUSIC.
                if (Build.VERSION.SDK_INT == 21) {
                    SoundPool.Builder spb = new SoundPool.Builder();
                    spb.setMaxStreams(5);
                    Variables.soundPool = spb.build();
                }
                else {
                    Variables.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
                }
                AssetManager am = getAssets();
                Variables.circleAdded = Variables.soundPool.load(am.openFd("sounds/CircleAdded.wav"), 1);
                Variables.lineAdded = Variables.soundPool.load(am.openFd("sounds/LineAdded.wav"), 1);
                Variables.pointTouched = Variables.soundPool.load(am.openFd("sounds/PointTouched.wav"), 1);
                Variables.levelSolved = Variables.soundPool.load(am.openFd("sounds/LevelSolved.mp3"), 1);
                Variables.starReached = new int[3];
                Variables.starReached[0] = Variables.soundPool.load(am.openFd("sounds/Star_1.mp3"), 1);
                Variables.starReached[1] = Variables.soundPool.load(am.openFd("sounds/Star_2.mp3"), 1);
                Variables.starReached[2] = Variables.soundPool.load(am.openFd("sounds/Star_3.mp3"), 1);
            }
            catch (Exception ex) {
                // Any failure skips the rest of the loads in the try block, but the run counter
                // below is still incremented.
                ex.printStackTrace();
            }

            // A missing key reads as 0, so the first recorded run stores 1; commit writes
            // synchronously.
            int runNumber = settings.getInt("runNumber", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("runNumber", runNumber+1);
            editor.commit();
        }

        setContentView(R.layout.activity_main_menu);

        //Default init
        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        blackScreen = (ImageView) findViewById(R.id.main_menu_blackscreen);

        double screen_width = size.x;
        screen_height = size.y;
        BitmapDecoder.screen_width = (int) screen_width;

        //Aspect ratio correction
        Variables.asp_ofs = (screen_height/screen_width - 1.333333)/0.4416669999999998;

        //Logo init
        BitmapDrawable logoImage = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.game_logo);
        double image_height = logoImage.getBitmap().getHeight();
        double image_width = logoImage.getBitmap().getWidth();

        // With width 1080 and asp_ofs 0 the logo is 972 wide, so logo_x is 54 and logo_y is 108.
        double logo_width = screen_width * (0.9 + 0.05*Variables.asp_ofs);//aspect ratio correction
        double logo_height = image_height / image_width * logo_width;
        //     Logo will be in the middle of the screen
        double logo_x = (screen_width - logo_width) / 2;
        double logo_y = logo_x * (2 + 4*Variables.asp_ofs);

        // Static and shared by every ShakingButton; set before the first button is created here
        // and reused below as the margin for the submenu and settings buttons.
        ShakingButton.shadow_offset_x = (float) (0.035*screen_width);
        ShakingButton.shadow_offset_y = ShakingButton.shadow_offset_x * (-2);
        logo = new ShakingButton(this, (int)logo_width, (int)logo_height, (float)logo_x, (float)logo_y, 1);

        logo.setBackground(R.drawable.game_logo, this);
        logo.setShadow(R.drawable.game_logo_shadow, this);
        logo.setMotion(0, new Motion(-2.864788975654116, 1.2857142857142858,0.25));
        logo.setMotion(3, new Motion(1, 0.2, 2/6.0));

        //Play button init
        FrameLayout layout = (FrameLayout) findViewById(R.id.main_menu_content);
        layout.addView(logo.shadow);
        layout.addView(logo.button);
        BitmapDrawable playImage = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.play_button);
        image_height = playImage.getBitmap().getHeight();
        image_width = playImage.getBitmap().getWidth();

        double play_width = screen_width / (2.5 - 0.5*Variables.asp_ofs);//aspect ratio correction
        double play_height = image_height / image_width * play_width;
        //     Play button will be in the down-middle of the screen
        double play_x = (screen_width - play_width) / 2;
        // Leaves half a button height below the play button; at width 1080 and asp_ofs 0 the
        // button is 432 wide.
        double play_y = screen_height - 1.5 * play_height;

        play_button = new ShakingButton(this, (int)play_width, (int)play_height, (float)play_x, (float)play_y, 1);
        play_button.setBackground(R.drawable.play_button, this);
        play_button.setShadow(R.drawable.play_shadow, this);

        play_button.setMotion(0, new Motion(0, 3.6, 1));
        play_button.setMotion(1, new Motion(0, play_width/(15 + 15*Variables.asp_ofs), 1/3.0));
        play_button.setMotion(2, new Motion(0, play_width/(30 + 30*Variables.asp_ofs), 1/3.0));
        play_button.isPressable(true, new Callable<Void>() {
            public Void call() throws Exception {playButtonPressed(); return null;}});

        //Difficulty buttons ini
        difficulty_buttons = new ShakingButton[3];
        BitmapDrawable difficulty_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.difficulty_easy);
        double difficulty_image_width = difficulty_image.getBitmap().getWidth();
        double difficulty_image_height = difficulty_image.getBitmap().getHeight();
        double difficulty_width = screen_width / (2.3 - 0.6*Variables.asp_ofs);
        double difficulty_height = difficulty_image_height / difficulty_image_width * difficulty_width;

        double difficulty_x = (screen_width - difficulty_width) / 2;
        int[] difficulty_drawable = new int[]{R.drawable.difficulty_easy, R.drawable.difficulty_medium, R.drawable.difficulty_hard};
        for (int i = 0; i < 3; i++) {
            // border is measured in button heights up from the bottom; with asp_ofs 0, easy (i=0)
            // gets 4, medium 2.75 and hard 1.5, so easy sits highest.
            double border = 1.5 + 0.3*Variables.asp_ofs + (0.25 + 0.05*Variables.asp_ofs)*(2-i) + (2-i);
            double difficulty_y = (screen_height - border * difficulty_height);
            difficulty_buttons[i] = new ShakingButton(
                    this, (int)difficulty_width, (int)difficulty_height, (float)difficulty_x, (float)difficulty_y, 1);
            // Pushes each button's drawn y to 1.1 × screen_height, below the bottom edge, and
            // update() later decays the offset back to 0.
            difficulty_buttons[i].public_offset_y = screen_height*1.1 - difficulty_y;
            // A fresh local per iteration, so each callback captures its own index instead of the
            // changing loop variable.
            int num = i;
            difficulty_buttons[i].setBackground(difficulty_drawable[i], this);
            difficulty_buttons[i].setShadow(R.drawable.difficulty_shadow, this);
            difficulty_buttons[i].setMotion(0, new Motion(0, 1.0588235294117647, 0.25));
            difficulty_buttons[i].isPressable(true, new Callable<Void>() {
                public Void call() throws Exception {difficultyPressed(num); return null;}});

            layout.addView(difficulty_buttons[i].shadow);
            layout.addView(difficulty_buttons[i].button);
        }

        // Only the first pass shows the play button; later passes zero the offsets so the
        // difficulty buttons are in place at once.
        if (Variables.needToSetUp) {
            layout.addView(play_button.shadow);
            layout.addView(play_button.button);
        }
        else {
            difficulty_buttons[0].public_offset_y = 0;
            difficulty_buttons[1].public_offset_y = 0;
            difficulty_buttons[2].public_offset_y = 0;
        }

        //Submenu buttons init
        int n = 1;
        submenu_buttons = new ShakingButton[n];
        // With asp_ofs 0 the square submenu button is one ninth of the screen width.
        double submenu_width = screen_width / (9.0 - 1.0*0.05 * Variables.asp_ofs);//aspect ratio correction
        double submenu_height = 1.0*submenu_width;
        // The bottom margin equals shadow_offset_x, matching the left margin that submenu_x gives
        // index 0.
        double submenu_y = screen_height - submenu_height - ShakingButton.shadow_offset_x;

        int[] submenu_drawable = new int[]{R.drawable.submenu_settings, R.drawable.submenu_about};
        for (int i = 0; i < n; i++) {
            // Index 0 sits at the left margin; the term scaled by i would place a second button at
            // the right margin.
            double submenu_x = ShakingButton.shadow_offset_x + 1.0*(screen_width - 2.0*ShakingButton.shadow_offset_x - submenu_width)*i;
            submenu_buttons[i] = new ShakingButton(
                    this, (int)submenu_width, (int)submenu_height, (float)submenu_x, (float)submenu_y, 0.3);
            submenu_buttons[i].setBackground(ContextCompat.getDrawable(this, submenu_drawable[i]));
            submenu_buttons[i].setShadow(ContextCompat.getDrawable(this, R.drawable.submenu_shadow));
            submenu_buttons[i].button.setId(i);
            submenu_buttons[i].isPressable(true, new Callable<Void>() {
                public Void call() throws Exception {submenuPressed(0); return null;}});

            layout.addView(submenu_buttons[i].shadow);
            layout.addView(submenu_buttons[i].button);
        }

        //Settings buttons init
        int m = 4;
        settings_buttons = new ShakingButton[m];
        double settings_width = screen_width * (0.10 - 0.005 + 0.023*Variables.asp_ofs);//aspect ratio correction
        double settings_height = settings_width * 1.0;
        // Centers the settings column horizontally on the submenu button.
        double settings_x = ShakingButton.shadow_offset_x + (submenu_width - settings_width) / 2;

        int[] settings_drawable = new int[]{R.drawable.submenu_leaderboards, R.drawable.achievements, R.drawable.submenu_music, R.drawable.submenu_purchase};
        for (int i = 0; i < m; i++) {
            // Spacing is 1.25 button heights per step: i=3 gets border 1, and i=0 gets 4.75, so
            // index 0 sits highest; the whole column starts 1.75 submenu heights above the bottom.
            double border = 1.0 + 0.25*(m-i-1) + (1.0)*(m-i-1);
            double settings_y = screen_height - settings_height*border - 1.75*submenu_height;
            settings_buttons[i] = new ShakingButton(
                    this, (int)settings_width, (int)settings_height, (float)settings_x, (float)settings_y, 0.3);

            settings_buttons[i].setBackground(ContextCompat.getDrawable(this, settings_drawable[i]));
            settings_buttons[i].setShadow(ContextCompat.getDrawable(this, R.drawable.submenu_shadow));
            // Enough to hide the button plus its shadow; the value is the same on every iteration.
            settings_max_offset = - settings_width - 4*ShakingButton.shadow_offset_x;
            settings_buttons[i].public_offset_x = settings_max_offset;
            int num = i;
            settings_buttons[i].isPressable(true, new Callable<Void>() {
                public Void call() throws Exception {settingsPressed(num); return null;}});

            layout.addView(settings_buttons[i].shadow);
            layout.addView(settings_buttons[i].button);
        }

        //Start of the update method
        update_timer = new Timer();
        // The timer thread only posts to the UI thread, so update() touches views on the UI
        // thread; the period is 20 ms.
        update_timer.schedule(new TimerTask() {
            @Override public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run () {update();}
                });
            }
        }, 0, 20);//50hz

        // Cleared last, so every earlier needToSetUp check in this pass still sees the first-pass
        // value.
        Variables.needToSetUp = false;

        System.gc();
    }
    @Override
    protected void onStart () {
        super.onStart();
        // Fade-in: alpha drops by 0.08 every 40 ms, so from 1 it reaches 0 after 13 ticks, about
        // 0.5 s.
        final Timer fadeInTimer = new Timer();
        final Runnable hideBlackscreen = new Runnable() {
            public void run () {
                // Clamping to 0 makes the exact equality test below reachable, which stops the
                // timer.
                float alpha = (float) Math.max(blackScreen.getAlpha() - 0.08, 0);
                blackScreen.setAlpha(alpha);
                if (alpha == 0) fadeInTimer.cancel();
            }
        };

        TimerTask task = new TimerTask() {
            @Override public void run() {
                runOnUiThread(hideBlackscreen);
            }
        };
        // Kept so that difficultyPressed can cancel the fade-in before it starts fading out.
        blackScreenTimer = fadeInTimer;
        blackScreenTimer.schedule(task, 0, 40);
    }
    @Override
    protected void onResume () {
        super.onResume();
        System.gc();
    }
    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Stops posting update() to an activity that is being destroyed.
        update_timer.cancel();
    }

    /**
     * Runs every 40 ms during the fade-out: alpha rises by 0.1 per call, clamped to exactly 1, and
     * the call after that reaches 1 stops both timers and replaces this activity with
     * LevelsActivity without a transition.
     */
    private void hide () {
        float alpha = blackScreen.getAlpha();
        if (alpha == 1) {
            blackScreenTimer.cancel();
            blackScreenTimer.purge();
            update_timer.cancel();
            update_timer.purge();
            Intent intent = new Intent(this, LevelsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            setVisible(false);
            finish();
            overridePendingTransition(0, 0);
        } else {
            alpha = (float)Math.min(alpha + 0.1, 1);
            blackScreen.setAlpha(alpha);
        }
    }

    /**
     * Called every 20 ms on the UI thread. It advances each button's public offset by one
     * animation step, then lets every button apply its own update.
     */
    public void update() {
        logo.update();

        if (play_button_hiding) {
            // Accelerating drop: with asp_ofs 0 the offset goes 0 → 2.8 → 5.68 → 8.66 px, each
            // step being 1.03 × the previous offset plus 2.8.
            play_button.public_offset_y = (
                    play_button.public_offset_y*(1.03 + 0.01*Variables.asp_ofs) + 0.02*(140 - 20*Variables.asp_ofs))*1;//aspect ratio correction
            // Fires once, when the button's top is half its height below the screen bottom;
            // play_button_hided keeps startDifficulty from starting twice.
            if (play_button.getY() + play_button.getYoffset() + play_button.public_offset_y
                    > screen_height + play_button.getHeight()/2.0 && !play_button_hided) {
                play_button_hided = true;
                play_button_hiding = false;
                difficulty_showing = true;
                startDifficulty();
            }
        }
        play_button.update();

        if (difficulty_showing) {
            double sum_offset = 0;
            // Only the first difficulty_shown buttons move; each offset shrinks by 4% per tick and
            // snaps to 0 below 0.5 px.
            for (int i = 0; i < difficulty_shown; i++) {
                if (difficulty_buttons[i].public_offset_y > 0) {
                    difficulty_buttons[i].public_offset_y *= 0.96;
                    if (difficulty_buttons[i].public_offset_y < 0.5)
                        difficulty_buttons[i].public_offset_y = 0;
                }
                sum_offset += difficulty_buttons[i].public_offset_y;
            }
            // Stops once at least one button is released and every released button has settled at
            // 0.
            if (sum_offset == 0 && difficulty_shown != 0) difficulty_showing = false;
        }
        difficulty_buttons[0].update();
        difficulty_buttons[1].update();
        difficulty_buttons[2].update();

        submenu_buttons[0].update();

        for (int i = 0; i < 4; i++) {
            double xOffset = settings_buttons[i].public_offset_x;

            if (setting_button_hided[i] && xOffset > settings_max_offset)
            {
                // Hidden: the gap to settings_max_offset shrinks by 5% per tick; with max −200, a
                // button at 0 goes to −10, then −19.5.
                settings_buttons[i].public_offset_x = Math.max(settings_max_offset, settings_max_offset - (settings_max_offset - xOffset)*0.95);
            }
            else if (!setting_button_hided[i] && xOffset < 0)
            {
                // Shown: the offset shrinks by 7% per tick toward 0, with a clamp so it never goes
                // past 0.
                settings_buttons[i].public_offset_x = Math.min(0, 0.93*xOffset);
            }
        }
        settings_buttons[0].update();
        settings_buttons[1].update();
        settings_buttons[2].update();
        settings_buttons[3].update();

        // Forces the content layout to redraw with the new offsets.
        findViewById(R.id.main_menu_content).invalidate();
    }

    private void playButtonPressed () {
        if (!playPressed) {
            playPressed = true;
            play_button.button.setEnabled(false);
            // The difficulty buttons are added before the play button, so they are raised here to
            // draw above it.
            difficulty_buttons[0].button.bringToFront();
            difficulty_buttons[1].button.bringToFront();
            difficulty_buttons[2].button.bringToFront();
            play_button_hiding = true;
        }
    }

    /**
     * A background thread releases the difficulty buttons for update() at 300 ms intervals, easy
     * first.
     */
    private void startDifficulty () {
        Thread show_difficulties = new Thread() {
            public void run () {
                try {
                    for (int i = 1; i < 4; i++) {
                        difficulty_shown = i;
                        sleep(300);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        show_difficulties.start();
    }

    private void submenuPressed (int num) {
        if (num == 0) {
            Thread change_direction = new Thread() {
                public void run () {
                    try {
                        for (int i = 0; i < 4; i++) {
                            // Each flip toggles one button between sliding in and sliding out; the
                            // 100 ms gaps stagger them, top button first.
                            setting_button_hided[i] = !setting_button_hided[i];
                            sleep(100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            change_direction.start();
        }
    }

    /**
     * Records the chosen difficulty and starts calling hide() every 40 ms on the UI thread until
     * it opens LevelsActivity.
     */
    private void difficultyPressed (int num) {
        if (!difficultyChoosed) {
            difficultyChoosed = true;
            Variables.currentDifficulty = num;
            final Runnable fadeToBlack = new Runnable() {
                public void run() {
                    hide();
                }
            };

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(fadeToBlack);
                }
            };
            blackScreenTimer.cancel(); // the fade-in may still run
            blackScreenTimer = new Timer();
            blackScreenTimer.schedule(task, 0, 40);
        }
    }

    private void settingsPressed (int num) {
        // Indices follow settings_drawable: 0 leaderboards, 1 achievements, 2 music, 3 purchase.
        if (num == 0) {//leaderboards
            showLeaderboard();
        }
        else if (num == 1) {
            showAchievements();
        }
        else if (num == 2) {//music
            // Persists the toggle under the key that onCreate reads on the first pass; turning
            // music on restarts it from the beginning.
            Variables.music_on = !Variables.music_on;
            SharedPreferences settings = getSharedPreferences("gameInfo", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("music_on", Variables.music_on);
            editor.commit();
            if (Variables.music_on) {
                Variables.backgroundMusic.seekTo(0);
                Variables.backgroundMusic.start();
            }
            else Variables.backgroundMusic.pause();
        }
        else if (num == 3) {
            // This menu stays on the back stack here, unlike hide(), which finishes it.
            Intent intent = new Intent(this, PurchaseActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    }
}
