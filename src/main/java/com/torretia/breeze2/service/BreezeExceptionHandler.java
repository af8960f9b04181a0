package com.torretia.breeze2.service;

import android.os.Build;
import android.os.DeadObjectException;
import android.os.DeadSystemException;

import com.torretia.breeze2.BreezeJNI;

public class BreezeExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "ExceptionHandler";

	/**
	 * Only the direct cause is inspected, not the exception itself or deeper causes.
	 */
	public static boolean isDeadSystemOrObject(RuntimeException e) {
		Throwable cause = e.getCause();
		if (cause == null) {
			return false;
		}
		if (cause instanceof DeadObjectException) {
			return true;
		}
		// DeadSystemException exists only from API 24, so the check is skipped on older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return false;
		}
		return cause instanceof DeadSystemException;
	}

	private void log(String s) {
		Logger.get().logNoCBreeze(1, TAG, s);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Up to five nested causes are logged, which bounds recursion on long or circular cause
		// chains.
		logExceptionWithCause(e, 5);

		// Attempt to get an idea of what caused this exception by getting a dump of stack traces of all running threads.
		Logger.get().threadDump(1, TAG);

		// A DeadSystemException cause means the system is going away, so the crash is not forced.
		if (e != null && e.getCause() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && e.getCause() instanceof DeadSystemException) {
			log("Ignoring DeadSystemException");
			return;
		} else {
			log("Calling crash");

			// Before crashing give the logger a chance to get itself into a place where its log file says the last thing it
			// wrote down was this exception.
			try
			{
				// Waits up to 10000 ms for the logger to stall so the exception is the last thing
				// in the log file.
				Logger.get().waitForStall(10000);
			} catch (InterruptedException ex) {
			}

			try {
				// here we can give logger a chance to finish writing what it's done
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}

			try {
				// If starting the crash path throws, a native crash is the fallback.
				PhoneLoopService.startAndCrash(e.toString());
			} catch (Throwable ex) {
				// fall back to crashing natively
				BreezeJNI.generateCrash(e.toString());
			}

			log("Called crash");
		}
	}

	private void logExceptionWithCause(Throwable e, int ttl) {
		log(e.toString());
		StackTraceElement[] stack = e.getStackTrace();
		for(StackTraceElement traceElement : stack) {
			log("    " + traceElement);
		}

		Throwable cause = e.getCause();
		// Each level lowers ttl; at zero any remaining causes are summarised in one line.
		if (ttl > 0 && cause != null) {
			log("Caused by:");
			logExceptionWithCause(cause, ttl-1);
		} else if (cause != null) {
			log("Remaining causes skipped");
		}
	}
}
