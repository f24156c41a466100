// A stand-in for the Google Analytics v2 Android SDK's GAServiceManager: it records the dispatch
// period and counts dispatches; nothing is sent anywhere.
package teltevik.com.google.analytics.tracking.android;

public class GAServiceManager {

	private static final GAServiceManager sInstance = new GAServiceManager();

	public int dispatchPeriod;
	public int dispatchCount;

	public static GAServiceManager getInstance() {
		return sInstance;
	}

	public synchronized void setDispatchPeriod(int dispatchPeriodInSeconds) {
		dispatchPeriod = dispatchPeriodInSeconds;
	}

	public synchronized void dispatch() {
		dispatchCount++;
	}
}
