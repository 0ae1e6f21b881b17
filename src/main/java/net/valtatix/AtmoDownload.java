/*
 * Downloads a zip archive picked by the intent's "id" extra to external storage and unpacks it
 * there, closing the activity once that succeeds. The retained DownloadFragment checks the storage
 * state, free space and network, then streams the file to data.tmp on an AsyncTask. The byte count
 * is compared with the expected size before a second AsyncTask extracts the archive. Each step
 * reports through AlertDialogFragment, which builds a dialog from an integer id and sets the
 * static progress dialogs that the tasks update. Results that arrive while paused are held in
 * flags and handled in onResume, and the failure dialog's retry button runs loadContent again.
 */
package net.valtatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.valtatix.util.Util;

/**
 * Hosts the download fragment and exposes it to dialog buttons through downloadFragment.
 */
public class AtmoDownload extends FragmentActivity {
	public static final String TAG = "AtmoDownload";



	/**
	 * Holds the whole download and extract flow, so its tasks and fields outlive activity
	 * recreation.
	 */
	public static class DownloadFragment extends Fragment {
		
		/**
		 * Dialog ids passed to AlertDialogFragment.newInstance, which chooses the dialog to build
		 * in its switch.
		 */
		private static final int DIALOG_SD_FAIL = 1;
		private static final int DIALOG_SD_FREESPACE_FAIL = 2;
		
		private static final int DIALOG_CONN_FAIL = 3;
		private static final int DIALOG_DOWNLOAD_PROGRESS = 4;
		private static final int DIALOG_DOWNLOAD_FAIL = 5;
		private static final int DIALOG_EXTRACT_PROGRESS = 6;
		
		/**
		 * Static because the static AlertDialogFragment creates them while this fragment updates
		 * and hides them, and each new dialog of that id replaces the reference.
		 */
		private static ProgressDialog progressDownload;
		private static ProgressDialog progressExtract;

		
		private String contentUrl;
		private String path;
		
		/**
		 * Expected archive size in bytes from atmo_sizes, used for the free-space check, progress
		 * percent and the completeness test.
		 */
		private int contentSize;
		/**
		 * Byte count the download task returned, or 0 after an exception.
		 */
		private int loadedBytes;
		
		/**
		 * Extraction result, kept so a deferred finishExtract can read it in onResume.
		 */
		private boolean extractStatus;
		
		private AsyncDownloader asyncDownloadTask;
		private AsyncExtractor asyncExtractTask;
		
		/**
		 * Index into both the atmo_sizes and atmo_urls arrays.
		 */
		private int id;
		
		/**
		 * isPaused gates the task callbacks, and the two need flags mark a result to act on at the
		 * next onResume.
		 */
		private boolean isPaused;
		private boolean isNeedFinishLoading;
		private boolean isNeedFinishExtract;


		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.start, container, false);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The fragment is retained, so after a configuration change its download and dialogs
			// carry on and nothing starts again.
			if (path != null)
				return;
			
			// A missing extra yields the default -1, which closes the activity.
			id = getActivity().getIntent().getIntExtra("id", -1);
			if (id == -1) {
				getActivity().finish();
				return;
			}
			
