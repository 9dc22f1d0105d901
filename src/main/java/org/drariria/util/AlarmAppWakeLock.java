/*
 * Keeps at most one process-wide wake lock in a static field. Acquiring while a lock is held does
 * nothing, and releasing clears the field so the next acquire creates a new lock. Calls don't
 * nest, so one release ends every earlier acquire.
 */
package org.drariria.util;

import android.content.Context;
import android.os.PowerManager;

import org.drariria.services.WebSockConnectionLogger;

public class AlarmAppWakeLock {

	private static PowerManager.WakeLock sCpuWakeLock;
	
	public static void acquireCpuWakeLock(Context context) 
	{
		LogEx.verbose("Acquiring cpu wake lock");
		// The verbose log is written even when this early return skips acquiring.
		if (sCpuWakeLock != null) 
		{
			return;
		}

		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

		sCpuWakeLock = pm.newWakeLock(
			PowerManager.PARTIAL_WAKE_LOCK | 
			PowerManager.ACQUIRE_CAUSES_WAKEUP | 
			PowerManager.ON_AFTER_RELEASE, "AlarmApp");
		
		sCpuWakeLock.acquire();
		WebSockConnectionLogger.LogWakelockAquire(context);
	}

	public static void releaseCpuLock(Context context) {
		LogEx.verbose("Releasing cpu wake lock");
		if (sCpuWakeLock != null) {
			sCpuWakeLock.release();
			WebSockConnectionLogger.LogWakelockRelease(context);
			sCpuWakeLock = null;
		}
	}
}
