package com.norvabex.nativediagnostic.libs.oneDiagLib.outdatedapps;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.norvabex.nativediagnostic.Global.GlobalConfig;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class OutdatedAppsHandler {

	private static final String TAG = "OutdatedAppsHandler";
	private ProgressCallback progressCallback;
	private long timeOut = 0;
	private String[] apps;
	/**
	 * Static and volatile because it is shared by the pool threads and the timer thread. Once it
	 * is true, tasks that have not started yet return null.
	 */
	private static volatile boolean interrupt = false;

	public OutdatedAppsHandler(Context context) {
	}

	/**
	 * Sets the time out value for check out dated apps function.
	 * @param timeOut time out value in seconds
	 */
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * Sets the package names to apps that has to be checked for update.
	 * @param apps array of package names
	 */
	public void setApps(String[] apps) {
		this.apps = apps;
	}

	/**
	 * Sets the listener for progress and end of check out dated apps function.
	 * @param progressCallback
	 */
	public void setProgressCallback(ProgressCallback progressCallback) {
		this.progressCallback = progressCallback;
	}

	/**
	 * Starts check out dated apps. Listener if available will get updated about the progress.
	 * @return Map of package names to their Google Play publish date.
	 */
	public HashMap<String, String> start() {
		if (progressCallback != null) {
			// apps must be set and non-null before start(), or this throws.
			progressCallback.onStarted(apps.length);
		}
		interrupt = false;
		HashMap<String, String> hashMap = new HashMap<>();
		// At most five page fetches run at once. Each one can take up to its 10 second connect
		// timeout.
		ExecutorService executor = Executors.newFixedThreadPool(5);
		List<Future<Pair<String, String>>> futures = new ArrayList<>(apps.length);
		//Record start time to log the total processing time
		long timeStart = System.currentTimeMillis();

		for (String app : apps) {
			Callable<Pair<String, String>> callable = new AppsCallable(app);
			futures.add(executor.submit(callable));
		}
		//If time out is available then time out thread will be started. Thread will
		//set the interrupt to true once time out is completed
		Thread timer = null;
		if (timeOut != 0) {
			timer = new Thread() {
				public void run() {
					long time = timeOut;
					try {
						// timeOut is in seconds, one sleep per loop. For 30, the loop sets
						// interrupt after about 30 seconds unless start() has already finished and
						// set it.
						for (long i = 0; !interrupt; i++) {
							if (i == time)
								break;
							//Add one second delay on each loop
							sleep(1000);
						}
						interrupt = true;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			timer.start();
		}
		//Wait for completing results and update the listener if available
		int counter = 0;
		// Results are awaited in submission order, and get() blocks with no limit. Null results,
		// from skipped tasks or pages with no date, are left out of the map.
		for (Future<Pair<String, String>> future : futures) {
			try {
				Pair<String, String> result = future.get();
				if (result != null) {
					Log.d(TAG, "start: Processed " + result.first + "==>" + result.second);
					hashMap.put(result.first, result.second);
				}
				counter++;
				if (progressCallback != null) {
					// Progress is reported only every fifth app. With 12 apps, calls come at 5 and
					// 10, and nothing reports the last 2.
					if (counter % 5 == 0) {
						progressCallback.onProgress(counter);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

		//Need to stop any threads that are still in wait mode
		interrupt = true;
		if (timer != null) {
			timer.interrupt();
			try {
				timer.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		long completed = System.currentTimeMillis();
		Log.d(TAG, "process: total time = "+(completed - timeStart)/1000);
		// Tasks that are already running are not cancelled here.
		executor.shutdown();
		if (progressCallback != null)
			progressCallback.onEnd();
		return hashMap;
	}

	interface ProgressCallback {
		void onStarted(int total);
		void onProgress(int processedCount);
		void onEnd();
	}

	private static class AppsCallable implements Callable<Pair<String, String>> {

		private String packName;

		public AppsCallable(String packName) {
			this.packName = packName;
		}

		@Override
		public Pair<String, String> call() throws Exception {
			// Checked once before fetching. A fetch already in progress still runs to completion.
			if (interrupt)
				return null;
			return getAppDetailsFromGP(packName);
		}
	}

	/**
	 * Get Package name date information from Google play store.
	 * If application details not available in Google play then null will be returned.
	 *
	 * @param packName pack name
	 * @return pair containing packName and date if success else null
	 */
	private static Pair<String, String> getAppDetailsFromGP(String packName) {

		String gplaystore_url = GlobalConfig.applyServerSetting("https://play.google.com/store/apps/details?id=" + packName + "&hl=en");
		Document doc;
		try {
			final Connection timeout = Jsoup.connect(gplaystore_url).timeout(10000);
			doc = timeout.get();

			Elements elements = doc.select("div[itemprop=datePublished]");
			// If the page has no such element, first() returns null and the exception reaches
			// start() as an ExecutionException.
			String ver = elements.first().ownText();
			if ((ver != null) && (ver.length() > 0))
				return new Pair<String, String>(packName, ver);
		} catch (HttpStatusException e) {
			Log.e(TAG, "app not found " + packName);
		} catch (SocketTimeoutException e) {
			Log.e(TAG, "time out: " + packName);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