			loadContent();
		}

		@Override
		public void onResume() {
			super.onResume();
			isPaused = false;
			
			// Handles a result that arrived while paused. The else means only one deferred step
			// runs per resume.
			if (isNeedFinishLoading) {
				isNeedFinishLoading = false;
				finishLoading();
			} else if (isNeedFinishExtract) {
				isNeedFinishExtract = false;
				finishExtract();
			}
		}
		
		@Override
		public void onPause() {
			super.onPause();
			isPaused = true;
		}
		

		/**
		 * Runs the checks in order, and any failure shows its dialog and stops. Also called again
		 * from the retry button of the download-fail dialog.
		 */
		final void loadContent() {
			path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.sd_path);
			
			int sdStatus = Util.checkStatusSD();
			
			// Util.checkStatusSD results 1 and 2 both count as unusable storage.
			if (sdStatus == 2 || sdStatus == 1) {
				showAlertDialog(DIALOG_SD_FAIL);
			} else {
				String[] atmoSizes = getResources().getStringArray(R.array.atmo_sizes);
				// The entry at index id is parsed as the byte count of the archive.
				contentSize = Integer.parseInt(atmoSizes[id]);
				
				File dir = new File(path);
				// Creates the target folder when it is missing, and fails only if it is absent and
				// cannot be made.
				if (!dir.isDirectory() && !dir.mkdirs()) {
					showAlertDialog(DIALOG_SD_FAIL);
				} else {
					double size = contentSize;
					File tmpFile = new File(path + "/data.tmp");
					// data.tmp is deleted before the download starts from zero, so its bytes are
					// freed once but saved from neither copy.
					if (tmpFile.exists())
						size = size - (double)tmpFile.length() / 2;
					
					// The int block count is cast to double before the multiply, so a large card
					// cannot overflow the product.
					StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
					double sdAvailSize = (double)stat.getAvailableBlocks()
							* stat.getBlockSize();
					// Twice the size must be free, room for both the archive and its extracted
					// files. For example, contentSize 50,000,000 with a 20,000,000-byte data.tmp
					// gives size 40,000,000, so 80,000,000 bytes must be available, 100,000,000
					// once data.tmp is gone.
					if (2 * size > sdAvailSize) {
						showAlertDialog(DIALOG_SD_FREESPACE_FAIL);
					} else {
						if (!Util.checkNetwork(getActivity())) {
							showAlertDialog(DIALOG_CONN_FAIL);
						} else {
							String[] atmoUrls = getResources().getStringArray(R.array.atmo_urls);
							contentUrl = atmoUrls[id];
							
							showAlertDialog(DIALOG_DOWNLOAD_PROGRESS);
							asyncDownloadTask = new AsyncDownloader();
							asyncDownloadTask.execute();
						}
					}
				}
			}
		}
		
		/**
		 * cancel(true) makes isCancelled true for the read loop and routes the task to onCancelled
		 * instead of onPostExecute.
		 */
		public void cancelLoad() {
			asyncDownloadTask.cancel(true);
		}

		
		/** Async Task to download file */
		private class AsyncDownloader extends AsyncTask<Void, Integer, Integer> {
			/**
			 * Reads from the URL into data.tmp in 8192-byte chunks and returns the number of bytes
			 * written. Any exception closes the streams and returns 0.
			 */
			@Override
			protected Integer doInBackground(Void... params) {
				int total = 0;
				String tmpFile = path + "/data.tmp";
				InputStream input = null;
				OutputStream output = null;
				try {
					URL url = new URL(contentUrl);
					URLConnection urlConn = url.openConnection();

					// With append false, FileOutputStream truncates, so every attempt writes the
					// file from its start.
					boolean append = false;
					File localFile = new File(tmpFile);
					if (localFile.exists())
						localFile.delete();
					
					input = new BufferedInputStream(urlConn.getInputStream());
					output = new BufferedOutputStream(new FileOutputStream(tmpFile, append));
					
					int count;
					int x = 0;
					byte data[] = new byte[8192];
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
						total += count;
						x++;
						
						// Publishes progress every 100 reads. For example, a total of 25,000,000
						// bytes against a contentSize of 50,000,000 gives 50.
						if (x % 100 == 0) {
							if (contentSize > 0) {
								int perc = (int)((total / (float)contentSize) * 100);
								publishProgress(perc);
							}
						}
						
						// On cancel the loop stops, and the streams are still flushed and closed
						// below.
						if (isCancelled()) {
							break;
						}
					}
					
					output.flush();
					output.close();
					input.close();
				} catch (Exception e) {
					try {
						if (output != null)
							output.close();
						if (input != null)
							input.close();
					} catch (IOException x) {
					}
					return 0;
				}
				return total;
			}

			/**
			 * Runs on the UI thread and moves the shared download dialog's bar.
			 */
			protected void onProgressUpdate(Integer... perc) {
				progressDownload.setProgress(perc[0]);
			}
			
			/**
			 * Shows the retry dialog and removes the partial data.tmp.
			 */
			@Override
			public void onCancelled() {
				showAlertDialog(DIALOG_DOWNLOAD_FAIL);

				String tmpFile = path + "/data.tmp";
				File localFile = new File(tmpFile);
				if (localFile.exists())
					localFile.delete();
			}

			@Override
			protected void onPostExecute(Integer totalBytes) {
				// Stored before the checks so a deferred finishLoading still sees the count.
				loadedBytes = totalBytes;
				// A fragment that is no longer added skips the result entirely.
				if (isAdded()) {
					if (isPaused)
						isNeedFinishLoading = true;
					else
						finishLoading();
				}
			}
		}

		/**
		 * Hides the download dialog and then either reports failure or starts extraction. The
		 * IllegalArgumentException from hide is ignored.
		 */
		private void finishLoading() {
			try {
				progressDownload.hide();
			} catch (IllegalArgumentException e) {
			}
			
			// The download counts as complete only if the byte count equals the atmo_sizes entry
			// exactly. A failed download returns 0, so it fails this test unless contentSize is 0.
			// An incomplete one is never extracted, and no dialog is shown while finishing.
			if (loadedBytes != contentSize) {
				if (!getActivity().isFinishing())
					showAlertDialog(DIALOG_DOWNLOAD_FAIL);
			} else {
				// The extraction dialog is a spinner, since AsyncExtractor publishes no progress.
				showAlertDialog(DIALOG_EXTRACT_PROGRESS);
				asyncExtractTask = new AsyncExtractor();
				asyncExtractTask.execute();
			}
		}
		
		
		/** Async Task to unzip files */
		private class AsyncExtractor extends AsyncTask<Void, Void, Boolean> {
			@Override
			protected Boolean doInBackground(Void... params) {
				File content = new File(path + "/data.tmp");
				
				byte[] buffer = new byte[8192];
				ZipInputStream zInput = null;
				BufferedOutputStream dest = null;
				try {
					InputStream input = new FileInputStream(content);
					zInput = new ZipInputStream(new BufferedInputStream(input, buffer.length));
					// The canonical base is compared with each entry's canonical path, so names
					// such as "../x" are resolved before the check.
					String basePath = new File(path).getCanonicalPath();
					ZipEntry z;
					while ((z = zInput.getNextEntry()) != null) {
						// replaceAll renames every "Sounds" in the entry name, for example
						// "Sounds/a.ogg" becomes "SoundsLite/a.ogg".
						File entryFile = new File(path, z.getName().replaceAll("Sounds", "SoundsLite"));
						String entryPath = entryFile.getCanonicalPath();
						// The separator suffix also rejects sibling folders whose names merely
						// start with the base path. The thrown IOException fails the whole
						// extraction.
						if (!entryPath.equals(basePath)
								&& !entryPath.startsWith(basePath + File.separator)) {
							zInput.close();
							throw new IOException("Zip entry outside target folder: " + z.getName());
						}
						
						// Directory entries use mkdir, which creates a single level.
						if (z.isDirectory())
							entryFile.mkdir();
						else {
							// An existing file at the entry path is overwritten.
							FileOutputStream fos = new FileOutputStream(entryFile);
							dest = new BufferedOutputStream(fos, buffer.length);
							int count;
							while ((count = zInput.read(buffer, 0, buffer.length)) != -1) {
								dest.write(buffer, 0, count);
							}
							dest.flush();
							dest.close();
						}
					}
					zInput.close();
					// The archive is removed only after every entry has been written.
					content.delete();
				} catch (IOException e) {
					try {
						if (dest != null)
							dest.close();
						if (zInput != null)
							zInput.close();
					} catch (IOException x) {
					}
					return false;
				}
				
				return true;
			}

			@Override
			public void onCancelled() {
				showAlertDialog(DIALOG_DOWNLOAD_FAIL);
			}
			
			@Override
			protected void onPostExecute(Boolean res) {
				// Same deferral as the download task: stored first, then handled now or at
				// onResume.
				extractStatus = res;
				if (isAdded()) {
					if (isPaused)
						isNeedFinishExtract = true;
					else
						finishExtract();
				}
			}
		}
		
		/**
		 * Hides the spinner, then either closes the activity or offers a retry, which downloads
		 * again.
		 */
		private void finishExtract() {
			try {
				progressExtract.hide();
			} catch (IllegalArgumentException e) {
			}
			
			if (extractStatus) {
				finishDownload();
			} else
				showAlertDialog(DIALOG_DOWNLOAD_FAIL);
		}
		
		private void finishDownload() {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					// The activity is closed only if the fragment is still visible and attached. It is
					// read once, as the fragment can detach meanwhile.
					FragmentActivity activity = getActivity();
					if (isVisible() && activity != null) {
						activity.finish();
					}
				}
			});
			thread.start();
		}
		
		/**
		 * Every dialog is non-cancelable and shown under the tag "dialog" in the activity's
		 * fragment manager.
		 */
		private void showAlertDialog(int id) {
			DialogFragment newFragment = AlertDialogFragment.newInstance(id);
			newFragment.setCancelable(false);
			newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
		}
		
		/**
		 * Builds its dialog from the id in its arguments, so the framework can rebuild it after
		 * recreation.
		 */
		public static class AlertDialogFragment extends DialogFragment {

			public static AlertDialogFragment newInstance(int id) {
				AlertDialogFragment frag = new AlertDialogFragment();
				Bundle args = new Bundle();
				args.putInt("id", id);
				frag.setArguments(args);
				return frag;
			}

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				int id = getArguments().getInt("id");
				
				switch (id) {
				case DIALOG_SD_FAIL:
					return new AlertDialog.Builder(getActivity()).setIcon(
							android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.dialog_sd_fail)
							.setTitle(R.string.dialog_error)
							.setNeutralButton(R.string.btn_close,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											getActivity().finish();
										}
									}).create();
				case DIALOG_SD_FREESPACE_FAIL:
					return new AlertDialog.Builder(getActivity()).setIcon(
							android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.dialog_sd_freespace_fail)
							.setTitle(R.string.dialog_error)
							.setNeutralButton(R.string.btn_close,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											getActivity().finish();
										}
									}).create();
				case DIALOG_CONN_FAIL:
					return new AlertDialog.Builder(getActivity()).setIcon(
							android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.dialog_conn_fail)
							.setTitle(R.string.dialog_error)
							.setNeutralButton(R.string.btn_close,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											getActivity().finish();
										}
									}).create();
				case DIALOG_DOWNLOAD_PROGRESS:
					// Also stored in the static field so onProgressUpdate and finishLoading act on
					// this instance.
					progressDownload = new ProgressDialog(getActivity());
					progressDownload.setTitle(R.string.dialog_load);
					progressDownload
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDownload.setProgress(0);
					progressDownload.setCancelable(false);
					progressDownload.setCanceledOnTouchOutside(false);
					progressDownload.setMax(100);
					// The cancel button reaches the live fragment through the activity's
					// downloadFragment field.
					progressDownload.setButton(
							ProgressDialog.BUTTON_NEUTRAL, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									((AtmoDownload)getActivity()).downloadFragment.cancelLoad();
								}
							});
					return progressDownload;
				case DIALOG_DOWNLOAD_FAIL:
					return new AlertDialog.Builder(getActivity()).setIcon(
							android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.dialog_download_fail)
							.setTitle(R.string.dialog_error)
							.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									((AtmoDownload)getActivity()).downloadFragment.loadContent();
								}
							})
							.setNeutralButton(R.string.btn_close,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											getActivity().finish();
										}
									}).create();
				case DIALOG_EXTRACT_PROGRESS:
					progressExtract = new ProgressDialog(getActivity());
					progressExtract.setTitle(R.string.dialog_load);
					progressExtract.setMessage(getString(R.string.dialog_extract));
					progressExtract
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressExtract.setCancelable(false);
					progressExtract.setCanceledOnTouchOutside(false);
					return progressExtract;
				}
				// An id with no matching case returns null.
				return null;
			}
		}


	}
	

	/**
	 * Set in onCreate, either new or the instance found by tag after recreation.
	 */
	public DownloadFragment downloadFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.container);

		// The fragment is added once and retained, so a recreated activity finds it with its
		// download. downloadFragment is how dialog buttons reach it.
		if (savedInstanceState != null) {
			downloadFragment = (DownloadFragment) getSupportFragmentManager().findFragmentByTag("start");
			return;
		}
		downloadFragment = new DownloadFragment();
		downloadFragment.setRetainInstance(true);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The tag "start" must match the findFragmentByTag lookup above.
		transaction.add(R.id.fragmentContainer, downloadFragment, "start");
		transaction.commit();
	}
}
