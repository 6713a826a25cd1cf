/*
 * A Runnable that can also be told to stop; the contract is only the stop hook.
 */
package ssyx.MiShang.net;

public abstract interface NetTask extends Runnable{
	public void stop();
}
