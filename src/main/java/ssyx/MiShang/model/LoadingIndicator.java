/*
 * Contract for pages with a progress bar, found by loadingIndicator_id and shown or hidden by
 * toggleLoadingIndicator.
 */
package ssyx.MiShang.model;

import android.widget.ProgressBar;

import ssyx.MiShang.R;

/**
 *  简单进度条 
 *
 */
public interface LoadingIndicator {

    public static final int loadingIndicator_id = R.id.loadingIndicator;
    
    public void toggleLoadingIndicator(boolean bool);
    public ProgressBar getLoadingIndicator();
}
