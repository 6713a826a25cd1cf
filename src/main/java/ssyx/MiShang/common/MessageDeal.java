/*
 * Single callback for handing an Android Message to the implementer.
 */
package ssyx.MiShang.common;

import android.os.Message;

public interface MessageDeal {
	void dealMessage(Message msg);
}
