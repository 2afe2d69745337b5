/*
 * Runs one HTTP GET or POST on a background thread and writes the response body into a
 * caller-supplied ring buffer, reporting session state and total file size to a native object
 * through its handle. The body, Range and Content-Type are set before start; setPosition stops the
 * session, empties the buffer and restarts with an open-ended Range. dataStart and dataSize,
 * guarded by lock, mark the filled region. The session thread appends after it, signals
 * dataAvailCond when the buffer goes from empty to non-empty and waits on roomAvailCond while the
 * buffer is full.
 */
package com.solvarex.ajlive;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpFile {
	/**
	 * Upper bound on the bytes asked for in one read.
	 */
	private static final int	CHUNK_SIZE = 4096;

	private static final int	STATE_RECEIVING = 0;
	private static final int	STATE_ERROR = 1;
	private static final int	STATE_COMPLETED = 2;

	private static final int	VERB_GET = 0;
	private static final int	VERB_POST = 1;

	private static final int	CMD_NONE = 0;
	private static final int	CMD_STOP = 1;

	/**
	 * Counter for thread names; it grows only when no earlier thread exists, so restarts keep the
	 * first name.
	 */
	private static int fileNumber = 0;
	/**
	 * The header has the form "<brand>-android/<version>" from the application's brand and version
	 * strings.
	 */
	private static String userAgent = String.format("%s-android/%s", Appli.getBrand(), Appli.getVersionString());

	private long nativeInstance = 0;
	private byte[] ringBuffer = null;
	private int dataStart = 0, dataSize = 0;

	private HttpRequestBase request = null;
	private long startPos = 0;
	private Session session = null;
	private Thread sessionThread = null;
	private ReentrantLock lock = new ReentrantLock();
	private Condition dataAvailCond = lock.newCondition();
	private Condition roomAvailCond = lock.newCondition();

	// constructor
	HttpFile(String url, int request, byte[] ringBuffer, long instance) {
		this.ringBuffer = ringBuffer;
		nativeInstance = instance;

		// Any value other than VERB_GET makes a POST.
		if (request == VERB_GET)
			this.request = new HttpGet(url);
		else
			this.request = new HttpPost(url);

		this.request.setHeader("User-Agent", userAgent);
	}

	// set the data body
	void setBody(byte[] body) {
		// Only valid for POST; a GET request fails the cast.
		assert session == null;
		((HttpEntityEnclosingRequestBase)request).setEntity(new ByteArrayEntity(body));
	}

	// set the 'Range' header
	void setRange(long start, long end) {
		assert session == null;

		// A negative end leaves the range open: setRange(1000, -1) sends "bytes=1000-" and
		// setRange(0, 499) sends "bytes=0-499". startPos is kept so the total size can be worked
		// out.
		String fmt = (end >= 0) ? "bytes=%d-%d" : "bytes=%d-";
		request.setHeader("Range", String.format(fmt, new Long(start), new Long(end)));
		startPos = start;
	}

	// set the 'Content-Type' header
	void setContentType(String type) {
		assert session == null;
		request.setHeader("Content-Type", type);
	}

	// start
	void start() {
		createSession();
	}

	// close
	void close() {
		// The session is stopped first, so the thread has ended or timed out before the request
		// and buffer are released.
		stopSession();

		startPos = 0;
		request = null;
		sessionThread = null;
		ringBuffer = null;
	}

	// change the position
	void setPosition(long newPos) {
		stopSession();
		// The buffer is emptied because its bytes belong to the old position.
		dataStart = 0;
		dataSize = 0;
		setRange(newPos, -1);
		createSession();
	}

	private void createSession() {
		String threadName;

		if (sessionThread != null)
			threadName = sessionThread.getName();
		else
			threadName = "HttpFile " + (++fileNumber);

		session = new Session();
		sessionThread = new Thread(session, threadName);
		sessionThread.start();
	}

	/**
	 * Stopping shuts the session's connection, so a read in progress ends at once; the wait for the
	 * thread is bounded at 500 ms all the same.
	 */
	private void stopSession() {
		// stop() signals roomAvailCond, which requires holding lock; the join comes after
		// unlocking so the thread can take the lock to finish.
		lock.lock();
		if (session == null)
			lock.unlock();
		else {
			session.stop();
			lock.unlock();
			try {
				sessionThread.join(500);
			}
			catch (InterruptedException e) {
			}
			// The field is cleared even if the thread outlived the join; run only clears session
			// when it is still its own.
			session = null;
		}
	}

	private void onSessionState(int state) {
		nativeOnSessionState(nativeInstance, state);
	}

	private void onFileSize(long size) {
		nativeOnFileSize(nativeInstance, size);
	}

	private native void nativeOnSessionState(long nativeInstance, int state);
	private native void nativeOnFileSize(long nativeInstance, long fileSize);

	// Session
	private class Session implements Runnable {
		/**
		 * Each session has its own client, shut down on stop or when run ends.
		 */
		private HttpClient client = new DefaultHttpClient();
		private int command = CMD_NONE;

		private InputStream init() {
			InputStream is = null;
			int state = STATE_ERROR;

			try {
				// Only 200 or 206 yields a stream; other codes still have their content-length
				// read below.
				HttpResponse response = client.execute(request);
				int code = response.getStatusLine().getStatusCode();
				if ((code == 200) || (code == 206))
					is = response.getEntity().getContent();

				Header size = response.getFirstHeader("content-length");
				if (size != null) {
					try {
						// total size is the range start plus the length of the response
						long fileSize = startPos + Long.parseLong(size.getValue());
						onFileSize(fileSize);
					}
					catch (NumberFormatException e) {
					}
				}
				// A transport failure or a non-200/206 response reports STATE_ERROR and returns no
				// stream, so nothing is read.
				if (is != null)
					state = STATE_RECEIVING;
			}
			catch (IOException e) {
			}

			// a stopped session reports nothing: its connection was shut on purpose
			if (command != CMD_STOP)
				onSessionState(state);
			return is;
		}

		public void run() {
			InputStream is = init();

			if (is != null) {
				while (command != CMD_STOP) {
					int waitSize, readSize, endPos;

					lock.lock();
					// waitSize is the free space; the thread sleeps while the buffer is full until
					// room is signalled.
					while ((waitSize = ringBuffer.length - dataSize) == 0) {
						try {
							roomAvailCond.await();
							if (command == CMD_STOP)
								break;
						}
						catch (InterruptedException e) {
						}
					}

					// The write position wraps: with a 65536-byte buffer, dataStart 60000 and
					// dataSize 8000, endPos 68000 becomes 2464.
					endPos = dataStart + dataSize;
					if (endPos >= ringBuffer.length)
						endPos -= ringBuffer.length;

					// A read is capped by the chunk size, the free space and the room left before
					// the array end, so one read never wraps: endPos 64000 in 65536 bytes with
					// 10000 free reads 1536.
					readSize = CHUNK_SIZE;
					if (readSize > waitSize)
						readSize = waitSize;
					if (readSize > ringBuffer.length - endPos)
						readSize = ringBuffer.length - endPos;
					// The lock is released during the blocking read; the bytes being written lie
					// outside the filled region until dataSize grows.
					lock.unlock();

					try {
						int n = is.read(ringBuffer, endPos, readSize);
						if (n != -1) {
							lock.lock();
							// After a stop, bytes just read are discarded; the signal is sent only
							// on the empty-to-non-empty change.
							if (command != CMD_STOP) {
								if (dataSize == 0)
									dataAvailCond.signal();
								dataSize += n;
							}
							lock.unlock();
						}
						else {
							// End of stream reports completion and ends the loop.
							onSessionState(STATE_COMPLETED);
							break;
						}
					}
					catch (IOException e) {
						// A read error ends the session; one caused by a stop is not reported.
						if (command != CMD_STOP)
							onSessionState(STATE_ERROR);
						break;
					}
				}

				lock.lock();
				// A newer session may already have replaced this one, so the field is cleared only
				// if it still points here.
				if (session == this) {
					session = null;
				}
				lock.unlock();
			}
			// Also reached when init returned no stream, so the client is shut down in every case.
			client.getConnectionManager().shutdown();
		}

		void stop() {
			// Sets the flag, wakes a thread waiting for room and shuts the connection, so a
			// blocking execute or read fails at once.
			command = CMD_STOP;
			roomAvailCond.signal();
			client.getConnectionManager().shutdown();
		}
	}
}
