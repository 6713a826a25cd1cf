/*
 * Base for adapters whose rows show images loaded by URL. It owns an ImageLoader and a callback
 * that puts each loaded bitmap into the view under thisparent whose tag equals the URL.
 */
package ssyx.MiShang.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Map;

import ssyx.MiShang.common.ImageLoader;

public abstract class LazyAdapter extends MSBaseAdapter {
	protected ImageLoader imageLoader = new ImageLoader();
	protected View thisparent;
	public LazyAdapter(Context context, ArrayList<Map<String, Object>> mData) {
		super(context, mData);
	}

	public LazyAdapter(Context context, ArrayList<Map<String, Object>> mData,
			View thisparent) {
		this(context,mData);
		this.thisparent = thisparent;
	}
	
	public void setParent(View thisparent){
		this.thisparent = thisparent;
	}

	protected ImageLoader.ImageCallback callback = new ImageLoader.ImageCallback() {

		@Override
		public void onImageLoaded(Bitmap bmp, String url) {
			// thisparent must be set, through the constructor or setParent, before an image
			// finishes loading. If no view has that tag, the row was reused and the bitmap is
			// dropped.
			if (thisparent.findViewWithTag(url) != null) {
				((ImageView) thisparent.findViewWithTag(url)).setImageBitmap(bmp);
			}
		}
		
	};
}
