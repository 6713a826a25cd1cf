/*
 * c stores the PhoneStateManager.b request in f and returns what a new aI built from it and the
 * inherited d, a, b, c yields from h; b pairs a non-null Location with that stored f and passes
 * the pair to listener e.
 */
package com.autonavi.mapapi;

import android.location.Location;

import java.net.Proxy;

final class aC extends c
{
  private PhoneStateManager.b f;
  private W e;

  @Override
  protected final void b(Object result)
  {
    Location location = (Location)result;
    // A null result is dropped, so e hears nothing for it.
    if (location != null) {
      PhoneStateManager.a locationResult = new PhoneStateManager.a(this.f, location);
      this.e.onTransComplete(locationResult);
    }
  }

  @Override
  protected final Object c(Object param)
  {
    PhoneStateManager.b request = this.f = (PhoneStateManager.b)param;
    return new aI(request, this.d, this.a, this.b, this.c).h();
  }

  public aC(Proxy proxy, String first, String second, W listener)
  {
    super(proxy, first, second, null);

    this.e = listener;
  }
}
