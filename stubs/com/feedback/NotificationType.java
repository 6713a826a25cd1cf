// Stand-in for the UMeng feedback SDK (no registry serves it): how a new reply is announced.
package com.feedback;

public enum NotificationType {
	AlertDialog
}
