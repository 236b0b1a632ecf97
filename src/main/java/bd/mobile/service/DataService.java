/*
 * Runs one Sync download chosen by an integer command extra on the starting intent, then stops
 * itself; binding is not supported.
 */
package bd.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import bd.mobile.helpers.Sync;

/**
 * DataService to do background data fetching job.
 */
public class DataService extends Service {
	public static final String DATASERVICE_COMMAND = "dataservice_command";
	/**
	 * Command values sent under DATASERVICE_COMMAND: 1 downloads home page content, 2 downloads
	 * related terms and examples.
	 */
	public static final int MAINACTIVITY_TOD = 1;
	public static final int MAINACTIVITY_SYNC = 2;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing extra yields 0, which matches no case, so nothing downloads.
		int command = intent.getIntExtra(DATASERVICE_COMMAND, 0);
		Sync syncHelper = new Sync(this);
		switch (command) {
		case MAINACTIVITY_TOD:
			syncHelper.downloadHomePageContent();
			break;
		case MAINACTIVITY_SYNC:
			syncHelper.downloadRelatedTermsAndExamples();
			break;
		default:
			break;
		}
		
		// Stop once the requested work has been handled.
		stopSelf();
		return START_STICKY;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
