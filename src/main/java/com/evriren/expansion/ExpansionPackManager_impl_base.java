/*
 * Declares the calls ExpansionPackManager forwards: a main or patch file-path lookup and the
 * start, stop and destroy hooks.
 */
package com.evriren.expansion;

public interface ExpansionPackManager_impl_base {
	public String getExpansionFilePath(boolean is_main);
    public void onStart();
    public void onStop();
    public void onDestroy();
}
