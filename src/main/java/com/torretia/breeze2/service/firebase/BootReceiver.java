/*
 * When the boot-completed broadcast arrives, asks MessagingService to generate all notifications
 * off the main thread and hands it the goAsync() result. Other actions are ignored, and runtime
 * errors go to the app's exception handler.
 */
package com.torretia.breeze2.service.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torretia.breeze2.service.BreezeExceptionHandler;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			{
				// Unexpected (but don't crash)
				return;
			}

			MessagingService.generateAllOffThread(context, goAsync());
		}
		catch (RuntimeException e)
		{
			new BreezeExceptionHandler().uncaughtException(Thread.currentThread(), e);
		}
	}
}
