/*
 * Callback offering a no-argument action and an action given an activity and a view.
 */
package com.mivorio.dev295341.app292358;

import android.app.Activity;
import android.view.View;

public interface ActivityCallback {
	
	void onAction();
	
	void onActionView(Activity activity, View view);

}
