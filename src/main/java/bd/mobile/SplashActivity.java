/*
 * Shows a splash screen while the local database is set up, then hands over to MainActivity.
 * onCreate writes the default preferences, registers this activity with the application's Helper,
 * styles the labels with cached fonts and starts the initDb task. The task runs DbHelper.initDb on
 * a background thread. On success onPostExecute opens MainActivity and closes the splash; on
 * failure a toast appears and the splash closes instead.
 */
package bd.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bd.mobile.db.DbHelper;
import bd.mobile.helpers.Helper;
import bd.mobile.ui.FontCache;

import java.io.IOException;

public class SplashActivity extends ActionBarActivity {
	private Context context;
	private Helper helper;
	private Boolean isLoadingForFirstTime;
	private int currentTries;
	private int maxTries;

	public SplashActivity() {
		isLoadingForFirstTime = false;
		currentTries = 0;
		maxTries = 50;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This runs before super.onCreate. With readAgain set to false, the defaults from
		// R.xml.preferences are written only if they have never been applied, so values the user
		// has changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		context = this;

		helper = ((Helper) getApplication());
		helper.setContext(context);

		isLoadingForFirstTime = helper.loadingFirstTime();

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.actionbar_primary));
			// The action bar is configured first and then hidden, so the splash layout fills the
			// screen.
			getSupportActionBar().hide();
		}

		TextView splashScreenLogo = (TextView) findViewById(R.id.splashScreenLogo);
		TextView splashScreenVersion = (TextView) findViewById(R.id.splashScreenVersion);
		TextView splashScreenMessage = (TextView) findViewById(R.id.splashScreenMessage);

		Typeface tfDefaultTypeface = FontCache.get(
				Helper.getDefaultTypefaceString(), context);
		Typeface tfTitleBoldTypeface = FontCache.get(
				Helper.getTitleBoldTypefaceString(), context);

		// set fonts
		splashScreenLogo.setTypeface(tfTitleBoldTypeface);

		splashScreenVersion.setTypeface(tfDefaultTypeface);

		splashScreenMessage.setTypeface(tfDefaultTypeface);

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// The bar stays visible for the whole lifetime of the activity, because it is closed by
		// finish() whichever way the task ends.
		progressBar.setVisibility(View.VISIBLE);

		// initialize the DB
		new initDb().execute(context, null, null);

	}

	/**
	 * Sets up the database off the UI thread. An IOException cancels the task, so onPostExecute
	 * does not open MainActivity; the error toast shows and the splash screen closes.
	 */
	public class initDb extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... c) {
			DbHelper dbHelper = new DbHelper(c[0]);

			try {
				dbHelper.initDb();
			} catch (IOException e) {
				// Passing false lets the background thread finish without being interrupted. Once
				// the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute.
				cancel(false);
				// toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context,
								"Cannot initialize or upgrade the app! Please try later.", Toast.LENGTH_LONG).show();
						// Closing here is the only exit on the failure path, since onPostExecute
						// is skipped.
						finish();
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {

			Intent i = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(i);
			// Finishing the splash takes it off the back stack, so pressing back in MainActivity
			// does not return here.
			finish();

		}
	}

}
