/*
 * Declares analytics event senders taking an event id as text or a string resource, optionally
 * labelled.
 */
package ssyx.MiShang.common;

public interface UMengEvent {
	void sendNormEvent(String eventId);
	void sendNormEvent(int resId);
	void sendLabelEvent(String eventId);
	void sendLabelEvent(int resId);
	void sendLabelEvent(String eventId, String label);
	void sendLabEvent(int resId, int labId);
	void sendDefaultEvent();
}
