/*
 * Wraps the expansion-pack implementation that AMTActivity.get() supplies, forwarding path lookups
 * and lifecycle calls to it, and answering with an empty path or doing nothing when there is none.
 */
package com.evriren.expansion;

import com.evriren.AMTActivity;

public class ExpansionPackManager {
	
	ExpansionPackManager_impl_base mImpl;
	
	public ExpansionPackManager() {
		AMTActivity activity = AMTActivity.get();
		// With no activity there is nothing to wrap, and no creation to finish.
		if (activity==null)
			return;
		mImpl = activity.getExpansionManagerImpl();
		// With no implementation the constructor finishes activity creation itself; otherwise it
		// replays onStart if the activity has already started.
		if (mImpl==null)
			activity.onCreateFinish();
		else if (activity.isStarted())
			mImpl.onStart();
	}

    public String getExpansionFilePath(boolean is_main) {
    	if (mImpl == null)
    		return "";
    	return mImpl.getExpansionFilePath(is_main);
    }

    public void onStart() {
    	if (mImpl!=null)
    		mImpl.onStart();
    }
    
    public void onStop() {
    	if (mImpl!=null)
    		mImpl.onStop();
    }
    
    public void onDestroy() {
    	if (mImpl!=null)
    		mImpl.onDestroy();
    }
}
