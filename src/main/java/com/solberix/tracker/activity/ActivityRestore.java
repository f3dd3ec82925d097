/*
 * Lists the signed-in user's server backups and restores a chosen one into the local database.
 * onCreate picks one of three layouts from the account state and, for an active account, sends
 * listBackups. Each server reply comes back through RequestHandler, which passes it to
 * processCorrectResponse or processErrorResponse by request name. A restore runs in three steps: a
 * row tap confirmed through backupClick and restoreClick, a getBackupUrl request, then a getBackup
 * download whose XML is imported into the database, with the import outcome handled by
 * processImportXMLToDatabaseResult. Pending requests are kept by name in requestsMap so they can
 * be removed when answered and cancelled in onDestroy.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.BackupInfo;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.DataChangeManager;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.WebServiceManager;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRestore extends SuperActivity
{	
    /**
     * Backups in server order; the row for backupInfos.get(k) has view id and tag k + 1.
     */
    private ArrayList<BackupInfo>backupInfos;	
	/**
	 * Shared progress dialog, created in onCreate's active-account branch; it stays up from
	 * listBackups or restoreClick until a list arrives, the import finishes or an error is shown.
	 */
	private ProgressDialog progress;
	private Button dataButton;
	private Button doneButton;
	/**
	 * Set from intent extras; together with isFromNoBackupReminder it chooses the done-button
	 * layout and the result code set on leaving.
	 */
	private boolean isFromFirstLaunch;
	private boolean isFromNoBackupReminder;
	/**
	 * Row number of the current selection, counted from 1; 0 means no row has been tapped yet.
	 */
	private int selectedTag;
	private static final int MAX_LIMIT = 500;
	/**
	 * Per-row state indexed by row number: 0 unused, 1 listed, 2 tapped and awaiting confirmation;
	 * backupClick keeps at most one entry at 2, and restoreClick looks for it.
	 */
	private int[]backupStatus = new int[MAX_LIMIT];
	private View rowView;
	private LinearLayout mainLayout;
	/**
	 * Open requests keyed by request name, such as listBackups, getBackupUrl or getBackup.
	 */
	private Map<String, NetworkRequest> requestsMap;
	
	private RequestHandler requestHandler = new RequestHandler(this);
	/**
	 * Static and holding only a weak reference, so a queued reply does not keep a finished
	 * activity in memory; replies that arrive after the activity is gone are dropped.
	 */
	private static class RequestHandler extends Handler
	{
		WeakReference<ActivityRestore> parentReference;
		public RequestHandler(ActivityRestore parent)
		{
			parentReference = new WeakReference<ActivityRestore>(parent);
		}
         
                @Override
		public void handleMessage(Message msg)
		{
			// Cancelled requests are ignored entirely.
			if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED)
			{
            	ActivityRestore parentActivity = parentReference.get();
            	if (parentActivity == null)
            	{
            		return;
            	}
            	
            	// The import's outcome arrives under this what code, and its msg.obj holds a
            	// true/false value rather than a response map.
            	if (msg.what == GeneralHttpClient.IMPORT_XML_DATABASE)
            	{
            		parentActivity.processImportXMLToDatabaseResult(msg.obj);
            	}
            	else
            	{
            		// Other messages carry a map with http_status, request_name and input_stream,
            		// the last being the response body as text.
            		Map<String, Object> resp = (Map<String, Object>)msg.obj;
            		int status = Integer.valueOf(resp.get("http_status").toString());
            		String requestType =String.valueOf(resp.get("request_name"));

            		// Only 200 and 201 count as success; for example a 401 on listBackups goes to
            		// the error path, which swaps in the log-in layout.
            		if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED)
            		{
                                parentActivity.processErrorResponse(requestType);
            		}
            		else
            		{
                                String line = resp.get("input_stream").toString();
                                parentActivity.processCorrectResponse(line, requestType);
            		}
            		// The request is dropped from requestsMap whatever its outcome, so a finished
            		// request is not cancelled again in onDestroy.
            		WebServiceManager.removeServerRequest(parentActivity.requestsMap, requestType, false);
            	}
			}
		}
	}
	   
        @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		backupInfos = new ArrayList<BackupInfo>();	
		requestsMap = new HashMap<String,NetworkRequest>();
		// Layout depends on account state: no user gets the log-in layout, an inactive account
		// gets the almost layout plus a dialog that leaves the screen, and an active one gets the
		// online list.
		UserProfile user = UserAccountEngine.userInfo;
		if(user == null)
		{	
			setContentView(R.layout.activity_restore);			
		}		
		else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE)
		{
			setContentView(R.layout.activity_restore_almost);			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);			
			builder.setMessage(getString(R.string.activity_restore_account));
			builder.setTitle(getString(R.string.info));		
			builder.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
			{			  
				  @Override
				  public void onClick(DialogInterface dialog, int which) 
				  {						
					  dialog.dismiss();
					  // Leaves the screen after OK, as an inactive account gets no backup list.
					  onBackPressed();						 
				  }
			});
			builder.show();
		}
		else
		{
			setContentView(R.layout.activity_restore_online);
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.progress_bar_please_wait));
			progress.show();
			// Stored under the same name as the reply's request_name, so the handler can remove it
			// once answered.
			NetworkRequest request = WebServiceManager.listBackups(requestHandler);
			WebServiceManager.addServerRequest(requestsMap, "listBackups", request);            
                        doneButton = (Button)findViewById(R.id.button_restore_done);
                        doneButton.setVisibility(View.INVISIBLE);
                        dataButton = (Button)findViewById(R.id.button_restore_online_done);
                        dataButton.setVisibility(View.VISIBLE);
		}
		
		// When opened from first launch or the no-backup reminder, the online layout is set again
		// and the button fields are rebound to its new views, showing the done button in place of
		// the data button.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{		  		  
			isFromNoBackupReminder = extras.getBoolean("loaded_from_no_backup_reminder");
			isFromFirstLaunch = extras.getBoolean("loaded_from_firstlaunchsignup");
			if(isFromFirstLaunch || isFromNoBackupReminder)
           {
                setContentView(R.layout.activity_restore_online);
                
                doneButton = (Button)findViewById(R.id.button_restore_done);
                dataButton = (Button)findViewById(R.id.button_restore_online_done);
                doneButton.setVisibility(View.VISIBLE);
                dataButton.setVisibility(View.INVISIBLE);                
           }
		}
	}
	
	@Override
	protected void applySkin()
	{
		// Covers the title bars and buttons of all three restore layouts, since any one of them
		// may be the one showing.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_restore_titlebar);
		setBackgroundById(R.id.button_restore_data);
		setBackgroundById(R.id.button_restore_log_in);
		setBackgroundById(R.id.layout_restore_almost_titlebar);
		setBackgroundById(R.id.button_restore_almost_done);
		setBackgroundById(R.id.layout_restore_online_titlebar);
		setBackgroundById(R.id.button_restore_online_done);
	}
	
    @Override
   protected void onResume()
   {
   	super.onResume();
   	applySkin();
   }
   
    @Override
	protected void onPause()
	{
		super.onPause();	
		// Pending requests are kept across a pause and are cancelled only when the screen is
		// destroyed.
	}
   
   @Override
   protected void onDestroy()
   {
	   // The dialog is dismissed before destroy so its window is not leaked; any requests still
	   // open are then cancelled so no reply reaches this screen.
	   if (progress != null && progress.isShowing())
	   {
		   progress.dismiss();
		   progress = null;
	   }
	   WebServiceManager.cancelAllServerRequests(requestsMap);
	   super.onDestroy();
   }
	   
    @Override
	public void onStart() 
	{
		super.onStart();
		
	}

        @Override
	public void onStop() 
	{
		super.onStop();

	}
	
	public void backToDataClick(View v)
	{
		onBackPressed();
	}

	public void doneClick(View v)
	{
		// Result code 8000 for the no-backup reminder entry and 1500 otherwise, the same codes
		// used after a successful import.
		if(isFromNoBackupReminder)
			setResult(8000);
		else
			setResult(1500);
		onBackPressed();					
	}
	
	public void logInClick(View v)
	{
		Intent intent = new Intent(this, ActivityLogIn.class);
		intent.putExtra(getString(R.string.activity_restore_from), getString(R.string.activity_restore_restore));
		startActivity(intent);
		// This screen closes right after starting log in, so it is not left beneath it.
		onBackPressed();		
	}
	
	public void backupClick(View v)
	{
		 // The previous selection is unmarked first. Example: row 2 selected, row 3 tapped:
		 // backupStatus[2] becomes 1 and its check hides, then backupStatus[3] becomes 2 and its
		 // check shows, and the confirm text uses the date of backupInfos.get(2).
		 backupStatus[selectedTag] = 1;
		 if(selectedTag != 0)
		 {
		     View selectedView = mainLayout.findViewById(selectedTag);
		     selectedView.findViewById(R.id.imageview_check).setVisibility(View.GONE);
		  }
		  // The row's tag was set to its row number in displayBackupList.
		  final int tag =  Integer.valueOf((v.getTag().toString()));
		  selectedTag = tag; 
		  backupStatus[tag] = 2;	  
		 if(selectedTag != 0)
		 {
		    View selectedView = mainLayout.findViewById(tag);		    			
		    selectedView.findViewById(R.id.imageview_check).setVisibility(View.VISIBLE);
		 }
		 // Rows count from 1, so row k maps to list index k - 1.
		 BackupInfo selectedBackupInfo =  backupInfos.get(selectedTag-1);
		 String date =  selectedBackupInfo.getDate();
		 
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);			
		 String text = getString(R.string.restore_click_text, date);
		 builder.setMessage(text);
		 builder.setPositiveButton(R.string.button_ok,new  DialogInterface.OnClickListener() 
		 {
		     @Override
		    public void onClick(DialogInterface dialog, int which)  
		    {
                          restoreClick();						 
		    }
         });		 
		 builder.setNegativeButton(R.string.button_cancel, new  DialogInterface.OnClickListener() 
		 {
			    @Override
			    public void onClick(DialogInterface dialog, int which)  
			    {
			    	// Cancel clears only the mark and the check; selectedTag keeps the row number.
			    	backupStatus[tag] = 1;
		           if(tag != 0)
		           {
		              View selectedView = mainLayout.findViewById(tag);
		              selectedView.findViewById(R.id.imageview_check).setVisibility(View.GONE);
			       }
                }
			 });
		 
		 AlertDialog dialog = builder.create();			
		 dialog.show();		
	}
	
	 public void restoreClick()
	 {
	  
	 	// Scans rows 1 to size for the entry marked 2; since backupClick leaves at most one, at
	 	// most one getBackupUrl request is sent.
	 	if(backupInfos != null)
	 	{
                    for(int i = 1; i < backupInfos.size()+1; i++)
                    {	
                    if(backupStatus[i] == 2)
                    {	  	
			    if ((backupInfos != null) && (!backupInfos.isEmpty()))
			    {
				BackupInfo selectedBackupInfo = backupInfos.get(i-1);
				String backupId = selectedBackupInfo.getId();
				
				// The dialog stays up across getBackupUrl and getBackup until the import result or
				// an error dismisses it.
				progress.setMessage(getString(R.string.progress_bar_please_wait));
				progress.show();	
				NetworkRequest request = WebServiceManager.getBackupUrl(backupId, requestHandler, "getBackupUrl");
				WebServiceManager.addServerRequest(requestsMap, "getBackupUrl", request);
							   	
			     }
			}
			}
	 	}	 					
	 }
	  
	 private void displayBackupList()
	 {
		 // An empty list shows one non-clickable placeholder row holding the no-backup message,
		 // with its size, device and separator hidden.
		 if(backupInfos.size() == 0)
		 {			
			rowView = null;			
	    	mainLayout = (LinearLayout) findViewById(R.id.main_layout);    	
	    	LayoutInflater inflater = getLayoutInflater();
	    	rowView = inflater.inflate(R.layout.list_item_restore, null, true);
	    	mainLayout.addView(rowView);    	
	    	((TextView)rowView.findViewById(R.id.restore_date)).setText(getString(R.string.activity_restore_no_backup_yet));   					
			rowView.findViewById(R.id.restore_size).setVisibility(View.GONE);
			rowView.findViewById(R.id.restore_device).setVisibility(View.GONE);
			rowView.findViewById(R.id.separator).setVisibility(View.GONE);
			rowView.setClickable(false);
		 }
		 else
		 {
			rowView = null;  	
	    	mainLayout = (LinearLayout) findViewById(R.id.main_layout);    	  	
	    	LayoutInflater inflater = getLayoutInflater();

	    	if(mainLayout != null)
	    	{
	    	   for(int i = 0; i < backupInfos.size(); i++)
	    	   {	  		
	    		 // Each row gets status 1 and view id and tag i + 1; the id lets backupClick and
	    		 // the getBackup branch find a row by number inside mainLayout.
	    		 backupStatus[i+1] = 1;
	    		 rowView = inflater.inflate(R.layout.list_item_restore, null, true);		    	
	    		 mainLayout.addView(rowView);
		    	 rowView.setTag(i+1);     	 
		    	 rowView.setId(i+1);		
		    	 ((TextView)rowView.findViewById(R.id.restore_date)).setText(backupInfos.get(i).getDate());
		    	 ((TextView)rowView.findViewById(R.id.restore_size)).setText(backupInfos.get(i).getSize() + getString(R.string.activity_restore_kb));
		    	 ((TextView)rowView.findViewById(R.id.restore_device)).setText(backupInfos.get(i).getDevice());	    				    		
		      } 
	    	}  	
	    	// rowView now points at the last row added, whose trailing separator is hidden.
	    	if(rowView != null)
	    	{	
	    	   View view = rowView.findViewById(R.id.separator);		
		       view.setVisibility(View.GONE);
	    	}
         }
     }	 
	 
	 private void processCorrectResponse(String responseText, String requestName)
	{	
		boolean errorResponse = false;
		try
		{
			if (requestName.equalsIgnoreCase("listBackups"))
			{
				if (!isFinishing() && progress != null && progress.isShowing())
	               progress.dismiss();
				
				// Expected shape: response.items, an array whose elements each wrap a backup
				// object with id, created_at, device_name and item_file_size.
				JSONObject jsonResponse = new JSONObject(responseText);
				if (jsonResponse.has("response"))
				{
					JSONObject jsonCurrentResponse = jsonResponse.optJSONObject("response");
					
					if (jsonCurrentResponse.has("items"))
					{
						ArrayList<BackupInfo> listOfBackups = new ArrayList<BackupInfo>();
														
						JSONArray jsonArrayBackups = jsonCurrentResponse.optJSONArray("items");
						
						for (int j = 0; j < jsonArrayBackups.length(); j++)
						{							
							JSONObject jsonBackupSubItem = jsonArrayBackups.optJSONObject(j); 
							JSONObject jsonBackupItem = jsonBackupSubItem.optJSONObject("backup");
							
							String recordId = jsonBackupItem.optString("id");
							String recordCreatedAt = jsonBackupItem.optString("created_at");
							String recordDeviceName = jsonBackupItem.optString("device_name");
							// optLong yields 0 when the size is absent.
							Long recordSize = jsonBackupItem.optLong("item_file_size");
                            
							BackupInfo backupItem = new BackupInfo(recordId, recordCreatedAt, recordDeviceName, recordSize);
														
							listOfBackups.add(backupItem);																				
						}
						
						// The list is replaced, not appended to, before the rows are built.
						backupInfos.clear();
						backupInfos.addAll(listOfBackups);                        
						displayBackupList();
					}
					else
						errorResponse = true;						
				}
			}
			else if (requestName.equalsIgnoreCase("getBackupUrl"))
			{
				// A reply with response.url starts the download as a getBackup request; a reply
				// lacking response or url is reported as a getBackupUrl error.
				JSONObject jsonResponse = new JSONObject(responseText);
				if (jsonResponse.has("response"))
				{
					JSONObject jsonBackupItem = jsonResponse.optJSONObject("response");
					if(jsonBackupItem.has("url"))
					{					
						String backupUrl = jsonBackupItem.optString("url");
						if (backupUrl != null)
						{			
							NetworkRequest request = WebServiceManager.getBackup(backupUrl, requestHandler, "getBackup");
							WebServiceManager.addServerRequest(requestsMap, "getBackup", request);
						}	
						else
							processErrorResponse(requestName);
					}	
					else
						errorResponse = true;					
				}
				else
					errorResponse = true;
			}
			else if (requestName.equalsIgnoreCase("getBackup"))
			{
				// The selected row's mark and check are cleared once the download has arrived.
				backupStatus[selectedTag] = 1;
				if(selectedTag != 0)
				{
				   View selectedView = mainLayout.findViewById(selectedTag);
			       selectedView.findViewById(R.id.imageview_check).setVisibility(View.GONE);
				}
				// The body is treated as XML: pill data is added first, and the result is read by
				// xmlToDatabase, which is handed requestHandler, whose IMPORT_XML_DATABASE branch
				// calls processImportXMLToDatabaseResult.
				String responseTextAfterPillsAdded = Pill.addPillsRestoreWithCData(responseText);	
                 
                                BufferedReader in = new BufferedReader(new StringReader(responseTextAfterPillsAdded));				
				ApplicationPeriodTrackerLite.getDatabaseUtilities().xmlToDatabase(in, requestHandler);
			}
		}
		catch (JSONException e)
		{
			// A malformed JSON reply is reported as an error of the same request.
			errorResponse = true;
		}
		
		if (errorResponse)
		{
			processErrorResponse(requestName);
		}
 	}
	 
	 private void processImportXMLToDatabaseResult(Object obj)
	 {
		 // Boolean.valueOf is true only for the text true in any letter case, so any other value
		 // counts as a failed import.
		 boolean success = Boolean.valueOf(obj.toString());
		 if (success)
		 {
			 if (!isFinishing() && progress != null && progress.isShowing())
                progress.dismiss();
			 
			 // Runs before the dialog, so the data change is signalled even if the screen is
			 // already finishing.
			 DataChangeManager.databaseHasUpdated();
			 
			 if (!isFinishing())
			 {
				 showAlert(getString(R.string.info), getString(R.string.activity_restore_custom_dialog_data_has_been_imported), new DialogInterface.OnClickListener() 
			     {
				     public void onClick(DialogInterface dialog, int id)
				     {				    			    	
		 		         // Result code: 1500 for first launch, 8000 for the no-backup reminder,
		 		         // 3000 for a restore opened any other way.
		 		         if(isFromFirstLaunch)
		 		         {
                             setResult(1500);							
		 		         }
	                     else if(isFromNoBackupReminder)
				         {
	                    	 setResult(8000);
				         }
				         else
				         {
				             setResult(3000);
				         }
				         finish();
				     }
				 });
			 }
		 }			
		 else
		 {
			 processErrorResponse("importXMLToDB");
		 }
	 }
	 	 
	 private void processErrorResponse(String requestType)
	 {
		 // Every error path dismisses the progress dialog before alerting.
		 if (!isFinishing() && progress != null && progress.isShowing())
                progress.dismiss();
		 
		 if (requestType.equalsIgnoreCase("listBackups"))
		 {		                 
	            showAlert(getString(R.string.error), getString(R.string.activity_backup_custom_dialog_login_error), null);
		        // A failed list falls back to the log-in layout, and applySkin runs again so its
		        // new views get the skin backgrounds.
		        setContentView(R.layout.activity_restore);
		        applySkin();		        
		 }
		 else if (requestType.equalsIgnoreCase("getBackupUrl"))
		 {
			 showAlert(getString(R.string.error_net), getString(R.string.activity_restore_custom_dialog_error_import), null);
		 }
		 else if (requestType.equalsIgnoreCase("getBackup"))
		 {
			 showAlert(getString(R.string.error_net), getString(R.string.activity_restore_custom_dialog_error_import), null);
		 }
		 else if (requestType.equalsIgnoreCase("importXMLToDB"))
		 {
			 showAlert(getString(R.string.error), getString(R.string.activity_restore_custom_dialog_error_import), null);
		 }         
	 }
	 
	 private void showAlert(String title, String message, DialogInterface.OnClickListener clickListener)
	 {
		 // Every alert here uses one neutral OK button, with an optional listener for what happens
		 // on OK.
		 AlertDialog dialog = getDialogNeutral(title, message, getString(R.string.button_ok), clickListener);
		 dialog.show();
	 }
}
