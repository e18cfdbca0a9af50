// Stand-in for Google Play services, which these machines lack: the list of loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.List;

public final class AchievementBuffer {
    private final List<Achievement> mAchievements;

    AchievementBuffer(List<Achievement> achievements) {
        mAchievements = achievements;
    }

    public int getCount() {
        return mAchievements.size();
    }

    public Achievement get(int index) {
        return mAchievements.get(index);
    }

    void release() {
        mAchievements.clear();
    }
}
