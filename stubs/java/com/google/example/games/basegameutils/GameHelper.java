// Stand-in for the GameHelper sign-in helper of Google Play games, which these machines lack.
// Signing in just connects the client and, a moment later on the main looper, tells the listener
// it succeeded. The stand-in shows no sign-in screen, so the user cannot cancel one; a test can
// make sign-ins be refused instead.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_SNAPSHOT = 8;

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private static final String TAG = "GameHelper";

    private static volatile boolean msRefuseSignIn = false;

    private final GoogleApiClient mClient = new GoogleApiClient();
    private GameHelperListener mListener;
    private boolean mConnectOnStart = true;
    private boolean mSignedInBefore = false;
    private boolean mSignInCancelled = false;
    private boolean mDebugLog = false;

    /** The stand-in needs neither the activity nor the client flags. */
    public GameHelper(Activity activity, int clientsToUse) {}

    /**
     * Test hook: while set, beginUserInitiatedSignIn reports onSignInFailed as if the user had
     * cancelled. Games.resetForTests clears it.
     */
    public static void refuseSignInForTests(boolean refuse) {
        msRefuseSignIn = refuse;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    /** Whether the last sign-in attempt was cancelled (refused). */
    public boolean amt_isSignInCancelled() {
        return mSignInCancelled;
    }

    /** Signs in; a successful sign-in also turns connect-on-start back on. */
    public void beginUserInitiatedSignIn() {
        debugLog("beginUserInitiatedSignIn");

        if (msRefuseSignIn) {
            mSignInCancelled = true;
            post(false);
            return;
        }

        mSignInCancelled = false;
        mConnectOnStart = true;
        mClient.connect();
        post(true);
    }

    /** Connects again if connect-on-start is on and the user signed in before. */
    public void onStart(Activity activity) {
        if (mConnectOnStart && mSignedInBefore && !mClient.isConnected()) {
            debugLog("onStart: connecting again");
            mClient.connect();
            post(true);
        }
    }

    public void onStop() {
        mClient.disconnect();
    }

    /** The stand-in starts no sign-in screens of its own, so no result concerns it. */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {}

    /**
     * Reports the attempt later on the main looper. A connection dropped in between is reported
     * as a failure.
     */
    private void post(final boolean connecting) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean succeeded = connecting && mClient.isConnected();

                debugLog(succeeded ? "sign-in succeeded" : "sign-in failed");

                if (succeeded) {
                    mSignedInBefore = true;
                }

                if (mListener != null) {
                    if (succeeded) {
                        mListener.onSignInSucceeded();
                    } else {
                        mListener.onSignInFailed();
                    }
                }
            }
        });
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
