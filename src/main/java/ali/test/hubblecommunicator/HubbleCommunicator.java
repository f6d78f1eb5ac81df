/*
 * Posts URL-encoded form fields to one fixed server address on a background thread, making up to
 * three attempts, and reports whether the server answered 200 OK, along with the first line of the
 * reply body. sendMessageAsync stores the form in mHubbleParams and starts a HubbleSendThread,
 * which writes mResult and mHubbleResponse. waitForHubbleResponse joins that thread and then reads
 * both fields, so it reports the most recent async send. sendMessageSync chains the two calls.
 */
package ali.test.hubblecommunicator;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HubbleCommunicator {

	final String mHubbleUrl;
	final String mLogTag;
	final int TIME_OUT_DELAY = 5000;
	private List<NameValuePair> mHubbleParams;
	private HubbleSendThread mHubbleThread;
	private String mHubbleResponse;
	private Boolean mResult;

	/**
	 * Null or empty arguments raise an Error rather than an Exception, so a caller's catch of
	 * Exception will not catch them.
	 */
	public HubbleCommunicator(String hubbleServerAddress, String logTag) {
		if ((hubbleServerAddress == null) || (logTag == null))
			throw new ExceptionInInitializerError("given variable is null!");
		else if (hubbleServerAddress.isEmpty() || logTag.isEmpty())
			throw new ExceptionInInitializerError("given variable is empty!");
		mHubbleUrl = hubbleServerAddress;
		mLogTag = logTag;
		mHubbleParams = null;
		mHubbleThread = null;
		// Starting false means a wait before any send returns false with a null response.
		mResult = false;
	}

	public boolean checkHubbleConnection() {
		Log.d(mLogTag, "Check hubble connection.");
		// An empty form still makes a real POST, so the check passes only if the server returns
		// 200 for an empty body.
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(0);
		nameValuePair.clear();
		String[] hubbleResponse = new String[1];
		return sendMessageSync(nameValuePair, hubbleResponse);
	}

	private class HubbleSendThread extends Thread {
		// Taken when the thread is made, so a later send can't change the form this one posts.
		private final List<NameValuePair> mFormParams = mHubbleParams;

		public void run() {
			mResult = postInfoToServer(mFormParams);
		}
	}

	/**
	 * Return when send message to hubble is finished.
	 * 
	 * @param formParams
	 * @param[OUT] hubbleResponse
	 * @return
	 */
	public boolean sendMessageSync(List<NameValuePair> formParams, String[] hubbleResponse) {
		Log.d(mLogTag, "Send message to hubble Sync");
		sendMessageAsync(formParams);
		return waitForHubbleResponse(hubbleResponse);
	}

	/**
	 * Return as soon as possible. Using "waitForHubbleResponse" function to
	 * wait send finished.
	 * 
	 * @param formParams
	 */
	public void sendMessageAsync(List<NameValuePair> formParams) {
		Log.d(mLogTag, "Send message to hubble Async");
		mHubbleParams = formParams;
		mHubbleThread = new HubbleSendThread();
		mHubbleThread.start();
		return;
	}

	/**
	 * 
	 * @param[OUT] hubbleResponse
	 * @return
	 */
	public boolean waitForHubbleResponse(String[] hubbleResponse) {
		// No send has been started, so the slot is cleared and the result is the initial false.
		if (mHubbleThread == null)
			hubbleResponse[0] = null;
		else {
			try {
				// Blocks through the whole retry loop: up to three attempts, each with 5000 ms
				// connect and read timeouts, plus a one-second pause after each failure.
				mHubbleThread.join();
				hubbleResponse[0] = mHubbleResponse;
			} catch (InterruptedException e) {
				e.printStackTrace();
				// The result returned is whatever mResult holds at the moment of the interrupt.
				hubbleResponse[0] = null;
			}
		}
		return mResult;
	}

	private boolean postInfoToServer(List<NameValuePair> formParams) {
		int numOfTry = 3;
		boolean result = false;
		// Cleared first so that an attempt that gets no reply body does not leave the previous
		// reply in place.
		mHubbleResponse = null;
		Log.d(mLogTag, "retry " + numOfTry + " times for posting info.");
		// For example, fail, fail, succeed gives two one-second pauses and returns true. Three
		// failures give three pauses, including one after the last attempt, and return false.
		for (int i = 0; i < numOfTry; i++) {
			result = postInfoToServerViaAndroid(formParams);
			if (result)
				break;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt during the pause is only logged, and the next attempt still runs.
				Log.w(mLogTag, "Tried to post info failed. Tried - " + (i + 1));
			}
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	private boolean postInfoToServerViaAndroid(List<NameValuePair> formParams) {
		boolean result = false;

		if (formParams == null) {
			Log.e(mLogTag, "The formParams is null in postInfoToServerViaAndroid!");
			return false;
		}

		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIME_OUT_DELAY);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIME_OUT_DELAY);
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams);
			HttpPost httpPost = new HttpPost(mHubbleUrl);
			httpPost.setEntity(entity);
			HttpResponse response = client.execute(httpPost);
			Log.d("Http Response:", response.toString());
			StatusLine statusLine = response.getStatusLine();
			Log.i(mLogTag, "Status line is " + statusLine.toString());
			// Only exactly 200 counts as success. The body is read for any status, so
			// mHubbleResponse can hold a line while the result is false.
			if (HttpStatus.SC_OK == statusLine.getStatusCode())
				result = true;
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				InputStream is = resEntity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "GBK"));
				// Only the first line of the body is kept, decoded as GBK.
				mHubbleResponse = reader.readLine();
				is.close();
			}
			if (resEntity != null) {
				resEntity.consumeContent();
			}

		} catch (UnsupportedEncodingException e) {
			Log.e(mLogTag, "UnsupportedEncodingException happened:" + e.toString());
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.e(mLogTag, "ClientProtocolException happened:" + e.toString());
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			// Timeouts are caught here before the broader IOException branch. The result stays
			// false, so the caller retries.
			Log.e(mLogTag, "ConnectTimeoutException happened:" + e.toString());
		} catch (IOException e) {
			Log.e(mLogTag, "IOException happened:" + e.toString());
			e.printStackTrace();
		} finally {
			// Runs whether the attempt succeeded or threw, releasing each attempt's client.
			client.getConnectionManager().shutdown();
		}
		return result;
	}
}
