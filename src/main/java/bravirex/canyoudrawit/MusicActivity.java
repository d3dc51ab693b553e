/*
 * Keeps the shared background music in step with activity changes: onCreate records the simple
 * class name and sets Variables.newActivityStarted, onResume restarts the music when it is
 * enabled, and onStop may pause it and then clears the flag.
 */
package bravirex.canyoudrawit;

import android.app.Activity;
import android.os.Bundle;

public class MusicActivity extends Activity {
    String className;
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //game music
        String[] arr = getClass().getCanonicalName().split("\\.");
        className = arr[arr.length-1];
        Variables.newActivityStarted = true;
    }
    @Override
    protected void onStart () {
        super.onStart();
        System.gc();
    }
    @Override
    protected void onResume () {
        super.onResume();

        //game music
        if (Variables.music_on) Variables.backgroundMusic.start();
    }

    @Override
    protected void onPause () {
        super.onPause();
    }
    @Override
    protected void onStop () {
        super.onStop();

        //game music
        if ((!className.equals("RateMenu") || !RateMenu.closing)
                && (!className.equals("PurchaseActivity") || !PurchaseActivity.closing) && Variables.music_on) {
            // An incoming activity's onCreate runs before the outgoing one's onStop, so a set flag
            // means another activity has taken over and the music keeps playing.
            if ( !Variables.newActivityStarted)
                Variables.backgroundMusic.pause();
        }
        Variables.newActivityStarted = false;
    }
    @Override
    protected void onDestroy () {
        super.onDestroy();
        System.gc();
    }
}
