package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.BackupDatabaseUtilities;
import com.solberix.tracker.utils.BackupiOSEmailReader;
import com.solberix.tracker.utils.DataChangeManager;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.Unzip;
import com.solberix.tracker.utils.WebServiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen that restores user data from two backup sources: .zip backups found in two
 * external-storage folders, and .backup files kept in an iPhone backup folder. Dialogs are built
 * lazily through onCreateDialog by the DIALOG_* ids, and the results of background work come back
 * through requestHandler on the thread that created it.
 */
public class ActivityBackupSupport extends SuperActivity {

	public static final int DIALOG_IMPORT_DATA = 209;
	public static final int DIALOG_CHOOSE_BACKUP = 210;
	public static final int DIALOG_RESTORE = 211;
	public static final int DIALOG_BACKUP_NOT_FOUND = 212;
	public static final int DIALOG_RESTORE_SUCCESSFUL = 213;
	public static final int DIALOG_RESTORE_FAILED = 214;
	public static final int DIALOG_DATABASE_CORRUPT = 215;
	public static final int DIALOG_IMPORT_DATA_IPHONE = 216;
	public static final int DIALOG_CHOOSE_BACKUP_IPHONE = 217;
	public static final int DIALOG_BACKUP_IPHONE_NOT_FOUND = 218;
	public static final int DIALOG_DELETE_ACCOUNT = 219;
	public static final int DIALOG_LIST_OF_BACKUPS = 220;

	private String[] backupPathsList;
	private String currentBackupPath;
	private ProgressDialog progress;

	
	final RequestHandler requestHandler = new RequestHandler(this);

	/**
	 * Holds its activity only through a WeakReference, so a message that arrives after the
	 * activity has been collected is dropped. Without it the handler would keep the activity alive
	 * until the worker thread finishes. Every message dismisses the progress dialog first, before
	 * it is dispatched.
	 */
	private static class RequestHandler extends Handler{
		private final WeakReference<ActivityBackupSupport> weakRef;
		public RequestHandler(ActivityBackupSupport parent){
			weakRef = new WeakReference<ActivityBackupSupport>(parent);
		}
		@Override
		public void handleMessage(Message msg){
			ActivityBackupSupport parent = weakRef.get();
			if( parent == null ){
				return;
			}
			if( parent.progress != null ){
				parent.progress.dismiss();
			}
			// IMPORT_XML_DATABASE messages carry a Boolean in obj. Every other message must carry
			// a Map with a "request_name" key. A null map is ignored, and so is an unknown request
			// name.
			if( msg.what == GeneralHttpClient.IMPORT_XML_DATABASE ){
				parent.processImportResponse((Boolean) msg.obj);
			}
			else{
				@SuppressWarnings("unchecked")
				Map<String, Object> messageContent = (Map<String, Object>) msg.obj;
				if( messageContent != null ){
					// String.valueOf turns a missing key into the text "null", so the comparisons
					// below simply fail and no exception is thrown.
					String operation = String.valueOf(messageContent.get("request_name"));
					if( operation.equalsIgnoreCase("export") ){
						parent.processExportResponse(messageContent);
					}
					else if( operation.equalsIgnoreCase("getXmlFromCopycatFile") ){
						parent.processGetXMLResponse(messageContent);
					}
				}
			}
		}
	}
	
