/*
 * Keeps a Play Games client alive while the screen is started. onCreate builds the client, onStart
 * connects it and onStop disconnects it, and the callbacks copy the connection state into
 * Variables.playGamesConnected for other screens to read. A suspended connection reconnects at
 * once. The two screen-opening methods act only on a live connection and otherwise start a
 * connect, so a later press can succeed.
 */
package bravirex.canyoudrawit;

import android.app.AlertDialog;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Music screen that is signed in to Play Games while it is on screen and can open the
 * leaderboards and achievements screens. A failed sign-in is told in an alert while showAlerts is
 * true.
 */
public class GameServicesActivity extends MusicActivity implements
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Request code sent with both Play Games screens; this class reads no result back.
     */
    private static final int RC_UNUSED = 5001;
    GoogleApiClient mGoogleApiClient;
    boolean showAlerts = true;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API)
                .build();
    }
    @Override
    protected void onStart () {
        super.onStart();
        // onCreate must have built the client before this runs.
        mGoogleApiClient.connect();
    }
    @Override
    protected void onStop () {
        super.onStop();
        mGoogleApiClient.disconnect();
        // The flag is cleared here directly, so other screens don't see a connection while this
        // one is stopped.
        Variables.playGamesConnected = false;
    }

    @Override
    public void onConnected (Bundle connectionHint) {
        Variables.playGamesConnected = true;
    }
    @Override
    public void onConnectionSuspended (int cause) {
        Variables.playGamesConnected = false;
        // Reconnects straight away; onConnected sets the flag again once that succeeds.
        mGoogleApiClient.connect();
    }
    @Override
    public void onConnectionFailed (ConnectionResult result) {
        Variables.playGamesConnected = false;
        if (showAlerts)
            new AlertDialog.Builder(this).setMessage(R.string.signin_failed).setNeutralButton(android.R.string.ok, null).show();
    }

    void showLeaderboard () {
        if (mGoogleApiClient.isConnected())
            startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), RC_UNUSED);
        else mGoogleApiClient.connect();
    }
    void showAchievements () {
        if (mGoogleApiClient.isConnected())
            startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_UNUSED);
        else mGoogleApiClient.connect();
    }
}
