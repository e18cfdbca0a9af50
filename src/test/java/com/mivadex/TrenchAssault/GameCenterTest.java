/*
 * Drives the game-services calls through AMTRoot the way the engine does, and checks the callback
 * lines the engine records. Test hooks on the games classes set up friends, achievements and
 * sign-in refusal, and read back best scores and open snapshots. Each test resets those classes
 * first and usually starts and signs in through startAndLogin. It then calls AMTRoot, through
 * game() when a value comes back on the game thread, and awaits the matching line. Engine.clear
 * between steps keeps an earlier line from answering a later await of the same name.
 */
package com.mivadex.TrenchAssault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evriren.AMTRoot;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Leaderboards;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Supplier;

/** Game services, driven through AMTRoot as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
    /**
     * Prefix of the games intent actions and extras, so GMS + "SHOW_ACHIEVEMENTS" is the full
     * action string checked below.
     */
    private static final String GMS = "com.google.android.gms.games.";
    /**
     * Set by startAndLogin or by the test itself, then used for shadowOf and for the advertising
     * id lookup.
     */
    private TAActivity mActivity;

    @Before
    public void setUp() {
        // Runs before every test, so each test's hooks start from the games classes' reset state.
        Games.resetForTests();
    }

    /** Runs a value-returning AMTRoot call on the game thread, as the engine makes it. */
    private static <T> T game(Supplier<T> call) {
        // A lambda can only capture effectively final locals, so a one-element array carries the
        // value out of it.
        Object[] result = new Object[1];
        // The result is read straight after this returns, so this relies on onGameThread having
        // run the supplier by then.
        Engine.onGameThread(() -> result[0] = call.get());
        // The cast is unchecked because the value comes back as Object; a wrong T fails only where
        // the caller uses it.
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    private void startAndLogin() {
        mActivity = Engine.start().get();
        // The checker id is set before login, so every login status line ends with 11.
        AMTRoot.gameCenterSetStatusChecker(11);
        AMTRoot.gameCenterLogin();
        // The line reads true for signed in, then another flag, then the checker id 11.
        assertEquals("onGameCenterLoggedInStatusChanged true false 11", Engine.await("onGameCenterLoggedInStatusChanged"));
        // Clears this line so a test's own await for the same callback cannot match it.
        Engine.clear();
    }

    @Test
    public void loginPlayerLogoutAndAdvertisingId() {
        // The next sign-in is refused, so the first login below ends signed out.
        GameHelper.refuseSignInForTests(true);
        mActivity = Engine.start().get();
        // The 8th string of init is the install's advertising id.
        String adId = Engine.await("init ").split(" ", -1)[8];
        // A lowercase UUID: 8 hex digits, three groups of 4, then 12.
        assertTrue(adId, adId.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(mActivity).getId(), adId);

        // Support is reported even while sign-in is refused.
        assertTrue(game(AMTRoot::gameCenterIsSupported));
        AMTRoot.gameCenterSetStatusChecker(11);
        AMTRoot.gameCenterLogin();
        // Only the signed-out flag is pinned; the rest of the line is not checked.
        assertTrue(Engine.await("onGameCenterLoggedInStatusChanged").startsWith("onGameCenterLoggedInStatusChanged false"));
        assertFalse(game(AMTRoot::gameCenterIsLoggedIn));

        // The checker set above is kept, so this second login still reports 11 without setting it
        // again.
        GameHelper.refuseSignInForTests(false);
        Engine.clear();
        AMTRoot.gameCenterLogin();
        assertEquals("onGameCenterLoggedInStatusChanged true false 11", Engine.await("onGameCenterLoggedInStatusChanged"));
        assertEquals("Stand-in Player", game(AMTRoot::gameCenterGetPlayerName));
        assertEquals("stand_in_player", game(AMTRoot::gameCenterGetPlayerId));

        Engine.clear();
        AMTRoot.gameCenterLogout();
        assertEquals("onGameCenterLoggedInStatusChanged false false 11", Engine.await("onGameCenterLoggedInStatusChanged"));
        // After logout the player id is an empty string, not null.
        assertEquals("", game(AMTRoot::gameCenterGetPlayerId));
    }

    @Test
    public void friends() {
        // Friends must exist before login; the callback joins their ids with "|" in the order
        // added, then the request id 21.
        Players.addFriendForTests("f1", "One");
        Players.addFriendForTests("f2", "Two");
        startAndLogin();
        assertTrue(game(() -> AMTRoot.gameCenterGetFriends(21)));
        assertEquals("onGameCenterGetFriendsComplete f1|f2 21", Engine.await("onGameCenterGetFriendsComplete"));
    }

    @Test
    public void achievementsLoadAndUpdate() {
        Achievements.defineForTests("inc", "Inc", "Steps", 1, 10, 1);
        Achievements.defineForTests("std", "Std", "Secret", 0, 0, 2);
        startAndLogin();
        // Progress updates are refused, returning false, until the achievements have been loaded
        // once.
        assertFalse("refused before the first load", game(() -> AMTRoot.gameCenterUpdateAchievementProgress("std", 100, 30)));

        assertTrue(game(() -> AMTRoot.gameCenterLoadAchievements(31)));
        // The parallel bracketed lists give ids, names, descriptions and progress, then two flag
        // lists that change after the updates below.
        assertEquals("onGameCenterLoadAchievementsComplete true [inc,std] [Inc,Std] [Steps,Secret] [0,0] [false,false] [false,true] 31",
                Engine.await("onGameCenterLoadAchievementsComplete"));

        // 0.25 of 10 steps sets 2 steps; 100 unlocks.
        assertTrue(game(() -> AMTRoot.gameCenterUpdateAchievementProgress("inc", 0.25, 32)));
        assertEquals("onGameCenterAchievementUpdated true inc 32", Engine.await("onGameCenterAchievementUpdated"));
        Engine.clear();
        assertTrue(game(() -> AMTRoot.gameCenterUpdateAchievementProgress("std", 100, 33)));
        assertEquals("onGameCenterAchievementUpdated true std 33", Engine.await("onGameCenterAchievementUpdated"));

        Engine.clear();
        assertTrue(game(() -> AMTRoot.gameCenterLoadAchievements(34)));
        // Two of 10 steps reload as progress 0.2, and std's flags move from the second list to the
        // first.
        assertEquals("onGameCenterLoadAchievementsComplete true [inc,std] [Inc,Std] [Steps,Secret] [0.2,0] [false,true] [false,false] 34",
                Engine.await("onGameCenterLoadAchievementsComplete"));
    }

    @Test
    public void gameUiBlocksSecondUiAndAnswersMessageBoxes() {
        startAndLogin();
        ShadowActivity shadow = shadowOf(mActivity);
        // The achievements screen is started for a result with request code 12015 and stays open
        // until that result arrives.
        assertTrue(game(AMTRoot::gameCenterShowAchievementsUI));
        ShadowActivity.IntentForResult shown = shadow.getNextStartedActivityForResult();
        assertEquals(GMS + "SHOW_ACHIEVEMENTS", shown.intent.getAction());
        assertEquals(12015, shown.requestCode);

        // While a games screen is open, every further screen request returns false and starts
        // nothing.
        assertFalse(game(() -> AMTRoot.gameCenterShowLeaderboardsUI("lb")));
        assertFalse(game(AMTRoot::gameCenterShowAchievementsUI));
        assertNull(shadow.getNextStartedActivityForResult());
        // A message box during a games screen is reported closed at once, with id 41, and no
        // dialog is shown.
        AMTRoot.showMessageBox("Title", "Text", 41);
        assertEquals("onMessageBoxClosed 41", Engine.await("onMessageBoxClosed"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Delivering the screen's result frees the slot, so the next screen request succeeds.
        shadow.receiveResult(shown.intent, Activity.RESULT_OK, null);
        assertTrue(game(() -> AMTRoot.gameCenterShowLeaderboardsUI("lb")));
        shown = shadow.getNextStartedActivityForResult();
        assertEquals(GMS + "SHOW_LEADERBOARD", shown.intent.getAction());
        assertEquals("lb", shown.intent.getStringExtra(GMS + "LEADERBOARD_ID"));
        // A named leaderboard opens SHOW_LEADERBOARD with the id as an extra and request code
        // 12016.
        assertEquals(12016, shown.requestCode);

        shadow.receiveResult(shown.intent, Activity.RESULT_CANCELED, null);
        // An empty leaderboard id opens the all-leaderboards screen instead; a cancelled result
        // frees the slot too.
        assertTrue(game(() -> AMTRoot.gameCenterShowLeaderboardsUI("")));
        shown = shadow.getNextStartedActivityForResult();
        assertEquals(GMS + "SHOW_ALL_LEADERBOARDS", shown.intent.getAction());

        // The games screen asking for a reconnect signs the player out.
        shadow.receiveResult(shown.intent, 10001, null);
        assertTrue(Engine.await("onGameCenterLoggedInStatusChanged").startsWith("onGameCenterLoggedInStatusChanged false"));
        assertFalse(game(AMTRoot::gameCenterIsLoggedIn));
    }

    @Test
    public void submitScore() {
        startAndLogin();
        // A score of 0 or an empty leaderboard id is refused, and nothing is recorded (best score
        // stays null).
        assertFalse(game(() -> AMTRoot.gameCenterSubmitScoreToLeaderboard(0, "lb")));
        assertFalse(game(() -> AMTRoot.gameCenterSubmitScoreToLeaderboard(5, "")));
        assertNull(Leaderboards.getBestScoreForTests("lb"));
        assertTrue(game(() -> AMTRoot.gameCenterSubmitScoreToLeaderboard(7, "lb")));
        // The submitted 7 becomes the leaderboard's best score.
        assertEquals(Long.valueOf(7), Leaderboards.getBestScoreForTests("lb"));
    }

    @Test
    public void saveThenLoadGame() {
        startAndLogin();
        // The bytes are saved under "slot"; loading the same slot reports them as the text level=3
        // with request id 52.
        assertTrue(game(() -> AMTRoot.gameCenterSaveGame("level=3".getBytes(), "slot", 51)));
        assertEquals("onGameCenterSaveGameFinished true slot 51", Engine.await("onGameCenterSaveGameFinished"));
        assertTrue(game(() -> AMTRoot.gameCenterLoadGame("slot", 52)));
        assertEquals("onGameCenterLoadGameFinished level=3 slot 52", Engine.await("onGameCenterLoadGameFinished"));
        // After the save and the load, no snapshot may be left open.
        assertEquals("every opened snapshot is closed again", 0, Snapshots.openForTests());
    }
}
