/*
 * Job service that deletes expired meeting notifications, scheduled only below Android O.
 * scheduleNextEndTime sets a job just after a meeting's end time and cancels this service's
 * pending jobs, unless one already targets that time. Each run deletes the expired meetings
 * through NotificationMeetingsTracker and schedules itself again for the next end time it returns.
 */
package com.torretia.breeze2.service.firebase;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.torretia.breeze2.content.Preferences;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.meetings.NotificationMeetingsTracker;

import java.util.List;

public class NotificationKillService extends JobService
{
	static final String NOTIFICATION_TIME = "notificationTime";
	static final int JOB_MAX_DELAY = 60000;

	private static void log(int priority, String text)
	{
		Logger.get().log(priority, NotificationKillService.class.getName(), text);
	}

	/**
	 * Cancels all pending JobScheduler jobs of the app.
	 */
	public static void start(Context context) {
		final JobScheduler mJobScheduler =
				(JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		mJobScheduler.cancelAll();
	}

	public static void scheduleNextEndTime(long endTime, Context context)
	{
		// From Android O onward no job is scheduled at all.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			return;
		}

		final long LEEWAY = 10;
		endTime = endTime + LEEWAY; // Run a little after we know the meeting will have ended
		final JobScheduler mJobScheduler =
				(JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

		ComponentName componentName = new ComponentName(context, NotificationKillService.class);

		long latency = endTime - System.currentTimeMillis();
		// End times less than 100 ms away, or already past, are not scheduled. For example, an end
		// 50 ms ahead plus the 10 ms leeway gives a latency of 60, so the method returns.
		if (latency < 100)
		{
			log(Log.DEBUG, "Job running too soon? " + latency);
			return;
		}
		// Find existing job
		List<JobInfo> allPendingJobs = mJobScheduler.getAllPendingJobs();
		for (JobInfo job : allPendingJobs)
		{
			if (job.getService().equals(componentName))
			{
				log(Log.DEBUG, "Found existing JobScheduler job");
				// Jobs without the extra read as -1, which does not match the computed end time.
				long jobEndTime = job.getExtras().getLong(NOTIFICATION_TIME, -1);
				if (jobEndTime == endTime)
				{
					log(Log.DEBUG, "Already have a JobScheduler job to terminate notification");
					return;
				}
				mJobScheduler.cancel(job.getId());
				log(Log.DEBUG, "Cancelling old job");
			}
		}
		PersistableBundle bundle = new PersistableBundle();
		bundle.putLong(NOTIFICATION_TIME, endTime);
		// Each new job gets a fresh id from Preferences.
		JobInfo.Builder builder = new JobInfo.Builder(Preferences.makeJobId(context), componentName);
		builder.setMinimumLatency(latency);
		// The job may run between latency and latency plus 60 s. For example, a meeting ending in
		// 5 minutes gives a window from 300010 ms to 360010 ms from now.
		builder.setOverrideDeadline(latency + JOB_MAX_DELAY);
		builder.setExtras(bundle);
		mJobScheduler.schedule(builder.build());
		log(Log.DEBUG, "Scheduled job in " + latency + "ms, current number of jobs scheduled: "
				+ mJobScheduler.getAllPendingJobs().size());
	}

	@Override
	public boolean onStartJob(JobParameters params)
	{
		params.getExtras();
		log(Log.DEBUG, "Running notification kill service");
		NotificationMeetingsTracker tracker = NotificationMeetingsTracker.getInstance(this);
		long nextTime = tracker.deleteAllExpiredMeetings(this);
		// Long.MAX_VALUE means no meeting is left to wait for, so nothing is rescheduled.
		if (nextTime < Long.MAX_VALUE)
		{
			scheduleNextEndTime(nextTime, this);
		}
		// False because all work finished synchronously above; onStopJob's false likewise asks for
		// no retry.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		return false;
	}
}