	/**
	 * mkdirs is a no-op when the folder already exists, and its result is not checked.
	 */
	private void createBackupFolder() {
		if (isExternalStorageAvailable()) {
			// get path and create folder
			File dir = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ File.separatorChar
					+ getString(R.string.new_backup_directory)
					+ File.separatorChar);
			dir.mkdirs();
		} else
			Log.w("PeriodTrackerLite", "External storage unavailable");
	}

	private void createBackupFolderIphone() {
		if (isExternalStorageAvailable()) {
			// get path and create folder
			File dir = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ File.separatorChar
					+ getString(R.string.iphone_backup_directory)
					+ File.separatorChar);
			dir.mkdirs();
		} else
			Log.w("PeriodTrackerLite", "External storage unavailable");
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
		case DIALOG_IMPORT_DATA:

			createBackupFolder();

			AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
			dbuilder.setTitle(R.string.dialog_import_data_title);
			dbuilder.setMessage(R.string.dialog_import_data_text);
			dbuilder.setPositiveButton(R.string.button_import,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							backupStep1();
						}
					});
			dbuilder.setNeutralButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissDialog(DIALOG_IMPORT_DATA);
						}
					});
			dialog = dbuilder.create();

			break;

		case DIALOG_CHOOSE_BACKUP:

			AlertDialog.Builder dbuilder2 = new AlertDialog.Builder(this);
			dbuilder2.setTitle(R.string.dialog_choose_backup_title);

			// A null list leaves dialog null, so the dialog falls back to super.onCreateDialog.
			// backupStep1 removes the cached dialog before showing it, so the file names are
			// taken from backupPathsList as it stands now.
			if (backupPathsList != null) {
				String[] backupFilenamesList = new String[backupPathsList.length];
				for (int i = 0; i < backupPathsList.length; i++) {
					backupFilenamesList[i] = new File(backupPathsList[i]).getName();
				}

				dbuilder2.setItems(backupFilenamesList, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						backupStep2(which);
					}
				});
				dbuilder2.setNeutralButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
				dialog = dbuilder2.create();
			}
			break;

		case DIALOG_LIST_OF_BACKUPS:

			AlertDialog.Builder dbuilder6 = new AlertDialog.Builder(this);
			dbuilder6.setTitle("");
			dbuilder6.setMessage(getString(R.string.activity_backup_support_would_you_like));
			dbuilder6.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							final Intent intent = new Intent(ActivityBackupSupport.this,
									ActivityRestore.class);
							startActivity(intent);
						}
					});
			dbuilder6.setNeutralButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = dbuilder6.create();

			break;

		case DIALOG_CHOOSE_BACKUP_IPHONE:

			AlertDialog.Builder dbuilder3 = new AlertDialog.Builder(this);
			dbuilder3.setTitle(R.string.dialog_choose_backup_title);

			// Assumes backupPathsList is already filled. backupIphoneStep1 shows this dialog only
			// after filling it.
			String[] backupFilenamesList = new String[backupPathsList.length];
			for (int i = 0; i < backupPathsList.length; i++) {
				backupFilenamesList[i] = new File(backupPathsList[i]).getName();
			}

			dbuilder3.setItems(backupFilenamesList, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					backupIphoneStep2(which);
				}
			});
			dbuilder3.setNeutralButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			dialog = dbuilder3.create();

			break;

		case DIALOG_RESTORE:
			AlertDialog.Builder dbuilder4 = new AlertDialog.Builder(this);
			dbuilder4.setTitle(R.string.dialog_restore_title);
			dbuilder4.setMessage(R.string.dialog_restore_text);
			dbuilder4.setPositiveButton(R.string.button_import,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							backupStep3();
						}
					});
			dbuilder4.setNeutralButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissDialog(DIALOG_CHOOSE_BACKUP);
						}
					});
			dialog = dbuilder4.create();

			break;

		case DIALOG_BACKUP_NOT_FOUND:
			AlertDialog.Builder dbuilder5 = new AlertDialog.Builder(this);
			dbuilder5.setTitle(R.string.dialog_backup_not_found_title);
			dbuilder5.setMessage(R.string.dialog_backup_not_found_text);
			dbuilder5.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			dialog = dbuilder5.create();

			break;

		case DIALOG_BACKUP_IPHONE_NOT_FOUND:
			AlertDialog.Builder dbuilder7 = new AlertDialog.Builder(this);
			dbuilder7.setTitle(R.string.dialog_backup_not_found_title);
			dbuilder7.setMessage(R.string.dialog_backup_not_found_iphone_text);
			dbuilder7.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			dialog = dbuilder7.create();

			break;

		case DIALOG_RESTORE_SUCCESSFUL:
			AlertDialog.Builder dbuilder8 = new AlertDialog.Builder(this);
			dbuilder8.setTitle(R.string.dialog_restore_successful_title);
			dbuilder8.setMessage(R.string.dialog_restore_successful_text);
			dbuilder8.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			dialog = dbuilder8.create();

			break;

		case DIALOG_RESTORE_FAILED:
			AlertDialog.Builder dbuilder9 = new AlertDialog.Builder(this);
			dbuilder9.setTitle(R.string.dialog_restore_failed_title);
			dbuilder9.setMessage(R.string.dialog_restore_failed_text);
			dbuilder9.setPositiveButton(R.string.button_support,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							sendSupportEmail();
							dialog.dismiss();
						}
					});
			dbuilder9.setNeutralButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			dialog = dbuilder9.create();

			break;

		case DIALOG_DATABASE_CORRUPT:
			AlertDialog.Builder dbuilder10 = new AlertDialog.Builder(this);
			dbuilder10.setTitle(R.string.dialog_database_corrupt_title);
			dbuilder10.setMessage(R.string.dialog_database_corrupt_text);
			dbuilder10.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							tryRestoreOnline();
						}
					});
			dbuilder10.setNeutralButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			dialog = dbuilder10.create();

			break;

		case DIALOG_IMPORT_DATA_IPHONE:

			createBackupFolderIphone();

			AlertDialog.Builder dbuilder11 = new AlertDialog.Builder(this);
			dbuilder11.setTitle(R.string.dialog_import_data_title);
			dbuilder11.setMessage(R.string.dialog_import_data_iphone_text);
			dbuilder11.setPositiveButton(R.string.button_import,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							backupIphoneStep1();
						}
					});
			dbuilder11.setNeutralButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			dialog = dbuilder11.create();

			break;
		}
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
	}

	/**
	 * The progress dialog is made on the first resume and kept, so a worker that finishes after a
	 * pause dismisses the dialog it showed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		if (progress == null) {
			progress = new ProgressDialog(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		// It is dismissed only when it is showing, so the dialog is not leaked past the activity.
		if(progress != null && progress.isShowing()){
			progress.dismiss();
			progress = null;
		}
		super.onDestroy();
	}

	/**
	 * Collects .zip files from both the copycat backup folder and the new backup folder. A folder
	 * that does not exist, or cannot be listed, gives null from listFiles and is skipped. The
	 * copycat files come first, so the list index chosen in DIALOG_CHOOSE_BACKUP lines up with
	 * backupPathsList.
	 */
	protected void backupStep1() {
		boolean backupFound = false;

		if (isExternalStorageAvailable()) {
			// get path of the copycat backup folder
			File dir = new File(Environment.getExternalStorageDirectory().toString()
					+ File.separatorChar + getString(R.string.copycat_app_backup_directory)
					+ File.separatorChar + getString(R.string.backup_subdirectory));

			// get path of the new backup folder
			File newDir = new File(Environment.getExternalStorageDirectory().toString()
					+ File.separatorChar + getString(R.string.new_backup_directory));

			// Allows .zip files only
			FilenameFilter filter = new FilenameFilter() {

				public boolean accept(File dir, String name) {
					return name.endsWith(".zip");
				}
			};

			File[] backupFilesListCopycat = dir.listFiles(filter);
			File[] backupFilesListNew = newDir.listFiles(filter);
			File[] backupFilesList = null;

			// Joins the two arrays with the copycat entries first. The index i keeps running into
			// the second loop, so the new entries follow straight after them.
			if ((backupFilesListCopycat != null) && (backupFilesListNew != null)) {
				backupFilesList = new File[backupFilesListCopycat.length + backupFilesListNew.length];
				int i = 0;
				while (i < backupFilesListCopycat.length) {
					backupFilesList[i] = backupFilesListCopycat[i];
					i++;
				}
				for (int j = 0; j < backupFilesListNew.length; j++) {
					backupFilesList[i] = backupFilesListNew[j];
					i++;
				}
			}

			else if ((backupFilesListCopycat != null) && (backupFilesListNew == null)) {
				backupFilesList = backupFilesListCopycat;
			}

			else if ((backupFilesListCopycat == null) && (backupFilesListNew != null)) {
				backupFilesList = backupFilesListNew;
			}

			if ((backupFilesList != null) && (backupFilesList.length != 0)) {
				backupPathsList = new String[backupFilesList.length];
				for (int i = 0; i < backupFilesList.length; i++) {
					backupPathsList[i] = backupFilesList[i].getAbsolutePath();
				}
				backupFound = true;
				// The list dialog is built again, so its names match the list just read.
				removeDialog(DIALOG_CHOOSE_BACKUP);
				showDialog(DIALOG_CHOOSE_BACKUP);
			}

		}
		if (!backupFound) {
			showDialog(DIALOG_BACKUP_NOT_FOUND);
		}
	}

	protected void backupIphoneStep1() {
		Log.d("ActivityBackupSupport", "backupIphoneStep1");
		boolean backupFound = false;

		if (isExternalStorageAvailable()) {
			// get path of the iPhone backup folder
			File dir = new File(Environment.getExternalStorageDirectory().toString()
					+ File.separatorChar + getString(R.string.iphone_backup_directory));

			// Allows .backup files only
			FilenameFilter filter = new FilenameFilter() {

				public boolean accept(File dir, String name) {
					return name.endsWith(".backup");
				}
			};

			File[] backupFilesList = dir.listFiles(filter);

			if ((backupFilesList != null) && (backupFilesList.length != 0)) {
				backupPathsList = new String[backupFilesList.length];
				for (int i = 0; i < backupFilesList.length; i++) {
					backupPathsList[i] = backupFilesList[i].getAbsolutePath();
				}
				backupFound = true;
				removeDialog(DIALOG_CHOOSE_BACKUP_IPHONE);
				showDialog(DIALOG_CHOOSE_BACKUP_IPHONE);
			}
		}
		if (!backupFound) {
			showDialog(DIALOG_BACKUP_IPHONE_NOT_FOUND);
		}
	}

	protected void backupStep2(int which) {
		// The index comes from the list dialog, which is built from the current list.
		if (backupPathsList != null && which < backupPathsList.length) {
			currentBackupPath = backupPathsList[which];
			showDialog(DIALOG_RESTORE);
		}
	}

	protected void backupIphoneStep2(int which) {
		Log.d("ActivityBackupSupport", "backupIphoneStep2");
		if (backupPathsList != null && which < backupPathsList.length) {
			currentBackupPath = backupPathsList[which];
			backupIphoneStep3();
		}
	}

	/**
	 * Unzips the chosen .zip and copies the first .db file found inside it into the live database.
	 * The current data is emptied only after the backup has been read and found non-empty, so an
	 * unreadable or empty backup leaves the existing data in place. Any outcome other than success
	 * opens DIALOG_DATABASE_CORRUPT, which then offers the online restore.
	 */
	protected void backupStep3() {
		boolean success = false;
		boolean isDatabaseCorrupted = false;

		if (isExternalStorageAvailable()) {

			// Unzip backup file
			StringBuilder sb = new StringBuilder();
			sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
			sb.append(File.separator);
			sb.append(getString(R.string.new_backup_directory));
			sb.append(File.separator);
			String path = sb.toString();
			String unzipLocation = path + getString(R.string.temp_unzip_location) + File.separator;
			String backupFile = currentBackupPath;

			success = Unzip.unzip(backupFile, unzipLocation);

			if (success) {

				// Reset to false here, so a successful unzip alone does not count as a successful
				// restore.
				success = false;

				// New path to .db file
				String databasePath = unzipLocation + getString(R.string.temp_unzip_location)
						+ File.separator;

				// Allows .db files only
				FilenameFilter filter = new FilenameFilter() {

					public boolean accept(File dir, String name) {
						return name.endsWith(".db");
					}
				};

				String[] files = new File(databasePath).list(filter);
				if (files != null && files.length != 0) {

					String databaseName = files[0];

					try {
						BackupDatabaseUtilities bdb = new BackupDatabaseUtilities(this, databasePath,
								databaseName);
						ArrayList<BackupDatabaseUtilities.Bean> backupData = bdb.getAllBackupData();
						bdb.close();

						// A null result means the backup database could not be read. An empty list
						// is a valid database with no rows, and the current data is then left as
						// it is.
						if (backupData != null) {
							if (backupData.size() != 0) {
								// Emptying and every insert share one transaction, so a row that
								// fails rolls them all back and the current data stays.
								ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().beginTransaction();
								try {
									// Empty the current database
									ApplicationPeriodTrackerLite.getDatabaseUtilities().emptyDatabase();

									for (BackupDatabaseUtilities.Bean bean : backupData) {
										// A note row is written only when at least one of its fields
										// holds a value. A day that has only a period type gets no
										// empty note.
										if ((bean.isSex() != 0) || (!bean.getComment().equals(""))
												|| (bean.getWeight() != 0) || (bean.getTemperature() != 0)
												|| (!bean.getSymptom().equals(""))
												|| (!bean.getMood().equals(""))) {

											Ptnotes2 note = new Ptnotes2(0, bean.getDate(), bean.isSex(),
													bean.getComment(), bean.getWeight(),
													bean.getTemperature(), bean.getSymptom(), bean.getMood(),
													"", 0, 0, 0, 0, 0, "");
											note.setProcessChangeOnce(true);
											ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(
													note);
										}

										// A type of -1 marks a day with no period entry.
										if (bean.getType() != -1) {

											Periods period = new Periods(0, bean.getType(), 0.0,
													bean.getDate());
											period.setProcessChangeOnce(true);
											ApplicationPeriodTrackerLite.getDatabaseUtilities()
													.insertPeriod(period);
										}
									}
									ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().setTransactionSuccessful();
								} finally {
									ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().endTransaction();
								}

								// Delete temp folder
								deleteDir(new File(unzipLocation));
								success = true;
							}
						} else {
							isDatabaseCorrupted = true;
						}
					} catch (IOException | RuntimeException e) {

						e.printStackTrace();
					}
				}
			}
		}

		if (success) {
			showDialog(DIALOG_RESTORE_SUCCESSFUL);
		} else if (isDatabaseCorrupted) {
			showDialog(DIALOG_DATABASE_CORRUPT);
		} else {
			showDialog(DIALOG_DATABASE_CORRUPT);
		}
	}

	/**
	 * Runs the iPhone import on a worker thread while the progress dialog is showing. Clearing the
	 * tables and every insert happen inside one database transaction, so any exception rolls all
	 * of them back, including the emptyAllContents call. The reader is closed in finally before
	 * the transaction ends. The result is reported with request_name "export", which sends it to
	 * processExportResponse. If external storage is missing, nothing is shown at all.
	 */
	protected void backupIphoneStep3() {
		Log.d("ActivityBackupSupport", "backupIphoneStep3");
		if (isExternalStorageAvailable()) {
			progress.setMessage(getString(R.string.progress_bar_please_wait));
			progress.show();
			new Thread() {
				public void run() {
					BackupiOSEmailReader reader = new BackupiOSEmailReader(ActivityBackupSupport.this, currentBackupPath);
					// When isSafeToTransfer is false, the database is left untouched and a failed
					// result is still posted, so the progress dialog gets dismissed.
					boolean isOkay = reader.isSafeToTransfer();
					String errorMessage = "";

					if (isOkay) {
						ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().beginTransaction();
						try {
							ApplicationPeriodTrackerLite.getDatabaseUtilities().emptyAllContents();
							reader.insertAllDBInfoToDatabase();
							reader.insertAllMoodsToDatabase();
							reader.insertAllPeriodsToDatabase();
							reader.insertAllPillsToDatabase();
							reader.insertAllPtNotes2ToDatabase();
							reader.insertAllSymptomsToDatabase();
							reader.insertAllTTCOvulationsToDatabase();
							reader.insertAllFitbitExercises();
							ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase()
									.setTransactionSuccessful();
						} catch (Exception e) {
							e.printStackTrace();
							isOkay = false;
							errorMessage = e.getMessage();
						} finally {
							reader.closeDatabase();
							ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().endTransaction();
						}
					}
					
					Message msg = requestHandler.obtainMessage();
					Map<String, Object> response = new HashMap<String, Object>();
					response.put("request_name", "export");
					response.put("result", isOkay);
					response.put("error_message", errorMessage);
					msg.obj = response;
					requestHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	public void sendSupportEmail() {

		// Recipient
		String email = "helpdesk@example.com";

		// Subject
		String subject = "Android Import Failed";

		// Send mail
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("message/rfc822");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The backup file is attached only once one has been chosen.
		if (currentBackupPath != null) {
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + currentBackupPath));
		}
		startActivity(Intent.createChooser(sendIntent, "Send To"));
	}

	/**
	 * Sends the current backup file to the web service for conversion. The progress dialog stays
	 * up until requestHandler receives the reply.
	 */
	public void tryRestoreOnline() {
		progress.setMessage(getString(R.string.progress_bar_please_wait));
		progress.show();
		WebServiceManager.getXmlFromCopycatFile(currentBackupPath, requestHandler);
	}

	/* Check state of external storage */
	public static boolean isExternalStorageAvailable() {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageAvailable = false;
		}

		return mExternalStorageAvailable;
	}

	/**
	 * Deletes children depth-first and stops at the first failure, which leaves part of the tree
	 * on disk. list() returns null if the directory cannot be read.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}
	
	

	
	
	private void processExportResponse(Map<String, Object> messageContent){
		

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A missing or non-Boolean "result" throws here. The background import always stores a
		// Boolean.
		boolean result = ( (Boolean) messageContent.get("result") ).booleanValue();
		if( result ){
			builder.setMessage(R.string.dialog_restore_successful_title);
			
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				
			});
			
			// Tells other screens that the data changed, but only after a successful restore.
			DataChangeManager.databaseHasUpdated();
			
			// notify user that restore worked
		}
		else{
			builder.setMessage(R.string.dialog_restore_failed_title);
			
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				
			});
			// notify user that restore did not work
		}
		
		builder.show();
		
	}
	
	private void processImportResponse(boolean result) {
		if(result){
			DataChangeManager.databaseHasUpdated();
			AlertDialogMaker.getNeutralCustomDialog(ActivityBackupSupport.this,getString(R.string.info),
					getString(R.string.activity_backup_support_data_has_been_imported)).show();
		}
		//error in import
		else{
			AlertDialogMaker.getNeutralCustomDialog(ActivityBackupSupport.this, getString(R.string.error),
					getString(R.string.activity_backup_support_data_import)).show();
		}
		
	}
	
	/**
	 * The HTTP status is expected as a value whose toString() is an integer; 200 and 201 count as
	 * success. A body that contains "Invalid" is reported as an email import error. Any other body
	 * is parsed as XML into the database, and the result comes back to requestHandler as an
	 * IMPORT_XML_DATABASE message.
	 */
	private void processGetXMLResponse(Map<String, Object> response) {
		int status = Integer.valueOf(response.get("http_status").toString());
		if (status == 200 || status == 201) {
			// import to db and report
			Object input = response.get("input_stream");
			String line;
			// toString() never returns null here. A missing "input_stream" fails on the call
			// itself, before the comparison.
			if ((line = input.toString()) != null) {
				if (line.contains("Invalid")){
					AlertDialogMaker
					.getNeutralCustomDialog(
									ActivityBackupSupport.this,
									getString(R.string.error),
									getString(R.string.activity_backup_support_data_import_email))
					.show();
				}
				else{
					BufferedReader reader = new BufferedReader(new StringReader(line));
					ApplicationPeriodTrackerLite.getDatabaseUtilities().xmlToDatabase(reader, requestHandler);
				}
			}
			else {
				AlertDialogMaker
						.getNeutralCustomDialog(
								ActivityBackupSupport.this,
								getString(R.string.error),
								getString(R.string.activity_backup_support_data_import))
						.show();
			}
		}
		else {
			AlertDialogMaker
					.getNeutralCustomDialog(ActivityBackupSupport.this,
							getString(R.string.error),
							getString(R.string.activity_backup_support_data_import))
					.show();
		}
		
	}
	
}
