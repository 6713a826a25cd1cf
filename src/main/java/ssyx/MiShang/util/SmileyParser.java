/*
 * Turns smiley codes in text into inline images. The i-th code from the string array pairs with
 * the i-th drawable, and each occurrence is covered by an ImageSpan over the unchanged text.
 */
package ssyx.MiShang.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import ssyx.MiShang.R;

/**
 * Replaces the smiley codes of R.array.default_smiley_texts with the images R.raw.face1 to face18,
 * one for one.
 */
public class SmileyParser {
	private static final int[] FACES = { R.raw.face1, R.raw.face2, R.raw.face3,
	            R.raw.face4, R.raw.face5, R.raw.face6, R.raw.face7, R.raw.face8,
	            R.raw.face9, R.raw.face10, R.raw.face11, R.raw.face12,
	            R.raw.face13, R.raw.face14, R.raw.face15, R.raw.face16,
	            R.raw.face17, R.raw.face18 };
	private Context context;
	private String[] texts;
	
	public SmileyParser(Context context) {
		this.context = context;
		texts = context.getResources().getStringArray(
		            R.array.default_smiley_texts);
	}
	
	public CharSequence replace(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		String s = text.toString();
		// Pairing stops at the shorter of the two arrays, so extra codes or extra faces go unused.
		for (int i = 0; i < texts.length && i < FACES.length; i++) {
			// Searching the original string keeps the positions valid, because spans leave the
			// builder's text as it is.
			int start = s.indexOf(texts[i]);
			while (start >= 0) {
				Drawable face = context.getResources().getDrawable(FACES[i]);
				// A drawable's bounds are empty until set, and the span draws at those bounds.
				face.setBounds(0, 0, face.getIntrinsicWidth(),
				            face.getIntrinsicHeight());
				builder.setSpan(new ImageSpan(face), start,
				            start + texts[i].length(),
				            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Example: a 3-character code found at 5 spans 5 to 8, and the next search starts
				// at 8.
				start = s.indexOf(texts[i], start + texts[i].length());
			}
		}
		return builder;
	}
}
