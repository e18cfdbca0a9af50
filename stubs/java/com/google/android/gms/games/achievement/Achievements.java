// Stand-in for Google Play services, which these machines lack: keeps the achievements a test
// defines in memory, with their unlocks and steps, and gives an intent for the achievements screen.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Achievements {
    private static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final Map<String, Achievement> msAchievements = new LinkedHashMap<>();

    public static final class LoadAchievementsResult extends Result {
        private final AchievementBuffer mAchievements;

        LoadAchievementsResult(Status status, AchievementBuffer achievements) {
            super(status);
            mAchievements = achievements;
        }

        public AchievementBuffer getAchievements() {
            return mAchievements;
        }

        /** Empties the buffer; achievements taken from it can't be read after this unless frozen. */
        public void release() {
            mAchievements.release();
        }
    }

    public static final class UpdateAchievementResult extends Result {
        private final String mAchievementId;

        UpdateAchievementResult(Status status, String achievementId) {
            super(status);
            mAchievementId = achievementId;
        }

        public String getAchievementId() {
            return mAchievementId;
        }
    }

    /** Only Games makes the shared instance. */
    public Achievements() {}

    /**
     * Test hook: defines (or redefines) an achievement with no steps done. Loads list achievements
     * in the order they were first defined.
     */
    public static synchronized void defineForTests(String achievementId, String name, String description,
            int type, int totalSteps, int state) {
        msAchievements.put(achievementId, new Achievement(achievementId, name, description, type, totalSteps, 0, state));
    }

    /** Called by Games.resetForTests. */
    public static synchronized void clearForTests() {
        msAchievements.clear();
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        List<Achievement> achievements = new ArrayList<>();
        int code = GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;

        if (client.isConnected()) {
            synchronized (Achievements.class) {
                achievements.addAll(msAchievements.values());
            }
            code = GamesStatusCodes.STATUS_OK;
        }

        return new PendingResult<>(new LoadAchievementsResult(new Status(code), new AchievementBuffer(achievements)));
    }

    /** Unlocks the achievement; an incremental one gets all its steps. */
    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String achievementId) {
        return update(client, achievementId, Integer.MAX_VALUE, false);
    }

    /**
     * Raises an incremental achievement's steps to numSteps (never lowers them, never past the
     * total) and unlocks it when they reach the total.
     */
    public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String achievementId,
            int numSteps) {
        return update(client, achievementId, numSteps, true);
    }

    /** Null while the client is disconnected. */
    public Intent getAchievementsIntent(GoogleApiClient client) {
        return client.isConnected() ? new Intent(ACTION_SHOW_ACHIEVEMENTS) : null;
    }

    private static synchronized PendingResult<UpdateAchievementResult> update(GoogleApiClient client,
            String achievementId, int steps, boolean stepsOnly) {
        Achievement achievement = msAchievements.get(achievementId);
        int code;

        if (!client.isConnected()) {
            code = GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
        } else if (achievement == null) {
            code = GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
        } else if (stepsOnly && achievement.getType() != Achievement.TYPE_INCREMENTAL) {
            code = GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
        } else {
            int total = achievement.getTotalSteps();
            int current = Math.max(achievement.getCurrentSteps(), Math.min(steps, total));
            int state = (!stepsOnly || current >= total) ? Achievement.STATE_UNLOCKED : achievement.getState();

            msAchievements.put(achievementId, achievement.withProgress(current, state));
            code = GamesStatusCodes.STATUS_OK;
        }

        return new PendingResult<>(new UpdateAchievementResult(new Status(code), achievementId));
    }
}
