package com.torretia.breeze2.service.firebase;

import com.torretia.breeze2.service.BreezeExceptionHandler;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Runs jobs on the given executor service, passing anything a job throws to
 * BreezeExceptionHandler so it is logged and crashes the app the same way on every thread.
 */
public class CrashLoggingExecutorService implements Executor {
	private final ExecutorService service;

	public CrashLoggingExecutorService(ExecutorService service) {
		this.service = service;
	}

	@Override
	public void execute(final Runnable command) {
		service.execute(new Runnable() {
			@Override
			public void run() {
				try {
					command.run();
				} catch (RuntimeException | Error e) {
					new BreezeExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}
}
