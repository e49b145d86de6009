package rentator.noblegesture;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a server URL off the UI thread and hands the body ("" on failure) back to the caller:
 * to postExecuteQueryAnswers with the question it was built with, or with the context-out flag,
 * else to postExecuteQuery.
 */
public class DownloadWebPageTask extends AsyncTask<String, Void, String> {

	private final AsyncTaskInterface caller;
	private final QuestionForContext question;
	private final boolean contextOut;

	public DownloadWebPageTask(MainActivity mainActivity, AsyncTaskInterface caller) {
		this(caller, null, false);
	}

	public DownloadWebPageTask(MainActivity mainActivity, AsyncTaskInterface caller, QuestionForContext q) {
		this(caller, q, false);
	}

	public DownloadWebPageTask(MainActivity mainActivity, AsyncTaskInterface caller, boolean contextOut) {
		this(caller, null, contextOut);
	}

	private DownloadWebPageTask(AsyncTaskInterface caller, QuestionForContext q, boolean contextOut) {
		this.caller = caller;
		this.question = q;
		this.contextOut = contextOut;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// read returns -1 at end of stream, which ends the loop; bytes are collected raw
				// and decoded once, so a multi-byte UTF-8 character split across two reads stays
				// whole.
				for (int n; (n = in.read(buffer)) > 0; )
					body.write(buffer, 0, n);
				return body.toString("UTF-8");
			} finally {
				// Runs on both the return and any read failure, so the connection is released
				// either way.
				connection.disconnect();
			}
		} catch (Exception e) {
			// Any failure (bad URL, no server, an error HTTP status, decoding) becomes "", so
			// callers always get a string and never null.
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// contextOut sends the body to postExecuteQueryAnswers even with a null question.
		if (question != null || contextOut)
			caller.postExecuteQueryAnswers(result, question);
		else
			caller.postExecuteQuery(result);
	}
}
