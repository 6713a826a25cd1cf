/*
 * Runnable tick over a gesture state: while b.a and c are set it reposts a.d after 3 seconds, runs
 * b.d.f when b.d.l is true, and counts ticks in a.a.
 */
package com.autonavi.mapapi;

final class ao
  implements Runnable
{
  private MultiTouchGestureDetector.a a;

  ao(MultiTouchGestureDetector.a gestureState)
  {
    this.a = gestureState;
  }

  @Override
  public final void run()
  {
    // If either is null nothing is reposted, so the cycle ends here.
    if ((this.a.b.a != null) && (this.a.c != null)) {
      // Reschedules itself every 3 seconds.
      this.a.c.postDelayed(this.a.d, 3000L);
      if (this.a.b.d.l)
        this.a.b.d.f();

      this.a.a++;

      // Every 20th tick notifies all callbacks.
      if (this.a.a >= 20)
        if (this.a.a % 20 == 0)
          for (ap callback : this.a.b.e.f)
            callback.a();
    }
  }
}
