/*
 * Runs an Android Looper on its own thread and hands the matching Handler to other threads through
 * a one-slot blocking queue. postDraw and destory both go through getHandler, which waits until
 * run has created the Handler, so the thread must be started before either is called or the caller
 * blocks.
 */
package org.peltevia.handwrite.draw;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ArrayBlockingQueue;

import org.peltevia.utils.HardwareUtils;

public class DrawWorkerThread extends Thread {
	private ArrayBlockingQueue<Handler> blockQueue = new ArrayBlockingQueue<Handler>(1);
	private Handler handler;

	public void postDraw(Runnable r) {
		getHandler().post(r);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void destory() {
		Looper looper = getHandler().getLooper();
		if (HardwareUtils.isSafeQuitSupported()) {
			looper.quitSafely();
		} else
			looper.quit();
	}

	public Handler getHandler() {
		if (handler != null) {
			return handler;
		} else
			try {
				// Waits for run to publish the Handler; an interrupt returns null.
				handler = blockQueue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}
		return handler;
	}

	public DrawWorkerThread() {
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

			}
		};
		try {
			blockQueue.put(handler);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Looper.loop();

	}

}
