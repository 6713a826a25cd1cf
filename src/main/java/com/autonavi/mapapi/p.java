/*
 * Turns raw touch events into drag and pinch calls on listener a. One finger sets mode b to 1 and
 * each move reports both a step offset and a matrix c rebuilt from the saved matrix d. A second
 * finger more than 10 apart switches b to 2: the span ratio against the start span h becomes scale
 * i, applied to c about midpoint f. Lifting that finger calls endScale and resets b to 0. Pointer
 * coordinates come through reflected methods k and l, read by the two static helpers.
 */
package com.autonavi.mapapi;

import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;

final class p extends MultiTouchGestureDetector
{
  /**
   * Last single-pointer position; each move reports the step from it, then overwrites it.
   */
  private float k;
  private float l;
  /**
   * Last pinch midpoint, used to report pan steps while the raw ratio is below 0.5 or above 2.0.
   */
  private float m;
  private float n;

  @Override
  public final boolean onTouchEvent(MotionEvent event)
  {
    boolean handled = false;
    MultiTouchGestureDetector.access$1600(event);
    // When this static flag is false every event is ignored and false is returned.
    if (MultiTouchGestureDetector.m)
    {
      // The 0xFF mask keeps the action code and drops the pointer index: 0 down, 1 up, 2 move, 5
      // extra pointer down, 6 a pointer up.
      switch (event.getAction() & 0xFF)
      {
      case 0:
        this.k = event.getX();
        this.l = event.getY();
        // d keeps the matrix at touch-down and e the touch point, so each move rebuilds c from d
        // with the total offset instead of adding up steps.
        this.d.set(this.c);
        this.e.set(this.k, this.l);
        this.b = 1;
        break;
      case 1:
        this.j = false;
        this.b = 0;
        break;
      case 2:
        if (this.b == 1)
        {
          float x = event.getX();
          float y = event.getY();
          this.c.set(this.d);
          // Down at (100,200), moves to (110,205) then (115,210): onDrag(dx,dy) gets (10,5) then
          // (5,5), while c ends as d translated by (15,10).
          this.c.postTranslate(event.getX() - this.e.x, event.getY() - this.e.y);
          boolean dragged = this.a.onDrag(x - this.k, y - this.l);
          this.k = x;
          this.l = y;
          handled = this.a.onDrag(this.c) | dragged;
          break;
        }
        if (this.b == 2)
        {
          float distance = b(event);
          // A current span of 10 or less leaves c and i untouched for this move.
          if (distance > 10.0F)
          {
            this.c.set(this.d);
            // With start span h of 200, a span of 80 gives 0.4, held at 0.5 with a pan report; 300
            // gives 1.5, applied about f with no pan report.
            this.i = (distance / this.h);
            if (this.i < 0.5F)
            {
              this.i = 0.5F;
              a(this.g, event);
              handled = this.a.onDrag(this.g.x - this.m, this.g.y - this.n);
              this.m = this.g.x;
              this.n = this.g.y;
            }
            else if (this.i > 2.0F)
            {
              a(this.g, event);
              handled = this.a.onDrag(this.g.x - this.m, this.g.y - this.n);
              this.m = this.g.x;
              this.n = this.g.y;
            }
            this.c.postScale(this.i, this.i, this.f.x, this.f.y);
            // Plain | evaluates both onScale calls even when handled is already true; || would
            // skip them.
            handled = handled | this.a.onScale(this.i) | this.a.onScale(this.c);
          }
        }
        break;
      case 5:
        // The pinch starts only above a span of 10, so the later division by h never uses a span
        // that small.
        this.h = b(event);
        if (this.h > 10.0F)
        {
          // Both matrices go back to identity, so c then holds only this pinch's scale.
          this.c.reset();
          this.d.reset();
          this.d.set(this.c);
          a(this.f, event);
          this.b = 2;
          this.j = true;
          // startScale receives e, the first finger's down point, while the pinch midpoint goes to
          // f and to m, n.
          handled = this.a.startScale(this.e);
          this.m = this.f.x;
          this.n = this.f.y;
        }
        break;
      case 6:
        // Acts only for a pinch that actually started; with b back at 0, later moves neither drag
        // nor scale.
        if (this.j)
        {
          this.j = false;
          handled = this.a.endScale(this.i, this.f);
          this.b = 0;
        }
        break;
      default:
        break;
      }
    }
    return handled;
  }

  // Distance between the first two pointers.
  private static float b(MotionEvent event)
  {
    // k gives x and l gives y for pointer index 0 or 1; a failed call is printed and that axis
    // counts as 0, so pointers at (0,0) and (30,40) give 50.
    float dy = 0.0F;
    float dx;
    try
    {
      dx = (Float)MultiTouchGestureDetector.k.invoke(event, 0)
          - (Float)MultiTouchGestureDetector.k.invoke(event, 1);
    }
    catch (IllegalArgumentException exception)
    {
      exception.printStackTrace();
      dx = 0.0F;
    }
    catch (IllegalAccessException exception)
    {
      exception.printStackTrace();
      dx = 0.0F;
    }
    catch (InvocationTargetException exception)
    {
      exception.printStackTrace();
      dx = 0.0F;
    }
    try
    {
      dy = (Float)MultiTouchGestureDetector.l.invoke(event, 0)
          - (Float)MultiTouchGestureDetector.l.invoke(event, 1);
    }
    catch (IllegalArgumentException exception)
    {
      exception.printStackTrace();
    }
    catch (IllegalAccessException exception)
    {
      exception.printStackTrace();
    }
    catch (InvocationTargetException exception)
    {
      exception.printStackTrace();
    }
    return FloatMath.sqrt(dx * dx + dy * dy);
  }

  // Stores the midpoint of the first two pointers in the given point.
  private static void a(PointF point, MotionEvent event)
  {
    // Same reflective reads; a failed axis sums to 0, putting the midpoint at 0 on it. Pointers at
    // (10,20) and (30,60) give (20,40).
    float sumY = 0.0F;
    float sumX;
    try
    {
      float firstX = (Float)MultiTouchGestureDetector.k.invoke(event, 0);
      sumX = (Float)MultiTouchGestureDetector.k.invoke(event, 1) + firstX;
    }
    catch (IllegalArgumentException exception)
    {
      exception.printStackTrace();
      sumX = 0.0F;
    }
    catch (IllegalAccessException exception)
    {
      exception.printStackTrace();
      sumX = 0.0F;
    }
    catch (InvocationTargetException exception)
    {
      exception.printStackTrace();
      sumX = 0.0F;
    }
    try
    {
      sumY = (Float)MultiTouchGestureDetector.l.invoke(event, 0)
          + (Float)MultiTouchGestureDetector.l.invoke(event, 1);
    }
    catch (IllegalArgumentException exception)
    {
      exception.printStackTrace();
    }
    catch (IllegalAccessException exception)
    {
      exception.printStackTrace();
    }
    catch (InvocationTargetException exception)
    {
      exception.printStackTrace();
    }
    point.set(sumX / 2.0F, sumY / 2.0F);
  }
}
