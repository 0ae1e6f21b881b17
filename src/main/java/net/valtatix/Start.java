/*
 * Shows a start screen that makes sure a sound content set exists on external storage before it
 * opens Main. onActivityCreated checks storage and the sound folder; when content is missing, a
 * dialog offers loadContent. loadContent checks free space and network, then AsyncDownloader fills
 * data.tmp, resuming from the file's current length with an HTTP Range request. finishLoading
 * compares the byte count with the expected size and starts AsyncExtractor, which unzips data.tmp
 * into the content folder; finishExtract then calls finishStartScreen. Dialogs are
 * AlertDialogFragment instances chosen by an int id, and their buttons call back into the retained
 * StartFragment through Start.startFragment.
 */
package net.valtatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class Start extends FragmentActivity {
	final static public String TAG = "Start";

	/**
	 * Dialog button handlers reach the fragment through this field. It is set on both the first
	 * and the recreated path of onCreate.
	 */
	public StartFragment startFragment;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container);

		// The fragment is added once and retained, so a recreated activity finds it with its
		// download.
		if (savedInstanceState != null) {
			// Relies on the tag "start" given when the fragment was added below.
			startFragment = (StartFragment) getSupportFragmentManager().findFragmentByTag("start");
			return;
		}
		startFragment = new StartFragment();
		// Retaining keeps the fields and the running AsyncTasks across activity recreation.
		startFragment.setRetainInstance(true);
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.add(R.id.fragmentContainer, startFragment, "start");
		trans.commit();
	}

	public static class StartFragment extends Fragment {
		/**
		 * Ids passed to AlertDialogFragment.newInstance and matched in its onCreateDialog switch.
		 */
		private static final int DIALOG_LOAD = 0;
		private static final int DIALOG_SD_FAIL = 1;
		private static final int DIALOG_SD_FREESPACE_FAIL = 2;
		private static final int DIALOG_CONN_FAIL = 3;
		private static final int DIALOG_DOWNLOAD_PROGRESS = 4;
		private static final int DIALOG_DOWNLOAD_FAIL = 5;
		private static final int DIALOG_EXTRACT_PROGRESS = 6;

		/**
		 * Content root on external storage. It is null until the first onActivityCreated, so it
		 * marks whether setup has already run.
		 */
		private String path;
		private String contentUrl;
		/**
		 * Expected archive size in bytes, taken from the first atmo_sizes entry. finishLoading
		 * compares loadedBytes against it.
		 */
		private int contentSize;
		private int loadedBytes;
		/**
		 * True between onPause and onResume. A task result that arrives then is parked in one of
		 * the two isNeed flags and handled in onResume.
		 */
		private boolean isPaused;
		private boolean isNeedFinishLoading;
		private boolean isNeedFinishExtract;
		/**
		 * Result of AsyncExtractor, read by finishExtract.
		 */
		private boolean extractStatus;

		private AsyncDownloader asyncDownloadTask;
		private AsyncExtractor asyncExtractTask;
		/**
		 * These are static so the dialog built in AlertDialogFragment.onCreateDialog can be
		 * reached here for progress updates and hide. Each build for that id replaces the stored
		 * one.
		 */
		private static ProgressDialog progressDownload;
		private static ProgressDialog progressExtract;

		@Override
		public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View v = inflater.inflate(R.layout.start, container, false);
			return v;
		}

		@Override
		public void onActivityCreated (Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The fragment is retained, so after a configuration change its work and dialogs
			// carry on and nothing starts again.
			if (path != null) {
				return;
			}
			path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.sd_path);

			// Status 2 from Util.checkStatusSD always fails. Status 1 fails only when content is
			// missing, so content that is already present is still used.
			int sdStatus = Util.checkStatusSD();
			boolean contentStatus = checkContent();

			if (sdStatus == 2 || (sdStatus == 1 && !contentStatus )) {
				showAlertDialog(DIALOG_SD_FAIL);
				return;
			}
			if (!contentStatus) {
				showAlertDialog(DIALOG_LOAD);
				return;
			} else {
				// Content already present skips downloading and goes straight to Main.
				finishStartScreen();
			}
		}

		@Override
		public void onResume () {
			super.onResume();
			isPaused = false;

			// Only one pending result is handled per resume, and the download flag is checked
			// first.
			if(isNeedFinishLoading) {
				isNeedFinishLoading = false;
				finishLoading();
			} else if (isNeedFinishExtract) {
				isNeedFinishExtract = false;
				finishExtract();
			}
		}

		@Override
		public void onPause () {
			super.onPause();
			isPaused = true;
		}

		/**
		 * Content counts as present when the sound folder exists and lists at least 3 entries. If
		 * the folder cannot be listed, listFiles returns null and the result is false.
		 */
		private boolean checkContent() {
			File f = new File(this.path + "/" + getString(R.string.sound_path));
			return (f.exists() && f.listFiles() != null) && ( f.listFiles().length >= 3 );
		}

		/**
		 * Called from the positive buttons of DIALOG_LOAD and DIALOG_DOWNLOAD_FAIL. The checks run
		 * in order (directory, free space, network), and the first failure shows its dialog and
		 * stops.
		 */
		public void loadContent() {
			File dir = new File(this.path);
			if (!dir.isDirectory()) {  //если папки не существует
				if (!dir.mkdirs()) { //и ее не удалось создать
					showAlertDialog(DIALOG_SD_FAIL);
					return;
				}
			}

			String[] atmoSizes = getResources().getStringArray(R.array.atmo_sizes);
			contentSize = Integer.parseInt(atmoSizes[0]);
			// Only the bytes still missing from data.tmp are counted. For example, contentSize
			// 50,000,000 with 20,000,000 bytes already saved leaves 30,000,000, so 60,000,000
			// bytes must be free.
			double size = contentSize;
			File tmpFile = new File(this.path + "/data.tmp");
			if (tmpFile.exists()) {
				size -= tmpFile.length(); // моментально меньше контента уже записанному во временный файл
			}

			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Casting before the multiply makes it a double product, so block count times block
			// size does not overflow int on large cards.
			double sdAvailSize = (double)stat.getAvailableBlocks() * stat.getBlockSize();

			if (2.0 * size > sdAvailSize) { // после скачивания размер файла двойной: сам файл + его распаковка
				showAlertDialog(DIALOG_SD_FREESPACE_FAIL);
				return;
			}

			if (!Util.checkNetwork(getActivity())) {
				showAlertDialog(DIALOG_CONN_FAIL);
				return;
			}

			String[] atmoUrls = getResources().getStringArray(R.array.atmo_urls);
			contentUrl = atmoUrls[0];

			showAlertDialog(DIALOG_DOWNLOAD_PROGRESS);
			asyncDownloadTask = new AsyncDownloader();
			asyncDownloadTask.execute();
		}

		/**
		 * Called from the progress dialog's cancel button. After cancel, AsyncTask runs
		 * onCancelled instead of onPostExecute, and the partial data.tmp stays for a later resume.
		 */
		public void cancelLoad() {
			asyncDownloadTask.cancel(true);
		}

		/**
		 * Runs on the main thread after the download ends, either from onPostExecute or from
		 * onResume.
		 */
		private void finishLoading() {
			try {
				progressDownload.hide();
			} catch (IllegalArgumentException e) {
				//Это мы пытаемся закрыть диалог,
				//но к этому моменту, возможно, уже сменили ориентацию экрана -> был `onDestroy`
				//При этом, данный экземпляр класса не соответствует тому, который показан
				//  и его закрыть не получится
				//Но это не страшно.
			}

			// A size mismatch means an incomplete or failed download, which is not extracted. No
			// dialog is shown if the activity is already closing.
			if(loadedBytes != contentSize) {
				if(!getActivity().isFinishing()) {
					showAlertDialog(DIALOG_DOWNLOAD_FAIL);
				}
				return;
			}
			// Extraction starts only after the full expected size is confirmed.
			showAlertDialog(DIALOG_EXTRACT_PROGRESS);
			asyncExtractTask = new AsyncExtractor();
			asyncExtractTask.execute();
		}

		/**
		 * Runs on the main thread after extraction, either from onPostExecute or from onResume.
		 */
		private void finishExtract() {
			try {
				progressExtract.hide();
			} catch (IllegalArgumentException e) {
				//см. одноименный блок в finishLoading
			}

			if (extractStatus) {
				finishStartScreen();
			} else {
				showAlertDialog(DIALOG_DOWNLOAD_FAIL);
			}
		}

		/**
		 * закрывает текущий фрагмент и запускает следующий экран
		 */
		private void finishStartScreen () {
			// This waits 3 s off the main thread, then opens Main only if the fragment is still on
			// screen. getActivity can be null by then, so it is read once.
			new Thread(new Runnable() {
				@Override
				public void run () {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {}
					FragmentActivity activity = getActivity();
					// Main opens only if the start screen is still visible after the wait, so a
					// screen the user has already left does not start it.
					if(isVisible() && activity != null) {
						Intent i = new Intent(activity, Main.class);
						activity.startActivity(i);

						activity.finish();
					}
				}
			}).start();
		}

		/**
		 * Every dialog uses the tag "dialog" and cannot be cancelled by back or by an outside
		 * touch. Nothing is shown when no activity is attached.
		 */
		private void showAlertDialog (int id) {
			DialogFragment newFragment = AlertDialogFragment.newInstance(id);
			newFragment.setCancelable(false);
			if(this.getActivity() != null) {
				newFragment.show(this.getActivity().getSupportFragmentManager(), "dialog");
			}
		}

		/**
		 * Builds its dialog from the id kept in its arguments. A dialog recreated by the fragment
		 * manager after rotation therefore rebuilds the same kind.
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

				final int id = getArguments().getInt("id");

				switch(id){
					case DIALOG_LOAD:
						return new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage(R.string.dialog_load_text)
							.setTitle(R.string.dialog_load)
							.setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
									// OK starts the download through the activity's startFragment
									// field.
									public void onClick(DialogInterface dialog, int whichButton) {
										((Start) getActivity()).startFragment.loadContent();
									}
								}
							).setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Declining closes the activity, since the app cannot go on
									// without content.
									getActivity().finish();
								}
							}

							).create();
					case DIALOG_SD_FAIL:
						return new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.dialog_sd_fail)
							.setTitle(R.string.dialog_error)
							.setNeutralButton(R.string.btn_close,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										getActivity().finish();
									}
								}
							).create();
					case DIALOG_SD_FREESPACE_FAIL:
						return new AlertDialog.Builder(getActivity())
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage(R.string.dialog_sd_freespace_fail)
								.setTitle(R.string.dialog_error)
								.setNeutralButton(R.string.btn_close,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												getActivity().finish();
											}
										}
								).create();
					case DIALOG_CONN_FAIL:
						return new AlertDialog.Builder(getActivity())
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage(R.string.dialog_conn_fail)
								.setTitle(R.string.dialog_error)
								.setNeutralButton(R.string.btn_close,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												getActivity().finish();
											}
										}
								).create();
					case DIALOG_DOWNLOAD_PROGRESS:
						// Kept in the static field so AsyncDownloader can push percentages. A max
						// of 100 matches the percent values it publishes.
						progressDownload = new ProgressDialog(getActivity());
						progressDownload.setTitle(R.string.dialog_load);
						progressDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDownload.setProgress(0);
						progressDownload.setCancelable(false);
						progressDownload.setCanceledOnTouchOutside(false);
						progressDownload.setMax(100);
						progressDownload.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.btn_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										((Start) getActivity()).startFragment.cancelLoad();
									}
								});
						return progressDownload;
					case DIALOG_DOWNLOAD_FAIL:
						return new AlertDialog.Builder(getActivity())
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage(R.string.dialog_download_fail)
								.setTitle(R.string.dialog_error)
								.setPositiveButton(R.string.btn_continue,
										new DialogInterface.OnClickListener() {
											// Continue calls loadContent again. data.tmp is kept,
											// so the download resumes from its current length.
											public void onClick(DialogInterface dialog, int which) {
												(((Start) getActivity())).startFragment.loadContent();
											}
										}
								)
								.setNeutralButton(R.string.btn_close,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												getActivity().finish();
											}
										}
								).create();
					case DIALOG_EXTRACT_PROGRESS:
						// Extraction reports no progress, so a spinner is used.
						progressExtract = new ProgressDialog(getActivity());
						progressExtract.setTitle(R.string.dialog_load);
						progressExtract.setMessage(getString(R.string.dialog_extract));
						progressExtract.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressExtract.setCancelable(false);
						progressExtract.setCanceledOnTouchOutside(false);
						return progressExtract;
				}
				// An unknown id yields no dialog.
				return null;
			}
		}

		/**
		 * Downloads contentUrl into data.tmp and returns the total byte count, including bytes
		 * already in the file before this run.
		 */
		private class AsyncDownloader extends AsyncTask<Void, Integer, Integer> {

			@Override
			protected Integer doInBackground (Void... v) {
				int bytes = 0;
				String tmpFileName = path + "/data.tmp";
				InputStream input = null;
				OutputStream output = null;
				try {
					URL url = new URL(contentUrl);
					URLConnection urlConn = url.openConnection();

					boolean appendToFile = false;
					File localFile = new File(tmpFileName);
					if(localFile.exists()) {
						if(localFile.length() > contentSize) { //удаляем, если внутри какой-то бред
							localFile.delete();
						} else { //если нет, продолжаеам с того места, на котором остановились
							urlConn.setRequestProperty("Range", "bytes=" + localFile.length() + "-");
							appendToFile = true;
							bytes = (int)localFile.length(); //это понадобится, если прервали загрузку, и потом понатыкали еще раз
						}
					}
					// A file that already holds exactly contentSize bytes skips the network, and
					// finishLoading moves straight on to extraction.
					if(localFile.length() == contentSize) {
						return contentSize; //все уже удачно загружено и лежит там, где и должно :)
					}

					input = new BufferedInputStream(urlConn.getInputStream());
					// Append mode is used only when a Range was requested, so the new bytes follow
					// the saved ones.
					output = new BufferedOutputStream( new FileOutputStream(tmpFileName, appendToFile)); //append!

					byte data[] = new byte[8192];
					int x = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
						bytes += count;
						x++;
						if(x % 100 == 0 && contentSize > 0) { //раз в 100 шагов обновляем процент загрузки
							// Float division keeps the fraction. For example, 12,500,000 of
							// 50,000,000 bytes gives 0.25 × 100 = 25.
							int perc = (int) ((bytes / (float) contentSize) * 100.0F);
							publishProgress(perc);
						}
						// Checked after each write, so everything read so far is already in the
						// file when the loop breaks.
						if(isCancelled()) {
							break;
						}
					}

					output.flush();
					output.close();
					input.close();

				} catch (Exception e) {
					// Any failure reports 0 bytes. This differs from contentSize whenever
					// contentSize is non-zero, so finishLoading shows the download-fail dialog.
					// The streams are closed, and what was written stays for the next resume.
					try {
						if(output != null) {
							output.close();
						}
						if(input != null) {
							input.close();
						}
					} catch (IOException x) {}
					return 0;
				}
				return bytes;
			}

			@Override
			protected void onProgressUpdate (final Integer... perc) {
				progressDownload.setProgress(perc[0]);
			}

			@Override
			public void onCancelled () {
				// A cancelled download shows the failure dialog, whose Continue button resumes
				// from the partial file.
				showAlertDialog(DIALOG_DOWNLOAD_FAIL);
			}

			@Override
			protected void onPostExecute (final Integer loadedBytes) {
				// Stored even when the fragment is detached.
				StartFragment.this.loadedBytes = loadedBytes;

				// A detached fragment does nothing more. A paused one defers finishLoading to
				// onResume, so dialogs are not shown while the activity is in the background.
				if(StartFragment.this.isAdded()) {
					if(StartFragment.this.isPaused) {
						isNeedFinishLoading = true;
					} else {
						finishLoading();
					}
				}
			}
		}

		/**
		 * Unzips data.tmp into path and returns true only if every entry is written without an
		 * IOException.
		 */
		private class AsyncExtractor extends AsyncTask<Void, Void, Boolean> {

			@Override
			protected Boolean doInBackground (Void... v) {
				File content = new File(path + "/data.tmp");

				int sizeBuffer = 8192;
				ZipInputStream zInput = null;
				BufferedOutputStream dest = null;
				byte[] buff = new byte[sizeBuffer];
				ZipEntry entry;

				try {

					InputStream input = new FileInputStream(content);
					zInput = new ZipInputStream(new BufferedInputStream(input, sizeBuffer));
					// The trailing separator stops a sibling folder whose name starts with the
					// content folder's name from passing the prefix test.
					String rootPath = new File(path).getCanonicalPath() + File.separator;

					while ((entry = zInput.getNextEntry()) != null) {
						// Each occurrence of "Sounds" in an entry name becomes "SoundsLite"; for
						// example, Sounds/rain.ogg is written as SoundsLite/rain.ogg.
						File entryFile = new File(path, entry.getName().replaceAll("Sounds", "SoundsLite")); //без этого, он записывает всю дурь так, что ее не прочитать
						// элементы архива не должны выходить за пределы папки контента
						if (!entryFile.getCanonicalPath().startsWith(rootPath)) {
							throw new IOException("Bad zip entry: " + entry.getName());
						}
						if (entry.isDirectory()) {
							// mkdir creates only the last level. A file entry therefore needs its
							// parent folder to exist already, for example from an earlier
							// directory entry; otherwise FileOutputStream throws and the result is
							// false.
							entryFile.mkdir();
						} else { // пишем файл с тех же мест, что и архиватор
							FileOutputStream fos = new FileOutputStream(entryFile);
							dest = new BufferedOutputStream(fos, sizeBuffer);
							int count;
							// ZipInputStream.read returns -1 at the end of the current entry, so
							// this copies exactly one entry.
							while ((count = zInput.read(buff, 0, sizeBuffer)) != -1) {
								dest.write(buff, 0, count);
							}
							dest.flush();
							dest.close();
						}
					}
					zInput.close();

					// Deleted only on success. After a failure, a retry finds data.tmp at full
					// length and goes straight to extraction again.
					content.delete(); // чтоб не скапливались файлы
				} catch (IOException e) {
					try {
						if (dest != null) {
							dest.close();
						}
						if (zInput != null) {
							zInput.close();
						}
					} catch (IOException x) {}
					// False makes finishExtract show the download-fail dialog.
					return false;
				}

				return true;
			}

			@Override
			public void onCancelled () {
				// Same dialog as a failed extraction, so Continue retries through loadContent.
				StartFragment.this.showAlertDialog(DIALOG_DOWNLOAD_FAIL);
			}

			@Override
			protected void onPostExecute (final Boolean res) {
				// Same handling as the downloader: the result is stored first, then finished now
				// or parked until onResume.
				StartFragment.this.extractStatus = res;
				if(StartFragment.this.isAdded()) {
					if(StartFragment.this.isPaused) {
						isNeedFinishExtract = true;
					} else {
						finishExtract();
					}
				}
			}
		}
	}
}
