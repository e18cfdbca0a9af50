/*
 * Routes the engine's rewarded-ad calls to one service per AdServiceType and turns the services'
 * listener callbacks back into engine calls. getService caches one entry per type, and that entry
 * can be null. Callers therefore skip null services, and the factory is asked only once per type.
 * prepareAd answers at once for bad, missing or already available types and otherwise queues the
 * callback until onAdAvailabilityChange for that type. showAd sets mShowing, mShowCallback and
 * mShowReward, which onAdFinished reads and clears. Answers reach AMTRoot through the activity's
 * runInGameThread and are dropped when there is no activity.
 */
package com.evriren;

import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.evriren.ad_services.IAdServicesFactory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Rewarded ads for the engine. Services are made through the activity's factory when the engine
 * first prepares their type; every prepare and show request gets exactly one answer.
 */
public class AdCenter implements IAdServiceListener {
    private static final String TAG = "AdCenter";

    /**
     * A key mapped to null means creation was tried and gave nothing, so containsKey rather than
     * get decides whether to try the factory again.
     */
    private final EnumMap<AdServiceType, IAdService> mServices = new EnumMap<AdServiceType, IAdService>(AdServiceType.class);
    /** Prepare callback addresses waiting for a type to become available. */
    private final EnumMap<AdServiceType, List<Integer>> mPrepareCallbacks = new EnumMap<AdServiceType, List<Integer>>(AdServiceType.class);
    /**
     * Handed to each service when it is made, and to every existing one by setAdvertisingId, so
     * services made later still get the latest id.
     */
    private String mAdvertisingId = "";
    /**
     * Fallback address for reward answers when a show request passed 0.
     */
    private int mRewardCallback = 0;
    private int mShowCallback = 0;
    /**
     * Sent by onAdFinished only when the ad was completed; 0 is sent otherwise.
     */
    private int mShowReward = 0;
    /**
     * True from a show request until onAdFinished; it blocks a second show and makes onAdFinished
     * ignore finishes that no showAd started.
     */
    private boolean mShowing = false;

    public AdCenter() {
        AMTActivity.log(TAG, "created");
    }

    /**
     * The service of a type, made on first use; null when the factory gives none.
     */
    IAdService getService(AdServiceType type) {
        if (!mServices.containsKey(type)) {
            IAdService service = null;
            AMTActivity activity = AMTActivity.get();
            IAdServicesFactory factory = activity != null ? activity.getAdServicesFactory() : null;
            try {
                // A factory exception is logged and treated like a null service, and that null is
                // cached too.
                service = factory != null ? factory.createAdService(type) : null;
            } catch (RuntimeException e) {
                AMTActivity.log(TAG, "Fail to create ad service " + type + ": " + e.getMessage());
            }
            if (service != null) {
                // The listener is registered before caching, so availability and finish events
                // from the new service reach the prepare and show answers.
                service.addAdServiceListener(this);
                service.setAdvertisingId(mAdvertisingId);
            }
            mServices.put(type, service);
        }
        return mServices.get(type);
    }

    /**
     * Each entry is an AdServiceType ordinal answered separately with the same cb. For types {-1,
     * 0}, -1 is answered false at once; type 0 is answered now if its service is missing or
     * available, else cb waits under type 0.
     */
    public void prepareAd(int[] types, int cb) {
        for (int t : types) {
            if (t < 0 || t >= AdServiceType.values().length) {
                answerPrepared(t, false, cb);
                continue;
            }
            AdServiceType type = AdServiceType.values()[t];
            IAdService service = getService(type);
            // A null service is answered false and an available one true, without waiting.
            if (service == null || service.isAvailable()) {
                answerPrepared(t, service != null, cb);
            } else {
                // Several callbacks, even the same address twice, can wait on one type; all are
                // answered together on the next availability change.
                if (!mPrepareCallbacks.containsKey(type))
                    mPrepareCallbacks.put(type, new ArrayList<Integer>());
                mPrepareCallbacks.get(type).add(cb);
            }
        }
    }

    /**
     * Shows the first available type of positions; the reward comes with onAdFinished.
     */
    public void showAd(int defReward, int[] positions, int cb) {
        // While another ad is showing, no service is tried and the request falls through to a zero
        // reward.
        if (!mShowing) {
            for (int t : positions) {
                if (t < 0 || t >= AdServiceType.values().length) {
                    continue;
                }
                IAdService service = getService(AdServiceType.values()[t]);
                if (service != null && service.isAvailable()) {
                    // State is set before show() so that an onAdFinished arriving during show()
                    // finds it.
                    mShowing = true;
                    mShowCallback = cb;
                    mShowReward = defReward;
                    if (service.show()) {
                        return;
                    }
                    // A refused show clears the flag, and the loop tries the next position.
                    mShowing = false;
                }
            }
        }
        AMTActivity.log(TAG, "No ad to show");
        // The zero reward is reported under the first requested position, or -1 for an empty
        // array, to cb, or to the reward callback when cb is 0.
        answerReward(positions.length > 0 ? positions[0] : -1, 0, cb != 0 ? cb : mRewardCallback);
    }

    public void setRewardCallback(int cb) {
        mRewardCallback = cb;
    }

    public String appsFlyerGetUID() {
        AMTActivity activity = AMTActivity.get();
        return activity != null ? AppsFlyerLib.getInstance().getAppsFlyerUID(activity) : "";
    }

    public void setAdvertisingId(String advId) {
        mAdvertisingId = advId;
        for (IAdService service : mServices.values()) {
            if (service != null)
                service.setAdvertisingId(advId);
        }
    }

    public void onPause() {
        for (IAdService service : mServices.values()) {
            if (service != null)
                service.pause();
        }
    }

    public void onResume() {
        for (IAdService service : mServices.values()) {
            if (service != null)
                service.resume();
        }
    }

    public void onAppActivate() {
        AMTActivity.log(TAG, "onAppActivate");
    }

    public void onAppDeactivate() {
        AMTActivity.log(TAG, "onAppDeactivate");
    }

    /**
     * No filtering by requestCode happens here; every made service gets the result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IAdService service : mServices.values()) {
            if (service != null)
                service.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAdFinished(AdServiceType service, boolean completed) {
        // A finish with no pending show, such as a second finish for the same ad, is ignored.
        if (!mShowing) {
            return;
        }
        mShowing = false;
        // An incomplete ad reports 0. The answer goes to the show's own callback, or to the reward
        // callback when the show passed 0.
        answerReward(service.ordinal(), completed ? mShowReward : 0, mShowCallback != 0 ? mShowCallback : mRewardCallback);
    }

    @Override
    public void onAdAvailabilityChange(AdServiceType service, boolean available) {
        // remove both reads and clears the waiting list, so each queued callback is answered once,
        // with whatever availability this change reports, false included.
        List<Integer> cbs = mPrepareCallbacks.remove(service);
        if (cbs != null) {
            for (int cb : cbs)
                answerPrepared(service.ordinal(), available, cb);
        }
    }

    private void answerPrepared(final int type, final boolean success, final int cb) {
        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onAdPrepared(type, success, cb);
                }
            });
        }
    }

    private void answerReward(final int type, final int reward, final int cb) {
        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onAdReward(type, reward, cb);
                }
            });
        }
    }
}
