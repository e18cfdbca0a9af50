/*
 * Creates the ad service for a requested type. It builds the AdMob or Unity implementation only
 * when AdServicesHelper reports the type as provided, and returns null otherwise.
 */
package com.mivadex.TrenchAssault;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.AdServicesHelper;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.ad_services.impl.AdMobImplementation;
import com.evriren.ad_services.impl.AdUnityImplementation;

public class AdServicesFactory implements IAdServicesFactory {

    @Override
    public IAdService createAdService(AdServiceType type) {
        if(!AdServicesHelper.isProvided(type))
            return null;
        switch (type) {
        case asAdMob:
            return new AdMobImplementation();
        case asUnity:
            return new AdUnityImplementation();
        // A provided type with no case here is logged and yields null, just like an unprovided
        // one.
        default:
            AMTActivity.log("AdServicesFactory", "unhandled ad service type");
            return null;
        }
    }
}
