// Stand-in for Google Play services, which these machines lack: one achievement as it stood when
// it was loaded.
package com.google.android.gms.games.achievement;

public final class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String mAchievementId;
    private final String mName;
    private final String mDescription;
    private final int mType;
    private final int mTotalSteps;
    private final int mCurrentSteps;
    private final int mState;

    Achievement(String achievementId, String name, String description, int type, int totalSteps,
            int currentSteps, int state) {
        mAchievementId = achievementId;
        mName = name;
        mDescription = description;
        mType = type;
        mTotalSteps = totalSteps;
        mCurrentSteps = currentSteps;
        mState = state;
    }

    Achievement withProgress(int currentSteps, int state) {
        return new Achievement(mAchievementId, mName, mDescription, mType, mTotalSteps, currentSteps, state);
    }

    public String getAchievementId() {
        return mAchievementId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getType() {
        return mType;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getState() {
        return mState;
    }
}
