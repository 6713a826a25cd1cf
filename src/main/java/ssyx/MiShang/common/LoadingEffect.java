/*
 * Show and hide hooks that SearchUtil calls from its handler.
 */
package ssyx.MiShang.common;

public interface LoadingEffect {
	void isLoading();
	void finishLoading();
}
