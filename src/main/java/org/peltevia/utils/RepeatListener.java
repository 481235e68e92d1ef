package org.peltevia.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * While the view is pressed, calls repeatAction repeatedly on the handler's thread; the first call
 * is also delayed.
 */
public abstract class RepeatListener implements View.OnTouchListener, Runnable {

  private static final String TAG             = RepeatListener.class.getSimpleName();
  private static final long   REPEAT_MIN_DURATION = 50;
  private static final long   REPEAT_MAX_DURATION = 200;

  private View                v;
  private Handler             mHandler;
  private long                repeatDuration      = REPEAT_MAX_DURATION;
  private long                step                = -1;

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    this.v = v;
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      // A DOWN while a loop is already running is consumed without starting a second loop.
      if (mHandler == null) {
        mHandler = new Handler();
        mHandler.postDelayed(this, getRepeatDuration());
        break;
      }
      return true;

    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      // Reset so the next press starts at the slow interval again. A cancelled press, e.g. taken
      // by a parent scroll view, ends the loop as a release does.
      repeatDuration = REPEAT_MAX_DURATION;
      if (mHandler != null) {
        mHandler.removeCallbacks(this);
        mHandler = null;
        break;
      }
      return true;
    default:
      break;
    }
    return false;
  }

  @Override
  public void run() {
    repeatAction(v);
    // ACTION_UP and ACTION_CANCEL remove this callback and null mHandler, so this does not run after
    // release.
    mHandler.postDelayed(this, getRepeatDuration());
  }

  public abstract void repeatAction(View v);

  /**
   * 某次执行用的时间
   */
  public long getRepeatDuration() {
    
    // Each call shortens the delay by step, e.g. step 30 gives 170, 140, 110, 80, 50, then stays
    // at 50; step 60 gives 140, 80, 50, never less than 50. With step <= 0 (default -1), every
    // delay is 50.
    if(step>0&&repeatDuration >REPEAT_MIN_DURATION )
      repeatDuration =Math.max(repeatDuration - step, REPEAT_MIN_DURATION) ;
    else {
      repeatDuration =REPEAT_MIN_DURATION ;
    }
    
    return repeatDuration;
  }

  public void setRepeatDuration(long repeatDuration) {
    this.repeatDuration = repeatDuration;
  }

  public void setStep(long step){
    this.step =step;
  }
}
