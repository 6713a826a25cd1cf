// Stand-in for the UMeng share SDK (no registry serves it): its error type.
package com.umeng.api.exp;

public class UMSNSException extends Exception {
	public UMSNSException(String message) {
		super(message);
	}
}
