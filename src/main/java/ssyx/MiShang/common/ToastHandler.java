/*
 * Declares toast display methods and names common message string resources as constants, which are
 * implicitly static and final in an interface.
 */
package ssyx.MiShang.common;

import ssyx.MiShang.R;

public interface ToastHandler {
	void initToastHandler();
	void showToast(String msg);
	void showToast(int resId);
	int NO_NETWORK = R.string.no_network,
		NETWORK_ERROR = R.string.network_error,
		JSON_ERROR_LOAD = R.string.json_error_load,
		EMPTY_BUILD_DATA = R.string.empty_build_data,
		EMPTY_MORE_DATA = R.string.empty_more_data,
		JSON_ERRROR_TASK = R.string.json_error_task;
}
