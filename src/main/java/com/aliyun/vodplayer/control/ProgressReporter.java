/*
 * Runs a periodic statistics task once started: on a single-thread scheduler it sends the current
 * play position to IntervalReport and two render properties to RenderReport. Subclasses supply the
 * position and property values, and both are read on the scheduler's thread. startReporting and
 * stopReporting bracket each reporting run.
 */
package com.aliyun.vodplayer.control;

import android.content.Context;

import com.aliyun.vodplayer.report.IntervalReport;
import com.aliyun.vodplayer.report.RenderReport;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class ProgressReporter {
	private Context context;
	public ProgressReporter(Context context)
	{
		this.context = context;
	}
	/**
	 * Called from the scheduler thread on every tick, not from the thread that called
	 * startReporting.
	 */
	public abstract int getCurrentPosition();
	public abstract long getLongProperty(int id,long defVal);

	/**
	 * A new executor is made only when none exists or the old one was shut down. The first task
	 * runs at once (delay 0) and then every 30000 ms at a fixed rate.
	 */
	public void startReporting() {
		if (scheduler == null || scheduler.isShutdown()) {
			scheduler = Executors.newSingleThreadScheduledExecutor();
		}

		// 每30秒上报一次播放位置和渲染时间
		scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				IntervalReport.IntervalArgs intervalArgs = new IntervalReport.IntervalArgs();
				// Matches the 30000 ms schedule period below, expressed in seconds.
				intervalArgs.interval = 30L;
				intervalArgs.videoTime = getCurrentPosition();
				IntervalReport.report(intervalArgs, context);

				RenderReport.RenderArgs renderArgs = new RenderReport.RenderArgs();
				// Integer division by 1000 truncates; for example, 2500 becomes 2.
				renderArgs.videoRenderTime = getLongProperty(20011, 0)/1000;
				renderArgs.audioRenderTime = getLongProperty(20017, 0)/1000;
				RenderReport.report(renderArgs, context);
			}
		}, 0, 30000L, TimeUnit.MILLISECONDS);
	}

	/**
	 * Shutdown lets a task already running finish but starts no new ones. Clearing the field makes
	 * the next startReporting build a fresh executor.
	 */
	public void stopReporting() {
		if (scheduler != null && !scheduler.isShutdown()) {
			scheduler.shutdown();
			scheduler = null;
		}
	}
	private ScheduledExecutorService scheduler;
}
