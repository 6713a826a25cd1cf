/*
 * Defines the success and failure callback and wraps a call to it in a Runnable, so ImageStore can
 * post it to a Handler.
 */
package ssyx.MiShang.common;

public class OperationUtil {
	private OperationUtil(){}

	public interface OperationCallback {
		void onSucceed();
		void onFail();
	}
	
	public static OperationCallbackRunnable getOperationCallbackRunnable(OperationCallback callback, boolean success) {
		return new OperationCallbackRunnable(callback, success);
	}
	
	/*package*/ static class OperationCallbackRunnable implements Runnable {
		private OperationCallback callback;
		private boolean success;
		
		public OperationCallbackRunnable(OperationCallback callback, boolean success) {
			this.callback = callback;
			this.success = success;
		}
		
		@Override
		public void run() {
			
			// A null callback makes run do nothing; success picks onSucceed over onFail.
			if(callback != null) {
				if(success) {
					callback.onSucceed();
				} else {
					callback.onFail();
				}
			}
		}
		
	}
}
