/*
 * Declares what FacebookManager forwards: activity lifecycle and result hooks, login, logout and
 * share calls that report back to a game callback address, and purchase logging.
 */
package com.evriren.facebook;

import android.content.Intent;

public interface FacebookManager_impl_base {

    public void onStart();
    public void onStop();
    public void onResume();
    public void onPause();
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data);

    public void doLogin(int callbackAddress);
    public void doLogout(int callbackAddress);
    public void doShare(String data, String thumbnail_url, int callbackAddress);
    
    public void logPurchase(double price, String product_id);
}
