/*
 * Downloads the app's main expansion file on a background thread and reports progress and numbered
 * states to an IDownloaderClient. run builds the file name from the package version code and
 * passes it to execute. execute first looks for a download that DownloadManager already has for
 * the .tmp destination; only if there is none does it ask the client's IExpansionPolicy for
 * access, wait for a callback to answer, check storage and enqueue a new request. On both paths it
 * then polls the download once a second and maps DownloadManager statuses to client states; on
 * success it renames the .tmp file to the final name.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import java.io.File;
import java.net.URI;

public class ExpansionDownloader extends Thread {
	/**
	 * Receives every state change and progress report, and also supplies the Context and the
	 * expansion policy.
	 */
	IDownloaderClient client;

	public ExpansionDownloader(IDownloaderClient client) {
		this.client = client;
	}

	/**
	 * Set before interrupt() so the polling loop can tell an abort from other interruptions; only
	 * that loop reads it.
	 */
	private boolean abortRequested;

	/**
	 * The interrupt wakes any sleep or wait in execute. During the license wait or the storage
	 * loops, the InterruptedException reaches run, which reports state 18. In the poll loop it
	 * also removes the queued download.
	 */
	public void requestAbortDownload() {
		abortRequested = true;
		interrupt();
	}

	@Override
	public void run() {
		try {
			// The version code makes the name change with each release; for example, version 12 of
			// com.x gives main.12.com.x.
			int versionCode = client.getContext().getPackageManager().getPackageInfo(client.getContext().getPackageName(), 0).versionCode;
			String expFileName = "main." + versionCode + "." + client.getContext().getPackageName() + "";
			execute(expFileName);
		} catch (InterruptedException e) {
			client.onDownloadStateChanged(18); // failed: cancelled
		} catch (Throwable e) {
			e.printStackTrace();
			// Any other failure thrown out of execute ends in the generic failed state.
			client.onDownloadStateChanged(19); // failed
		}
	}

	/**
	 * Returns normally both on success and after reporting a failure state; only interruption
	 * escapes as an exception. The download is written to saveFile's path plus .tmp, so a partial
	 * download never sits under the final name.
	 */
	private void execute(String expFileName) throws InterruptedException {
		File saveDir = new File(getSaveFilePath(client.getContext()));
		File saveFile = new File(saveDir, expFileName);
		Uri destFileUri = Uri.fromFile(new File(saveFile.getAbsolutePath() + ".tmp"));
		DownloadManager manager = (DownloadManager) client.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		// A non-null cursor means DownloadManager already knows a download for this destination,
		// for example from an earlier run. The license check and enqueue are then skipped and
		// polling resumes that download.
		Cursor c = queryDownloadByUri(manager, destFileUri);
		if (null == c) {
			// This one-element array is both the result slot and the monitor. Null means no
			// callback has answered yet; each callback sets it under the lock and wakes the
			// waiter.
			final Boolean[] results = new Boolean[1];

			client.onDownloadStateChanged(2); // fetching url

			IExpansionPolicy policy = client.getExpansionPolicy();
			LicenseCheckerCallback callback = new LicenseCheckerCallback() {
				@Override
				public void allow(int reason) {
					synchronized (results) {
						results[0] = true;
						results.notifyAll();
					}
				}

				@Override
				public void dontAllow(int reason) {
					// Reasons other than RETRY and NOT_LICENSED report no state of their own, but
					// they still release the waiter with false.
					switch (reason) {
						case Policy.RETRY:
							client.onDownloadStateChanged(16); // failed fetching url
							break;

						case Policy.NOT_LICENSED:
							client.onDownloadStateChanged(15); // failed: unlicensed
							break;
					}
					synchronized (results) {
						results[0] = false;
						results.notifyAll();
					}
				}

				@Override
				public void applicationError(int errorCode) {
					client.onDownloadStateChanged(16); // failed fetching url
					synchronized (results) {
						results[0] = false;
						results.notifyAll();
					}
				}
			};
			// The policy may answer on another thread; the wait below blocks this thread until one
			// of the three callbacks has set results[0].
			policy.checkAccess(callback);

			synchronized (results) {
				// Looping on null, rather than waiting once, covers spurious wakeups and a
				// callback that fired before this lock was taken.
				while (results[0] == null) {
					results.wait();
				}
			}

			String expansionURL = policy.getExpansionURL();
			// When access was denied, the callback has already reported its state, so the method
			// just returns.
			if (!results[0])
				return;
			Uri fileUri = null;
			if (null != expansionURL) {
				fileUri = Uri.parse(expansionURL);
			}
			// Reached when the policy supplied no URL.
			if (null == fileUri) {
				client.onDownloadStateChanged(16); // failed fetching url
				return;
			}
			Log.i("", "want " + expansionURL);

			// Retries once a second, reporting paused: sdcard unavailable, until the folder exists
			// and is writable; mkdirs is tried on each pass.
			while (!saveDir.exists() || !saveDir.canWrite()) {
				saveDir.mkdirs();
				client.onDownloadStateChanged(14); // paused: sdcard unavailable
				sleep(1000);
			}
			long expansionFileSize = policy.getExpansionFileSize();
			// An existing final file of exactly the expected size counts as complete. A file with
			// the wrong size is deleted because the last argument is true.
			if (doesFileExist(client.getContext(), expFileName, expansionFileSize, true)) {
				client.onDownloadStateChanged(5); // completed
				return;
			}
			// Every remaining file in the folder, including an old .tmp, is removed before a fresh
			// download.
			File[] fileList = saveDir.listFiles();
			for (File f : fileList)
				f.delete();

			try {
				// Waits until the filesystem holding saveFile has room for the whole file. Errors
				// from the space check are printed and the download goes ahead; interruption is
				// rethrown so an abort still ends the thread.
				while (getAvailableBytes(getFilesystemRoot(saveFile.getAbsolutePath())) < expansionFileSize) {
					client.onDownloadStateChanged(17); // failed: sdcard full
					sleep(1000);
				}
			} catch (InterruptedException e) {
				throw e;
			} catch (Throwable e) {
				e.printStackTrace();
			}

			DownloadManager.Request req = new DownloadManager.Request(fileUri);
			req.setDestinationUri(destFileUri);
			CharSequence applicationLabel = client.getContext().getPackageManager().getApplicationLabel(client.getContext().getApplicationInfo());
			req.setTitle(String.format(client.getContext().getString(R.string.notification_additional_data), applicationLabel));
			// enqueue returns the new id. Querying by that id gives the same kind of cursor the
			// resume path gets, so both paths share the loop below.
			long downref = manager.enqueue(req);
			c = queryDownloadById(manager, downref);
		}
		client.onDownloadStateChanged(3); // connecting
		// Starting at PENDING means a first PENDING poll is not reported again, since connecting
		// was just sent.
		int lastState = DownloadManager.STATUS_PENDING;

		while (c != null) {
			try {
				// An interrupt without abortRequested is swallowed and polling continues.
				sleep(1000);
			} catch (InterruptedException e) {
				if (abortRequested) {
					manager.remove(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
					c.close();
					throw e;
				}
			}
			// requery refreshes the single-row cursor each second, and moveToFirst positions it on
			// that row before the columns are read.
			c.requery();
			c.moveToFirst();
			client.onDownloadProgress(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)), c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
			int currentState = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			// Progress is sent on every poll, but a state is reported only when it changes.
			if (currentState != lastState) {
				switch (currentState) {
					// The failed entry is removed so a later run does not resume it, and setting c
					// to null ends the loop.
					case DownloadManager.STATUS_FAILED: {
						int error = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
						manager.remove(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
						c.close();
						c = null;
						switch (error) {
							case DownloadManager.ERROR_INSUFFICIENT_SPACE:
								client.onDownloadStateChanged(17); // failed: sdcard full
								break;
							default:
								client.onDownloadStateChanged(19); // failed
								break;
						}
					}
					break;
					case DownloadManager.STATUS_PAUSED: {
						// The pause reason picks the state; any reason not listed here is reported
						// as paused by request.
						switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON))) {
							case DownloadManager.PAUSED_WAITING_TO_RETRY:
								client.onDownloadStateChanged(13); // paused: network setup failure
								break;
							case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
								client.onDownloadStateChanged(6); // paused: network unavailable
								break;
							case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
								client.onDownloadStateChanged(11); // paused: wifi unavailable
								break;
							default:
								client.onDownloadStateChanged(7); // paused by request
								break;
						}
					}
					break;
					case DownloadManager.STATUS_PENDING:
						client.onDownloadStateChanged(3); // connecting
						break;
					case DownloadManager.STATUS_RUNNING:
						client.onDownloadStateChanged(4); // downloading
						break;
					// The old final file is deleted first so the rename has a free target. The
					// rename also comes before remove, because removing a DownloadManager entry
					// deletes the file at its recorded path.
					case DownloadManager.STATUS_SUCCESSFUL: {
						saveFile.delete();
						new File(URI.create(destFileUri.toString())).renameTo(saveFile);
						manager.remove(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
						c.close();
						c = null;
						client.onDownloadStateChanged(5); // completed
					}
					break;
				}
				lastState = currentState;
			}

		}
	}

	/**
	 * Scans downloads in every status for one whose local URI equals uri, then returns a fresh
	 * cursor for it by id. When nothing matches, downref stays -1 and the lookup by that id
	 * decides the result; a null from manager.query gives null.
	 */
	private Cursor queryDownloadByUri(DownloadManager manager, Uri uri) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL);

		Cursor c = manager.query(query);
		if (null == c) {
			return null;
		} else {
			long downref = -1;
			if (c.moveToFirst()) {
				do {
					String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					if (path != null && uri.equals(Uri.parse(path))) {
						downref = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
						break;
					}
				} while (c.moveToNext());
			}
			c.close();
			return queryDownloadById(manager, downref);
		}
	}

	/**
	 * Returns a cursor already moved to its row, or null when no row matches; a null from
	 * DownloadManager.query is passed on as null.
	 */
	private Cursor queryDownloadById(DownloadManager manager, long downref) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downref);

		Cursor c = manager.query(query);
		if (c != null && !c.moveToFirst()) {
			c.close();
			return null;
		}
		return c;
	}

	public static String generateSaveFileName(Context c, String fileName) {
		String str = getSaveFilePath(c) + File.separator
				+ fileName;
		return str;
	}

	/**
	 * Builds a folder under the external storage root's Android directory, ending in the package
	 * name. execute and doesFileExist both derive their paths from here, so they look in the same
	 * place.
	 */
	public static String getSaveFilePath(Context c) {
		return Environment.getExternalStorageDirectory().toString() + File.separator + "Android" + File.separator
				+ "" + File.separator + c.getPackageName();
	}

	/**
	 * True only when the file exists, has exactly fileSize bytes and is readable. If the size
	 * differs and deleteFileOnFail is set, the file is deleted. A missing file or a size mismatch
	 * logs a warning before returning false.
	 */
	public static boolean doesFileExist(Context c, String fileName,
										long fileSize, boolean deleteFileOnFail) {
		String fileName2 = generateSaveFileName(c, fileName);
		File f = new File(fileName2);
		if (f.exists()) {
			long fileLength = f.length();
			if (fileLength == fileSize) {
				return f.canRead();
			} else if (deleteFileOnFail) {
				f.delete();
			}
		}
		Log.w("", "file: '" + f.getAbsolutePath() + "' not found");
		return false;
	}

	/**
	 * Returns whichever of the download cache or the external storage directory is a prefix of
	 * path, checking the cache first; returns null when neither matches.
	 */
	public static File getFilesystemRoot(String path) {
		File cache = Environment.getDownloadCacheDirectory();
		if (path.startsWith(cache.getPath())) {
			return cache;
		}
		File external = Environment.getExternalStorageDirectory();
		if (path.startsWith(external.getPath())) {
			return external;
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static long getAvailableBytes(File root) {
		StatFs stat = new StatFs(root.getPath());

		try {
			return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		} catch (Throwable e) {
			// the long variants are missing on older platforms
			return ((long) stat.getBlockSize()) * ((long) stat.getAvailableBlocks());
		}
	}

	/**
	 * Maps the numeric state codes sent to the client to string resources. Codes 8 and 10 share a
	 * string, as do 9 and 11, and any code not listed gives state_unknown.
	 */
	public static int getDownloaderStringResourceIDFromState(int state) {
		switch (state) {
			case 18:
				return R.string.state_failed_cancelled;
			case 19:
				return R.string.state_failed;
			case 16:
				return R.string.state_failed_fetching_url;
			case 17:
				return R.string.state_failed_sdcard_full;
			case 15:
				return R.string.state_failed_unlicensed;
			case 7:
				return R.string.state_paused_by_request;
			case 12:
				return R.string.state_paused_roaming;
			case 14:
				return R.string.state_paused_sdcard_unavailable;
			case 2:
				return R.string.state_fetching_url;
			case 3:
				return R.string.state_connecting;
			case 4:
				return R.string.state_downloading;
			case 5:
				return R.string.state_completed;
			case 6:
				return R.string.state_paused_network_unavailable;
			case 13:
				return R.string.state_paused_network_setup_failure;
			case 8:
			case 10:
				return R.string.state_paused_wifi_disabled;
			case 9:
			case 11:
				return R.string.state_paused_wifi_unavailable;

			case 1:
				return R.string.state_idle;
			default:
				return R.string.state_unknown;
		}
	}
}
