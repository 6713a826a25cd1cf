package com.autonavi.mapapi;

final class ao
  implements Runnable
{
  private MultiTouchGestureDetector.a a_3;

  ao(MultiTouchGestureDetector.a gestureState)
  {
    this.a_3 = gestureState;
  }

  @Override
  public final void run()
  {
    // When either reference is null the task neither runs nor reposts itself, which ends the
    // repeating cycle.
    if ((this.a_3.b.a != null) && (this.a_3.c_3 != null)) {
      // Reschedules itself every 3 seconds.
      this.a_3.c_3.postDelayed(this.a_3.d, 3000L);
      MultiTouchGestureDetector.a gestureState = this.a_3;
      if (gestureState.b.d_2.l)
        gestureState.b.d_2.f();

      // With 3-second ticks, callbacks fire every 60 seconds, first at tick 20.
      gestureState.a = (1 + gestureState.a);

      // Every 20th tick notifies all callbacks.
      if (gestureState.a >= 20)
        if (gestureState.a % 20 == 0)
          for (ap callback : gestureState.b.e.f)
            callback.a();
    }
  }
}
