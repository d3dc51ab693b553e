/*
 * Shows a full-screen purchase menu for a level pack and handles buying it through the in-app
 * billing service. onCreate binds to that service, lays out a shaking "locked" label and three
 * pressable ShakingButtons sized from the screen and bitmap proportions, and starts a 20 ms timer
 * that drives every button's animation on the UI thread. A press either checks existing purchases,
 * starts a purchase flow or closes the screen. Both a found purchase and a successful purchase
 * result write the same value to the "gameInfo" preferences and finish with a fade.
 */
package bravirex.canyoudrawit;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class PurchaseActivity extends MusicActivity {
    /**
     * Null until onServiceConnected runs and again after a disconnect; checkPurchased and
     * buyLevelPack call through it without a null check and rely on their catch blocks.
     */
    IInAppBillingService mService;
    ShakingButton[] buttons;
    ShakingButton lockedLabel;
    Timer update_timer;

    /**
     * Static, so one flag is shared by every instance: onCreate clears it and finish sets it.
     */
    static boolean closing = false;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            System.out.println("Service disconnected");
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            System.out.println("Service connected");
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops further update posts once the views are gone; the service is
        // unbound only if a connection has delivered it.
        update_timer.cancel();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        closing = false;
        // The title feature has to be requested before setContentView, or the window feature
        // request fails.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_purchase);

        // Setting the package targets the binding intent at the store app's billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        final FrameLayout layout = (FrameLayout) findViewById(R.id.purchase_content);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final double screen_width = size.x;
        final double screen_height = size.y;

        //------locked label---//
        BitmapDrawable locked_logo_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.level_locked);
        double locked_logo_image_height = locked_logo_image.getBitmap().getHeight();
        double locked_logo_image_width = locked_logo_image.getBitmap().getWidth();
        // The label spans 90% of the screen width with its height kept to the bitmap's aspect
        // ratio, is centred horizontally, and sits half its own height below the top edge; on a
        // 1080-wide screen it is 972 wide at x = 54.
        double lockedLogoWidth = screen_width * 0.9;
        double lockedLogoHeight = lockedLogoWidth * locked_logo_image_height / locked_logo_image_width;
        double lockedLogoX = (screen_width - lockedLogoWidth) / 2;
        double lockedLogoY = (lockedLogoHeight) / 2;
        lockedLabel = new ShakingButton(this, (int) (lockedLogoWidth), (int) (lockedLogoHeight), (int) (lockedLogoX), (int) (lockedLogoY), 0.6);
        lockedLabel.setBackground(R.drawable.level_locked, this);
        lockedLabel.setShadow(R.drawable.level_locked_shadow, this);
        layout.addView(lockedLabel.shadow);
        layout.addView(lockedLabel.button);

        //------buttons---//
        this.buttons = new ShakingButton[3];
        BitmapDrawable pack_image = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.levels_pack);
        double pack_image_image_height = pack_image.getBitmap().getHeight();
        double pack_image_image_width = pack_image.getBitmap().getWidth();
        // With asp_ofs = 0 the pack image is 70% of the screen width, and with asp_ofs = 1 it is
        // 85%; it is centred on both axes.
        double packImageWidth = screen_width * (0.70 + 0.15 * Variables.asp_ofs);
        double packImageHeight = packImageWidth * pack_image_image_height / pack_image_image_width;
        double packImageX = (screen_width - packImageWidth) / 2;
        double packImageY = (screen_height - packImageHeight) / 2;
        buttons[0] = new ShakingButton(this, (int) (packImageWidth), (int) (packImageHeight), (int) (packImageX), (int) (packImageY), 0.5);
        buttons[0].setBackground(R.drawable.levels_pack, this);
        buttons[0].setShadow(R.drawable.levels_pack_shadow, this);
        // Motion slot 0 drives the rotation in ShakingButton.update.
        buttons[0].setMotion(0, new Motion(0, 1.5, 0.5));
        final int num0 = 0;
        // Pressing the pack image takes the same branch as the key button, because both pass 0.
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
        images[0] = R.drawable.key_button;
        images[1] = R.drawable.lock_button;
        final int[] shadows = new int[2];
        shadows[0] = R.drawable.key_button_shadow;
        shadows[1] = R.drawable.lock_button_shadow;
        // Builds buttons[1] and buttons[2] from images[i - 1] and shadows[i - 1], so index 0 of
        // those arrays pairs with the key button.
        for (int i = 1; i < 3; i++) {
            BitmapDrawable image = (BitmapDrawable) ContextCompat.getDrawable(this, images[i - 1]);
            double image_height = image.getBitmap().getHeight();
            double image_width = image.getBitmap().getWidth();
            // Example with asp_ofs = 0 and a 1080-wide screen: height is 180, the key button's x
            // is 90, and the lock button's x is 90 + (1080 - 360) = 810. For a square image this
            // leaves 90 px at the right edge. y is screen_height - 270, which leaves 90 px below
            // the buttons.
            double buttonHeight = screen_width / (6.0 - 2.0 * Variables.asp_ofs);
            double buttonWidth = buttonHeight * image_width / image_height;
            double buttonX = (0.5 - 0.2 * Variables.asp_ofs) * buttonHeight + (screen_width - (2 - 0.4 * Variables.asp_ofs) * buttonHeight) * (i - 1);
            double buttonY = screen_height - (1.5 - 0.2 * Variables.asp_ofs) * buttonHeight;
            buttons[i] = new ShakingButton(this, (int) (buttonWidth), (int) (buttonHeight), (int) (buttonX), (int) (buttonY), 0.5);
            buttons[i].setBackground(images[i - 1], this);
            buttons[i].setShadow(shadows[i - 1], this);
            buttons[i].setMotion(0, new Motion(0, 3.6, 1));
            // Slots 1 and 2 are the horizontal and vertical wobble, scaled to the button width;
            // slot 1 is a thirtieth and slot 2 a sixtieth of it.
            buttons[i].setMotion(1, new Motion(0, buttonWidth / 30, 0.5));
            buttons[i].setMotion(2, new Motion(0, buttonWidth / 60, 0.5));
            // i - 1 maps the key button to 0 (the purchase branch) and the lock button to 1
            // (close).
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
        TimerTask update_task = new TimerTask() {
            @Override
            public void run() {
                PurchaseActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        update();
                    }
                });
            }
        };
        // The task runs on the timer's own thread, so it only posts update to the UI thread, which
        // is allowed to touch the views; the first run is immediate and later runs come every 20
        // ms.
        update_timer.schedule(update_task, 0, 20);
    }

    @Override
    public void finish() {
        // Sets the shared flag before the normal finish.
        closing = true;
        super.finish();
    }

    private void buttonPressed(int num) {
        // 0 is the purchase path and 1 closes the screen; any other value does nothing.
        if (num == 0) {
            // If anything is already owned, the stored result is written and the screen closes
            // without starting a new purchase.
            if (checkPurchased()) {
                SharedPreferences settings = getSharedPreferences("gameInfo", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("Level_1_0_result", 93);
                // commit writes synchronously, so the value is stored before finish runs.
                editor.commit();
                finish();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            } else {
                buyLevelPack();
            }
        } else if (num == 1) {
            finish();
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    }

    private void update() {
        lockedLabel.update();
        buttons[0].update();
        buttons[1].update();
        buttons[2].update();
    }

    /**
     * Returns true only when the response code is 0 and the purchase list is non-empty. Any owned
     * in-app item counts, not only "levelpack". A null service or a missing list throws, and the
     * catch turns that into false. The call runs on whatever thread invokes it, which here is the
     * UI thread.
     */
    private boolean checkPurchased() {
        try {
            final Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if ((response == 0) && (purchaseDataList.size() > 0))
                return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void buyLevelPack() {
        // The buy intent is requested on a new thread, so the billing call does not block the UI
        // thread.
        Runnable detailsRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), "levelpack", "inapp", null);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // A missing BUY_INTENT, such as when the service declines the request, leaves
                    // the screen as it is.
                    if (pendingIntent != null) {
                        // Request code 1001 is the one onActivityResult checks for.
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Thread detailsThread = new Thread(detailsRunnable);
        detailsThread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the 1001 purchase flow saves the result and closes; a cancel or
        // failure leaves the menu open so the user can try again or leave.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                SharedPreferences settings = getSharedPreferences("gameInfo", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("Level_1_0_result", 93);
                editor.commit();
                finish();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        }
    }
}
