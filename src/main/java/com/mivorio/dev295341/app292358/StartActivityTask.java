package com.mivorio.dev295341.app292358;

import android.content.Context;
import android.content.Intent;

/**
 * A StartActivityTask is a Runnable which calls through to startActivity()
 * for the stored intent.
 * 
 */
public final class StartActivityTask implements Runnable {
	
	private final Intent intent;
	private final Context context;
	
	/**
	 * Wraps startActivity so it can run later as a Runnable. The context and intent are fixed at
	 * construction.
	 */
	public StartActivityTask(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}
	
	@Override
	public final void run() {
		context.startActivity(intent);
	}

}
