// Stand-in for Google Play services, which these machines lack: one achievement as it stood when
// it was loaded. One taken from a buffer reads through it and can't be read once the buffer is
// released; freeze() gives a copy that stays readable.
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
    /** The buffer this entry is read through; null for a frozen copy. */
    AchievementBuffer mBuffer = null;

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

    public Achievement freeze() {
        checkReadable();
        return withProgress(mCurrentSteps, mState);
    }

    private void checkReadable() {
        if (mBuffer != null && mBuffer.mReleased) {
            throw new IllegalStateException("Achievement read after its buffer was released");
        }
    }

    public String getAchievementId() {
        checkReadable();
        return mAchievementId;
    }

    public String getName() {
        checkReadable();
        return mName;
    }

    public String getDescription() {
        checkReadable();
        return mDescription;
    }

    public int getType() {
        checkReadable();
        return mType;
    }

    public int getTotalSteps() {
        checkReadable();
        return mTotalSteps;
    }

    public int getCurrentSteps() {
        checkReadable();
        return mCurrentSteps;
    }

    public int getState() {
        checkReadable();
        return mState;
    }
}
