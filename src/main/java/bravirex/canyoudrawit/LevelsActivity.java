/*
 * Builds a full-screen level-selection menu for the current difficulty: a difficulty logo, a back
 * button, two page arrows and forty level buttons laid out four per row and five rows per page
 * across two horizontally paged screens. Every size and position is computed in onCreate from the
 * display size and Variables.asp_ofs. A repeating timer steps the animation of each ShakingButton.
 * A second timer fades a black overlay out on start and, after a back or level press, fades it
 * back in until fully opaque, then opens MainMenu or GameMenu and finishes. Levels 21 to 40 stay
 * locked unless the stored Level_1_0_result value equals 93, and pressing a locked level opens
 * PurchaseActivity instead.
 */
package bravirex.canyoudrawit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class LevelsActivity extends MusicActivity {
    private ShakingButton sublogo;
    private ShakingButton back_to_main;
    private ShakingButton [] page_control;
    private ShakingButton [] level_buttons;
    /**
     * Set by the first accepted back or level press so that later taps cannot start a second
     * fade-out; nothing in this class resets it.
     */
    private boolean buttonPressed = false;

    /**
     * Overlay whose alpha is lowered in onStart and raised again before leaving; hideToMain and
     * hideToGame navigate only once it reads exactly 1.
     */
    ImageView blackScreen;
    /**
     * Holds whichever fade timer is running, either the fade-in from onStart or the fade-out
     * started by backToMain or loadLevel; it is cancelled before being replaced.
     */
    Timer blackScreenTimer;
    Timer update_timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // убираем заголовок окна
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_levels_menu);

        blackScreen = (ImageView) findViewById(R.id.levels_menu_blackscreen);
        Pager pager = (Pager) findViewById(R.id.levels_menu_scrollview);
        // After a touch is released the pager may have moved to the other page, so the arrows are
        // restyled to match it.
        pager.setOnTouchUpAction(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                updatePageControl();
                return null;
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);

        double screen_width = size.x;
        double screen_height = size.y;

        FrameLayout layout = (FrameLayout) findViewById(R.id.levels_menu_content);

        // подлого
        int [] sublogos = {R.drawable.sublogo_easy, R.drawable.sublogo_medium, R.drawable.sublogo_hard};
        // Both arrays are indexed by Variables.currentDifficulty, so it must be 0, 1 or 2.
        int [] sublogos_shadows = {R.drawable.sublogo_easy_shadow, R.drawable.sublogo_medium_shadow, R.drawable.sublogo_hard_shadow};
        BitmapDrawable sublogoImage = (BitmapDrawable) ContextCompat.getDrawable(this, sublogos[Variables.currentDifficulty]);
        double sublogo_image_height = sublogoImage.getBitmap().getHeight();
        double sublogo_image_width = sublogoImage.getBitmap().getWidth();

        // The logo is a fifth of the screen width high and keeps the bitmap's aspect ratio; e.g. a
        // 1920-wide screen and a 600x200 bitmap give height 384 and width 1152.
        double sublogo_height = (screen_width / 5);
        double sublogo_width = sublogo_height * sublogo_image_width / sublogo_image_height;
        // The band reserved at the top for the logo is sublogo_height times this factor, and a
        // larger asp_ofs makes it taller.
        double vertical_space_factor = 1.5+ (0.4)*Variables.asp_ofs;

        double back_to_main_height = (sublogo_height*0.6);
        // This offset centres the back button vertically within the top band, and half of it is
        // used as the button's left margin.
        double back_to_main_offset = (sublogo_height*vertical_space_factor-back_to_main_height)/2;
        // Continuing the example with asp_ofs 0: the band is 576 and the button 230.4 high with
        // offset 172.8, so it reaches 403.2 from the edge, while the margin beside the logo is
        // (1920-1152)/2 = 384; that is too small, so the logo shrinks to 1920/6.5 ≈ 295.4 high and
        // the factor becomes 1.8.
        if ((screen_width-sublogo_width)/2 < back_to_main_height+back_to_main_offset) { // пересеклись. Уменьшаем текст и изменяем space_factor
            sublogo_height = (screen_width / (6.5-(0.5)*Variables.asp_ofs));
            sublogo_width = sublogo_height * sublogo_image_width / sublogo_image_height;
            vertical_space_factor = (1.8+(0.29)*Variables.asp_ofs);
        }

        double sublogo_x = (screen_width - sublogo_width)/2;
        // The top margin is (factor - 1) * height / 2, which leaves the same gap below the logo
        // inside its band, so the logo sits in the middle of it.
        double sublogo_y = (vertical_space_factor-1)*sublogo_height/2;
        sublogo = new ShakingButton(this, (int) sublogo_width, (int) sublogo_height,  (float) sublogo_x, (float) sublogo_y, 0.6);
        sublogo.setBackground(sublogos[Variables.currentDifficulty], this);
        sublogo.setShadow(sublogos_shadows[Variables.currentDifficulty], this);
        sublogo.setMotion(0, new Motion(0, 1.2857142857142858 , 0.2));
        sublogo.setMotion(3, new Motion(0.60, 0.2, 0.3333333333333333));

        // The shadow is added before the button so the FrameLayout draws it underneath.
        layout.addView(sublogo.shadow);
        layout.addView(sublogo.button);

        // в главное меню
        back_to_main = new ShakingButton(this, (int) back_to_main_height, (int) back_to_main_height, (float) back_to_main_offset/2, (float) back_to_main_offset, 0.6);
        back_to_main.setBackground(ContextCompat.getDrawable(this, R.drawable.back_to_main));
        back_to_main.setShadow(ContextCompat.getDrawable(this, R.drawable.back_to_main_shadow));
        back_to_main.isPressable(true, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                backToMain();
                return null;
            }
        });
        back_to_main.setMotion(0, new Motion(0, 3.6, 0.3));
        back_to_main.setMotion(1, new Motion(0, back_to_main_height/50, 0.8));
        back_to_main.setMotion(2, new Motion(0, back_to_main_height/50, 0.8));

        layout.addView(back_to_main.shadow);
        layout.addView(back_to_main.button);


        // page_control

        page_control = new ShakingButton[2];
        // The arrow size is a fraction of the width, for example width/20 when asp_ofs is 0.
        double arrow_width = screen_width/(20-7*Variables.asp_ofs);
        // The arrows are one arrow width apart: the left starts at (W - a)/2 - a and the right at
        // (W - a)/2 + a, so the centre of the gap between them is the screen centre; they sit half
        // an arrow width above the bottom edge.
        double page_control_x_offset = (screen_width-arrow_width)/2-arrow_width;
        double page_control_y_offset = screen_height-1.5*arrow_width;

        for (int i = 0; i < 2; i++) {
            page_control[i] = new ShakingButton(this, (int)arrow_width, (int)arrow_width, (float)(page_control_x_offset+2*arrow_width*i), (float)page_control_y_offset, 0.15);
            page_control[i].setBackground(ContextCompat.getDrawable(this, R.drawable.page_control_disabled));
            page_control[i].setShadow(ContextCompat.getDrawable(this, R.drawable.page_control_shadow));
            // The view ids 0 and 1 match the page each arrow selects.
            page_control[i].button.setId(i);
            // Copied into a final local so that each callback keeps its own arrow index.
            final int num = i;
            page_control[i].isPressable(true, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    setPage(num);
                    return null;
                }
            });
            layout.addView(page_control[i].shadow);
            layout.addView(page_control[i].button);
        }


        // level_buttons


        RelativeLayout scrollview_layout = (RelativeLayout) findViewById(R.id.levels_menu_scrollview_content);
        // The locked image's aspect ratio sets the height of every level button, whatever image
        // the button finally shows.
        BitmapDrawable level_button_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.level_button_locked);
        double level_button_image_height = level_button_image.getBitmap().getHeight();
        double level_button_image_width = level_button_image.getBitmap().getWidth();

        double border_offset = 0.025;
        double button_in_raw = 4;
        double space_part = 0.6-0.3*Variables.asp_ofs;
        // Four buttons and three gaps of space_part button widths fill the width minus a 2.5%
        // border on each side; e.g. a 1080-wide screen with asp_ofs 0 gives 1026/5.8 ≈ 176.9 per
        // button. Positions, however, use horizontalSpace, which splits the leftover width into
        // five equal gaps.
        double level_button_width = (1-2*border_offset)*screen_width/((button_in_raw-1)*space_part+button_in_raw);
        double level_button_height = level_button_width*level_button_image_height/level_button_image_width;
        // Height left after the five button rows, the logo band and a bottom strip for the arrows,
        // shared among the four gaps between rows.
        double verticalSpace = (screen_height - 5*level_button_height - sublogo_height*vertical_space_factor - (2+0.5*Variables.asp_ofs)*arrow_width)/4;
        double horizontalSpace = (screen_width - 4*level_button_width)/5;

        double pagesCount = 2;

        // Indexed by levelNumber - 1: twenty levels per page over two pages.
        level_buttons = new ShakingButton[40];

        int [] butt_im = {R.drawable.level_button_0,
                R.drawable.level_button_1,
                R.drawable.level_button_2,
                R.drawable.level_button_3};

        SharedPreferences settings = getSharedPreferences("gameInfo", MODE_PRIVATE);

        // Indices 0 to 3 match a stored level result and 4 is the locked image; the result read
        // from settings indexes straight into this array.
        int [] drawables = {butt_im[0], butt_im[1], butt_im[2], butt_im[3], R.drawable.level_button_locked, R.drawable.level_button_shadow};


        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/04B_19__.TTF");

        for (int page = 0; page < pagesCount; page++)
            for (int i = 1; i < 6; i++)
                for (int j = 1; j < 5; j++) {
                    double page_offset = (page)*screen_width;
                    // Levels run left to right and row by row, twenty per page; e.g. page 1, row
                    // 2, column 3 gives 20 + 4 + 3 = 27.
                    int levelNumber = page*20+(i-1)*4+j;
                    // Each page is shifted by one whole screen width inside the scrolling content.
                    double level_button_x = page_offset + j*horizontalSpace + (j-1)*level_button_width;
                    double level_button_y = sublogo_height*vertical_space_factor + (i-1)*verticalSpace + (i-1)*level_button_height;
                    level_buttons[levelNumber-1] = new ShakingButton(this, (int)level_button_width, (int)level_button_height, (float)level_button_x, (float)level_button_y, 0.4);
                    level_buttons[levelNumber-1].button.setTypeface(custom_font);
                    level_buttons[levelNumber-1].button.setTextColor(getResources().getColor(R.color.black_color));
                    level_buttons[levelNumber-1].button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(0.41*level_button_height));
                    // The negative top padding moves the number text upward within the button.
                    level_buttons[levelNumber-1].button.setPadding((int)(0.05*level_button_width), (int)((-level_button_height*0.22)), 0, 0);

                    // настраиваем уровень
                    if (levelNumber>=21 && settings.getInt("Level_"+(1)+"_"+0+"_result", 0)!=93) { // не куплено. Установить заблокированный
                        level_buttons[levelNumber-1].setBackground(drawables[4], this);
                    } else { // куплено или уровень бесплатный
                        // The key is per difficulty and level, e.g. Level_2_27_result; a missing
                        // key reads as 0 and shows level_button_0.
                        int score = settings.getInt("Level_"+Variables.currentDifficulty+"_"+(levelNumber)+"_result", 0);
                        level_buttons[levelNumber-1].setBackground(drawables[score], this);
                        level_buttons[levelNumber-1].button.setText(Integer.toString(levelNumber));
                    }
                    level_buttons[levelNumber-1].setShadow(R.drawable.level_button_shadow, this);
                    // Captured per button so that each callback loads its own level.
                    final int num = levelNumber;
                    level_buttons[levelNumber-1].isPressable(true, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            loadLevel(num);
                            return null;
                        }
                    });

                    scrollview_layout.addView(level_buttons[levelNumber-1].shadow);
                    scrollview_layout.addView(level_buttons[levelNumber-1].button);
                }

        // The content is widened to hold both pages side by side so the pager can scroll between
        // them.
        LayoutParams lParams = scrollview_layout.getLayoutParams();
        lParams.width = (int) (pagesCount * screen_width);
        lParams.height = (int) screen_height;

        // Sets the starting look of the arrows from the pager's current page.
        updatePageControl();

        // This drives all button animations every 20 ms on the UI thread. It is cancelled in
        // hideToMain, hideToGame and onDestroy.
        update_timer = new Timer();
        update_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        update();  // включить анимацию
                    }
                });
            }
        }, 0, 20L);

        System.gc();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // начнем движение чёрного занавеса
        final Timer fadeInTimer = new Timer();
        final Runnable hideBlackscreen = new Runnable() {
            public void run() {
                float alpha = blackScreen.getAlpha();
                alpha = (float) Math.max(alpha-0.08, 0);
                blackScreen.setAlpha(alpha);
                if (alpha == 0)
                    fadeInTimer.cancel();
            }
        };
        TimerTask blackscreen_updater = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(hideBlackscreen);
            }
        };
        // Kept in the field so that a later back or level press can cancel this fade-in before
        // starting the fade-out.
        blackScreenTimer = fadeInTimer;
        blackScreenTimer.schedule(blackscreen_updater, 0, 40L);

        // проверим, можно ли теперь продолжать дальше игру
        SharedPreferences settings = getSharedPreferences("gameInfo", MODE_PRIVATE);
        // Checked each time the screen starts, so when it becomes visible again, for example after
        // PurchaseActivity, levels 21 to 40 are redrawn with their results and numbers once the
        // stored value equals 93.
        if (settings.getInt("Level_"+(1)+"_"+0+"_result", 0)==93) { // куплено
            int [] butt_im = {R.drawable.level_button_0,
                    R.drawable.level_button_1,
                    R.drawable.level_button_2,
                    R.drawable.level_button_3};
            Drawable [] drawables = {ContextCompat.getDrawable(this, butt_im[0]),
                    ContextCompat.getDrawable(this, butt_im[1]),
                    ContextCompat.getDrawable(this, butt_im[2]),
                    ContextCompat.getDrawable(this, butt_im[3])};
            for (int i = 20; i < 40; i++) {
                int levelNumber = i+1; // с единицы :)
                int score = settings.getInt("Level_"+Variables.currentDifficulty+"_"+(levelNumber)+"_result", 0);
                level_buttons[levelNumber-1].setBackground(drawables[score]);
                level_buttons[levelNumber-1].button.setText(Integer.toString(levelNumber));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops update_timer so that it no longer posts update() once the activity is destroyed.
        update_timer.cancel();
    }

    /**
     * Called every 40 ms by the fade-out timer: each call raises the alpha by 0.10, clamped at 1,
     * so it takes about ten calls from 0; the call that finds it at 1 stops both timers and
     * switches to MainMenu.
     */
    private void hideToMain() {
        float alpha = blackScreen.getAlpha();
        // An exact comparison is enough here because Math.min clamps the last step to exactly 1.
        if (alpha == 1) {
            blackScreenTimer.cancel();
            blackScreenTimer.purge();
            update_timer.cancel();
            update_timer.purge();

            // выгружаем текущую Активность
            Intent intent = new Intent(this, MainMenu.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Hiding the window and passing 0, 0 to overridePendingTransition suppress any
            // transition animation on the way out.
            setVisible(false);
            finish();
            overridePendingTransition(0, 0);
        } else {
            alpha = (float) Math.min(alpha+0.10,1);
            blackScreen.setAlpha(alpha);
        }
    }

    /**
     * Uses the same fade-out steps as hideToMain but ends by opening GameMenu; loadLevel sets
     * Variables.currentLevelNumber before this fade starts.
     */
    private void hideToGame() {
        float alpha = blackScreen.getAlpha();
        if (alpha == 1) {
            blackScreenTimer.cancel();
            blackScreenTimer.purge();
            update_timer.cancel();
            update_timer.purge();

            // выгружаем текущую Активность
            Intent intent = new Intent(this, GameMenu.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            setVisible(false);
            finish();
            overridePendingTransition(0, 0);
        } else {
            alpha = (float) Math.min(alpha+0.10,1);
            blackScreen.setAlpha(alpha);
        }
    }

    /**
     * Advances one animation frame for all 44 buttons: the logo, the back button, two arrows and
     * forty level buttons.
     */
    public void update() {
        sublogo.update();
        back_to_main.update();
        page_control[0].update();
        page_control[1].update();
        for (int i = 0; i < 40; i++)
            level_buttons[i].update();
    }

    /**
     * Arrow callback: if num is not the page already shown, it scrolls the pager there, styles
     * arrow num as disabled with no shadow and the other arrow as enabled with a shadow; num must
     * be 0 or 1 because 1 - num indexes the other arrow.
     */
    public void setPage(int num) {
        Pager pager = (Pager) findViewById(R.id.levels_menu_scrollview);
        System.out.println("Set Page number "+num);
        if (num != pager.getCurrentPage()) {
            pager.setPage(num);
            page_control[num].setZ(0);
            page_control[num].shadow.setVisibility(View.INVISIBLE);
            page_control[num].setBackground(ContextCompat.getDrawable(this, R.drawable.page_control_disabled));
            page_control[1-num].setZ(0);
            page_control[1-num].shadow.setVisibility(View.VISIBLE);
            page_control[1-num].setBackground(ContextCompat.getDrawable(this, R.drawable.page_control_enabled));
        }
    }

    /**
     * Applies the same arrow styling as setPage, but takes the page from the pager without
     * scrolling; it runs at startup and after each touch release.
     */
    private void updatePageControl() {
        Pager pager = (Pager) findViewById(R.id.levels_menu_scrollview);
        int current_page = pager.getCurrentPage();
        page_control[current_page].setZ(0);
        page_control[current_page].shadow.setVisibility(View.INVISIBLE);
        page_control[current_page].setBackground(ContextCompat.getDrawable(this, R.drawable.page_control_disabled));
        page_control[1-current_page].setZ(0);
        page_control[1-current_page].shadow.setVisibility(View.VISIBLE);
        page_control[1-current_page].setBackground(ContextCompat.getDrawable(this, R.drawable.page_control_enabled));
    }

    /**
     * Starts the fade-out to MainMenu only once; through buttonPressed it also blocks any later
     * level press.
     */
    private void backToMain() {
        if (!buttonPressed) {
            buttonPressed = true;

            // начнем движение чёрного занавеса
            blackScreenTimer.cancel(); // the fade-in may still run
            // A new Timer is needed because a cancelled java.util.Timer rejects further
            // scheduling.
            blackScreenTimer = new Timer();
            blackScreenTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            hideToMain();
                        }
                    });
                }
            }, 0, 40L);
        }
    }

    /**
     * Handles a level press. Levels above 20, while the stored value is not 93, open
     * PurchaseActivity without setting buttonPressed, so the menu stays usable afterwards. Any
     * other level is recorded and starts the fade-out to GameMenu, but only once.
     */
    private void loadLevel(int num) {
        SharedPreferences settings = getSharedPreferences("gameInfo", MODE_PRIVATE);
        if (settings.getInt("Level_"+(1)+"_"+0+"_result", 0)!=93 && num>20) { // не куплено и уровень платный
            // надо покупать!
            Intent intent = new Intent(LevelsActivity.this, PurchaseActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        } else { // куплено или уровень бесплатный
            if (!buttonPressed) {
                buttonPressed = true;
                Variables.currentLevelNumber = num;

                // начнем движение чёрного занавеса
                blackScreenTimer.cancel(); // the fade-in may still run
                blackScreenTimer = new Timer();
                blackScreenTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                hideToGame();
                            }
                        });
                    }
                }, 0, 40L);
            }
        }
    }
}
