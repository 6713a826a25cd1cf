/*
 * Generic c subclass that hands both steps to the ay in e: c asks e for an object built from the
 * param and inherited d, a, b, c and returns its h result, and b passes results to e.
 */
package com.autonavi.mapapi;

import java.net.Proxy;

final class av<T, V> extends c<T, V>
{
  private ay<T, V> e;

  public av(ay<T, V> factory, Proxy proxy, String first, String second, String third)
  {
    super(proxy, first, second, third);

    this.e = factory;
  }

  @Override
  public final void a(T param)
  {
    c.a worker = new c.a(param);
    // Priority 1 is Thread.MIN_PRIORITY, so this worker gives way to normal-priority threads.
    worker.setPriority(1);
    worker.start();
  }

  @Override
  protected final void b(V result)
  {
    this.e.a(result);
  }

  @Override
  protected final V c(Object param)
  {
    return this.e.a((T)param, this.d, this.a, this.b, this.c).h();
  }
}
