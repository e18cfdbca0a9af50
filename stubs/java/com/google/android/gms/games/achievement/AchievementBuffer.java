// Stand-in for Google Play services, which these machines lack: the list of loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.List;

public final class AchievementBuffer {
    private final List<Achievement> mAchievements;
    boolean mReleased = false;

    AchievementBuffer(List<Achievement> achievements) {
        mAchievements = achievements;
    }

    public int getCount() {
        return mAchievements.size();
    }

    /** An entry that reads through this buffer. */
    public Achievement get(int index) {
        Achievement entry = mAchievements.get(index).freeze();
        entry.mBuffer = this;
        return entry;
    }

    void release() {
        mReleased = true;
        mAchievements.clear();
    }
}
