/*
 * Polls the system every 500 ms to see whether the current process is listed as not responding,
 * and passes the first matching error state to a listener. The constructor starts a dedicated
 * HandlerThread. start() runs the first check directly on the caller's thread, and later checks
 * run on that handler thread. Once an ANR is reported, polling stops until start() is called
 * again. A flag keeps an ANR that is still listed after a restart from being reported a second
 * time.
 */
package com.yy.sdk.crashreport.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.util.List;

public class ANRDetector {
    private static final String TAG = "ANRDetector";
    /**
     * A single task that re-posts itself after each check that finds nothing new, so one start()
     * drives the whole polling chain.
     */
    private ANRDetectTask mANRDetectTask;

    /**
     * Called on the thread that ran the check. For the first check that is the caller of start();
     * after that it is the handler thread.
     */
    public interface ANRListener {
        void onANRDetected(ActivityManager.ProcessErrorStateInfo processErrorStateInfo);
    }

    static class ANRDetectTask implements Runnable {
        private Context mContext;
        private Handler mHandler;
        private ANRListener mListener;

        /**
         * On a detection no check is queued, so polling stops and resumes only when start() is
         * called again, which the report's result may do before detectANR returns. Otherwise
         * the next check is queued 500 ms later.
         */
        public void run() {
            if (!detectANR()) {
                scheduleNextANRDetect();
            }
        }

        public ANRDetectTask(Context context, Handler handler, ANRListener listener) {
            this.mContext = context;
            this.mHandler = handler;
            this.mListener = listener;
        }

        private void scheduleNextANRDetect() {
            this.mHandler.postDelayed(this, 500);
        }

        /**
         * Scans the system list for an entry whose pid is this process and whose condition is
         * NOT_RESPONDING. If mHasDetected is already set when a match is found, the same ANR is
         * still listed, so it returns false and polling goes on without a second report. A pass
         * with no match, a null service or list, or any Throwable clears the flag, so a later ANR
         * counts as new.
         */
        private boolean detectANR() {
            try {
                ActivityManager am = (ActivityManager) this.mContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    List<ActivityManager.ProcessErrorStateInfo> list = am.getProcessesInErrorState();
                    if (list != null) {
                        for (ActivityManager.ProcessErrorStateInfo errorState : list) {
                            if (errorState.pid == Process.myPid() && errorState.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                                if (this.mHasDetected) {
                                    return false;
                                }
                                this.mHasDetected = true;
                                Log.e(TAG, "process error: " + errorState.condition + ", pid: " + errorState.pid + ", name: " + errorState.processName + "msg: " + errorState.shortMsg);
                                if (this.mListener != null) {
                                    this.mListener.onANRDetected(errorState);
                                }
                                return true;
                            }
                        }
                        this.mHasDetected = false;
                    }
                }
                this.mHasDetected = false;
                return false;
            } catch (Throwable e) {
                this.mHasDetected = false;
                return false;
            }
        }

        /**
         * Set when an ANR has been reported and kept set while the system still lists it. It is
         * only read and written by check runs.
         */
        private boolean mHasDetected = false;
    }

    public ANRDetector(Context context, ANRListener listener) {
        // This class never stops the thread, so every check after the first runs on it.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        this.mANRDetectTask = new ANRDetectTask(context, new Handler(thread.getLooper()), listener);
    }

    public void start() {
        this.mANRDetectTask.run();
    }
}
