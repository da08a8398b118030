/*
 * Runs a callback on a Timer background thread, first immediately and then every period
 * milliseconds. Starting again cancels the previous timer, so each instance drives at most one
 * schedule.
 */
package com.evtevik.android.utils;

import com.evtevik.android.ISimpleCallback;

import java.util.Timer;
import java.util.TimerTask;

public class PmTimer {

    Timer myTimer;
public void startTimer(int period,final ISimpleCallback cb)
{
    /* Start the timer */
    stopTimer();
    myTimer = new Timer();
    myTimer.schedule(new TimerTask() {
        @Override
        public void run() {
            if(cb!=null)
            cb.onComplete();
        }
    }, 0, period);
}

public void stopTimer()
{
    if(myTimer != null){
        myTimer.cancel();
        myTimer = null;
    }
}

}
