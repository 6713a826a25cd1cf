/*
 * Hands out lazily created, shared Animation instances for twelve fixed effects, chosen by the
 * Anim enum. Each case builds its animation on the first request and keeps it in its own static
 * field. Every later call for the same name returns that same object, so a change one caller makes
 * to it, such as a listener or fill setting, is seen by every other user.
 */
package ssyx.MiShang.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class myAnimUtils {

	private static Animation anim_fade_in, anim_fade_out;
	private static Animation anim_head_in, anim_head_out;
	private static Animation anim_bottom_in, anim_bottom_out;
	private static Animation anim_left_in, anim_left_out;
	private static Animation anim_right_in, anim_right_out;
	private static Animation anim_rotate, anim_rotate_reverse;

	public enum Anim {
		head_in, head_out, bottom_in, bottom_out, left_in, left_out, right_in, right_out, rotate, rotate_reverse, fade_in, fade_out
	}

	public static Animation getAnim(Anim name) {
		switch (name) {
		// The head and bottom effects move along Y by the view's own height: head_in starts one
		// height above (-1) and ends in place, head_out does the reverse, and the bottom pair use
		// +1 to start or end one height below.
		case head_in:
			if (anim_head_in == null) {
				// Each moves, turns or fades as the anim resource of the same name does; the
				// caller sets the duration on the shared instance.
				anim_head_in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f,
						Animation.RELATIVE_TO_SELF, 0f);
			}
			return anim_head_in;
		case head_out:
			if (anim_head_out == null) {
				anim_head_out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, -1f);
			}
			return anim_head_out;
		case bottom_in:
			if (anim_bottom_in == null) {
				anim_bottom_in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
						Animation.RELATIVE_TO_SELF, 0f);
			}
			return anim_bottom_in;
		case bottom_out:
			if (anim_bottom_out == null) {
				anim_bottom_out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 1f);
			}
			return anim_bottom_out;
		// The left and right effects move along X by the parent's width: left_in enters from one
		// width to the right (1 to 0), left_out leaves to the left (0 to -1), right_in enters from
		// the left (-1 to 0) and right_out leaves to the right (0 to 1).
		case left_in:
			if (anim_left_in == null) {
				anim_left_in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f,
						Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
						Animation.RELATIVE_TO_PARENT, 0f);
			}
			return anim_left_in;
		case left_out:
			if (anim_left_out == null) {
				anim_left_out = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
						Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f,
						Animation.RELATIVE_TO_PARENT, 0f);
			}
			return anim_left_out;
		case right_in:
			if (anim_right_in == null) {
				anim_right_in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f,
						Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
						Animation.RELATIVE_TO_PARENT, 0f);
			}
			return anim_right_in;
		case right_out:
			if (anim_right_out == null) {
				anim_right_out = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
						Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f,
						Animation.RELATIVE_TO_PARENT, 0f);
			}
			return anim_right_out;
		// Both rotations turn half a turn about the view's centre (0.5, 0.5 of its own size);
		// rotate_reverse undoes rotate by going from 180 back to 0 degrees.
		case rotate:
			if (anim_rotate == null) {
				anim_rotate = new RotateAnimation(0f, 180f,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			}
			return anim_rotate;
		case rotate_reverse:
			if (anim_rotate_reverse == null) {
				anim_rotate_reverse = new RotateAnimation(180f, 0f,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			}
			return anim_rotate_reverse;
		// The fades run alpha from fully transparent to opaque, and back for fade_out.
		case fade_in:
			if (anim_fade_in == null) {
				anim_fade_in = new AlphaAnimation(0f, 1f);
			}
			return anim_fade_in;
		case fade_out:
			if (anim_fade_out == null) {
				anim_fade_out = new AlphaAnimation(1f, 0f);
			}
			return anim_fade_out;
		// Every Anim constant has its own case, so no non-null name reaches this; a null name
		// makes the switch throw NullPointerException before any case runs.
		default:
			return null;
		}
	}
}
