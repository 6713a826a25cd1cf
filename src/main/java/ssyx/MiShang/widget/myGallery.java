/*
 * Adds nothing to Gallery beyond the constructor that XML layout inflation calls.
 */
package ssyx.MiShang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * HomePage's endless navigation strip: three titles in view.
 */
public class myGallery extends Gallery {
	
	public myGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
