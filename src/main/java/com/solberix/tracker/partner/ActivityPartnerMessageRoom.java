/*
 * Runs a two-person message thread between the signed-in user and their partner. It loads the
 * thread from the partner web service, shows it in a list, and lets the user send, edit and delete
 * messages, optionally with one cropped photo. Each network call is built by
 * PartnerWebServiceManager, tracked in requestsMap and answered through RequestHandler, which
 * routes the body by request name into processCorrectResponse and then into refreshMessagesList. A
 * photo is picked or shot, passed through the image editor, uploaded in three S3 stages by
 * HandlerForS3, and only then sent with the text. New messages also arrive live over a private
 * Pusher channel and through badge broadcasts, and both feed the same list-merge path, while the
 * account state decides on each resume whether the thread is reloaded, a notice is shown or the
 * screen closes.
 */
package com.solberix.tracker.partner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.ImageFileContentProvider;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.ActivityImageEditor;
import com.solberix.tracker.utils.BitmapManipulatorUtil;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.S3ImageUploader;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.WebServiceManager;
import com.pusher.client.Pusher;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.util.HttpAuthorizer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the partner thread; it is also the click listener for the add-photo popup menu, so
 * onMenuItemClick serves that popup.
 */
public class ActivityPartnerMessageRoom extends SuperActivity implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener
{
    /**
     * Set when a scroll to the top starts a fetch of older messages; it stops repeat fetches until
     * addToMessages prepends the batch and clears it.
     */
    private boolean fetchedPreviousMessages;
    /**
     * True only after a finger-driven scroll, so programmatic scrolls cannot trigger an
     * older-messages fetch; getMessages clears it, so each fetch needs a new touch.
     */
    private boolean userHasTouchedScroll;
    /**
     * Server's previous flag from the last getCompanionMessages reply; older messages are only
     * requested while it is true.
     */
    private boolean hasPreviousMessages;
    private messageAdapter adapter;
    /**
     * Thread in display order, oldest first: older batches are inserted at the front and new
     * messages are appended at the end.
     */
    private ArrayList<CompanionMessage> messages;
    /**
     * Notice area for the pending, invalid-login and no-internet states, driven by
     * updateUIWithUserState.
     */
    private View pendingView;
    private EditText inputEditText;
    private ListView listView;
    /**
     * Full-screen overlay shown while loading and sending; its touch listener swallows touches
     * while it is visible.
     */
    private View loadingView;
    private TextView loadingTextView;

    /**
     * Request codes for startActivityForResult; onActivityResult tells the gallery, camera and
     * editor results apart by them.
     */
    private static final int PHOTO_LIBRARY_REQUEST = 2888;
    private static final int CAMERA_REQUEST = 1888;
    private static final int EDIT_IMAGE_REQUEST = 4888;
    /**
     * Source of the current photo, passed to the image editor as image_source.
     */
    private int photoSelectedFrom;
    /**
     * Open requests keyed by request name, so onPause can cancel them and RequestHandler can
     * remove each one when it is answered.
     */
    private Map<String, NetworkRequest> requestsMap;
    /**
     * Id of the newest message not sent by the current user; used as afterId when fetching
     * messages missed between updates.
     */
    private long partnerLastMessageID;
    /**
     * Name and file size from the first S3 upload stage; sendMessage attaches them to the outgoing
     * message, and clearInputFields drops them.
     */
    private Map<String,String> mediaInfo;
    /**
     * Becomes true after a full, non-prepend array load; until then, badge broadcasts do not
     * trigger a fetch.
     */
    private boolean hasFetchedMessagesFromNotification;
    /**
     * Static, so it holds across instances in the process. Once the S3 server time has been
     * fetched, a later 408 or 403 upload error shows an error dialog instead of fetching the time
     * again.
     */
    private static boolean hasRequestedServerTime;
    /**
     * Created at construction so every request shares one handler; it holds the activity only
     * weakly.
     */
    private final ActivityPartnerMessageRoom.RequestHandler requestHandler = new ActivityPartnerMessageRoom.RequestHandler(this);
    /**
     * Random name shared by all three upload stages of one photo, set fresh on each send.
     */
    private String uniqueName;
    /**
     * Current S3 upload stage, 0 to 2; a value of 3 means all stages are done and the message is
     * sent.
     */
    private int imageType;
    /**
     * Marks a send in progress; clearInputFields only wipes the text box, photo and mediaInfo
     * while it is set.
     */
    private boolean isFromSendingMessages;
    /**
     * Edited photo waiting to be sent; while it is non-null, the add-photo menus offer no photo
     * items.
     */
    private Bitmap croppedBitmap;
    /**
     * Id of the message whose delete request is pending, or 0 when none is. The delete reply
     * removes this id locally. Only one id is held, so a second delete before the first reply
     * replaces it.
     */
    private long messageIDDeleted;
    /**
     * Private Pusher channel for this user; null means not subscribed, and a thread load
     * subscribes only in that case.
     */
    private PrivateChannel channel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_messages);
        ActivityPartnerMessageRoom.super.showLogs = true;
        hasPreviousMessages = false;
        fetchedPreviousMessages = false;
        userHasTouchedScroll = false;
        pendingView = findViewById(R.id.layout_pending);
        loadingView = findViewById(R.id.layout_messages_loading);
        // Returning true consumes every touch on the overlay, so the list and buttons beneath
        // cannot be used while it shows.
        loadingView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        loadingTextView = (TextView) loadingView.findViewById(R.id.textView_loading);
        messages = new ArrayList<CompanionMessage>();
        requestsMap = new HashMap<String, NetworkRequest>();
        partnerLastMessageID = 0;
        inputEditText = (EditText) findViewById(R.id.editText_send_message);
        inputEditText.setSingleLine(false);
        inputEditText.setMaxLines(5);
        // Marks the IME send action and the Enter key as handled, so neither reaches the text box;
        // this listener does not send anything itself.
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    handled = true;
                }
                else if(event != null)
                {
                    if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    {
                        handled = true;
                    }
                }
                return handled;
            }
        });
        inputEditText.addTextChangedListener(tw);
        adapter = new messageAdapter();
        listView = (ListView) findViewById(R.id.listview_partnermessages_page);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public void onScrollStateChanged(AbsListView absListView, int scrollState)
            {
                if(scrollState == SCROLL_STATE_TOUCH_SCROLL)
                {
                    userHasTouchedScroll = true;
                }
            }

            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Fetches older messages only when the first row is showing, the user scrolled by
                // touch, and that row's top edge is exactly 0, so the list is fully at the top.
                // Example: if the oldest loaded message has id 120, getMessages(120, 0) asks for
                // messages before it.
                if(firstVisibleItem == 0 && userHasTouchedScroll)
                {
                    View v = absListView.getChildAt(0);
                    int offset = (v == null) ? 0 : v.getTop();

                    if(offset == 0)
                    {
                        displayLogs("onScroll->" + firstVisibleItem);
                        // Needs the server to report older messages, a non-empty list to take the
                        // oldest id from, and no fetch already in flight.
                        if(hasPreviousMessages && messages.size() > 0 && !fetchedPreviousMessages)
                        {
                            fetchedPreviousMessages = true;
                            long beforeId = messages.get(0).getId();
                            getMessages(beforeId, 0);
                        }
                    }
                }
            }
        });
        messageIDDeleted = 0;
        channel = null;
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onDestroy()
    {
        // Releases the pending photo's pixel memory when the screen goes away.
        if (croppedBitmap != null)
        {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        applySkin();
        LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageBadgeUpdateReceiver, new IntentFilter("PTPartnerBadgeUpdateNotification"));
        updateUIWithUserState();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

    @Override
    protected void onPause()
    {
        // Resets the paging flags, stops broadcasts, cancels all open requests so no reply lands
        // on a paused screen, and leaves the push channel; onResume builds this up again.
        super.onPause();
        hasPreviousMessages = false;
        fetchedPreviousMessages = false;
        userHasTouchedScroll = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageBadgeUpdateReceiver);
        PartnerWebServiceEngine.getInstance().cancelAllServerRequests(requestsMap);
        unsubscribeToPush();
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

    @Override
    protected void applySkin()
    {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        ActivityPartnerMessageRoom.super.setBackgroundById(R.id.layout_partnermessages_titlebar);
        ActivityPartnerMessageRoom.super.setBackgroundById(R.id.button_partnermessages_home);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_conversation_add, menu);
        final MenuItem cameraRollItem = menu.findItem(R.id.item_add_photo_cameraroll);
        final MenuItem cameraItem = menu.findItem(R.id.item_add_photo_cameradevice);
        MenuItem addHelpfulItem = menu.findItem(R.id.item_add_helpful_link);
        addHelpfulItem.setVisible(false);

        if(croppedBitmap != null)
        {
            cameraRollItem.setVisible(false);
            cameraRollItem.setEnabled(false);
            cameraItem.setVisible(false);
            cameraItem.setEnabled(false);
        }
        else
        {
            cameraRollItem.setVisible(true);
            cameraRollItem.setEnabled(true);
            cameraItem.setVisible(true);
            cameraItem.setEnabled(true);
        }
        return (true);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(croppedBitmap == null) {
            if (item.getItemId() == R.id.item_add_photo_cameradevice)
            {
                // In addPhoto, false selects the camera and true selects the gallery.
                addPhoto(false);
            }
            else if (item.getItemId() == R.id.item_add_photo_cameraroll)
            {
                addPhoto(true);
            }
            else
            {
                closeOptionsMenu();
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK)
        {
            String path = null;
            try
            {
                // Check if the file was saved at the desired location
                File fileTest = new File(getFilesDir(), "selectedNewImage.jpg");
                // If the camera wrote no file there, the path is read from the MediaStore DATA
                // column of the URI the camera returned.
                if (fileTest.exists())
                {
                    path = fileTest.getAbsolutePath();
                }
                else
                {
                    if(data != null)
                    {
                        Uri chosenImageUri = data.getData();
                        ContentResolver cr = ApplicationPeriodTrackerLite.getInstance().getBaseContext().getContentResolver();
                        String[] projection = {MediaStore.Images.Media.DATA};
                        Cursor cursor = cr.query(chosenImageUri, projection, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        path = cursor.getString(column_index);
                        cursor.close();
                    }
                }
                // When neither source yields a path, path stays null and loadImageEditor does
                // nothing.
                photoSelectedFrom = CAMERA_REQUEST;
                loadImageEditor(path);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if(requestCode == PHOTO_LIBRARY_REQUEST && resultCode == Activity.RESULT_OK && data != null)
        {
            try
            {
                Uri chosenImageUri = data.getData();

                // A pick without a URI is ignored, and a failed lookup is dropped by the empty
                // catch.
                if(chosenImageUri != null)
                {
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(chosenImageUri, projection, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String path = cursor.getString(column_index);
                    cursor.close();
                    photoSelectedFrom = PHOTO_LIBRARY_REQUEST;
                    loadImageEditor(path);
                }
            }
            catch(Exception e)
            {
            }
        }

        if(requestCode == EDIT_IMAGE_REQUEST && resultCode== RESULT_OK)
        {
            // The editor hands the bitmap over through a static field, which is cleared so it no
            // longer holds the bitmap after the handover.
            croppedBitmap = SocialUtility.croppedBitmap;
            SocialUtility.croppedBitmap = null;
        }
        else if (requestCode == EDIT_IMAGE_REQUEST && resultCode == RESULT_CANCELED)
        {
            // Cancelling the editor discards any pending photo, including one kept from an earlier
            // edit.
            croppedBitmap = null;
        }
    }

    /**
     * Request code passed to CommonUtils.isReadExternalPermissionGranted; the matching result
     * below opens the gallery picker.
     */
    private final int PERMISSION_READ_EXTERNAL = 14;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case PERMISSION_READ_EXTERNAL:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, PHOTO_LIBRARY_REQUEST);
                }
            }
        }
    }

    /**
     * Home button handler; it behaves like the system back action.
     */
    public void onClickHome(View v)
    {
        onBackPressed();
    }

    /**
     * Opens the partner profile only when user info is loaded.
     */
    public void onClickProfile(View v)
    {
        if(UserAccountEngine.userInfo != null)
        {
            Intent intent = new Intent(this, ActivityPartnerProfile.class);
            startActivity(intent);
        }
    }

    public void onClickAddPhoto(View v)
    {
        if(croppedBitmap == null) {
            PopupMenu popupMenu = new PopupMenu(this, v);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.inflate(R.menu.menu_conversation_add);
            final MenuItem cameraRollItem = popupMenu.getMenu().findItem(R.id.item_add_photo_cameraroll);
            final MenuItem cameraItem = popupMenu.getMenu().findItem(R.id.item_add_photo_cameradevice);
            MenuItem addHelpfulItem = popupMenu.getMenu().findItem(R.id.item_add_helpful_link);
            addHelpfulItem.setVisible(false);

            if (croppedBitmap != null) {
                cameraRollItem.setVisible(false);
                cameraRollItem.setEnabled(false);
                cameraItem.setVisible(false);
                cameraItem.setEnabled(false);
            } else {
                cameraRollItem.setVisible(true);
                cameraRollItem.setEnabled(true);
                cameraItem.setVisible(true);
                cameraItem.setEnabled(true);
            }
            popupMenu.show();
        }
    }

    public void onClickSend(View v)
    {
        loadingView.setVisibility(View.VISIBLE);
        loadingTextView.setText(getString(R.string.sending_text));
        hideKeyboard();
        isFromSendingMessages = true;
        if(croppedBitmap != null)
        {
            // One fresh name per send, used by every upload stage of this photo.
            uniqueName = UUID.randomUUID().toString();
            imageType = 0;
            uploadToS3(imageType);
        }
        else
        {
            sendMessage();
        }
    }

    private void subscribeToPush()
    {
        Pusher pusherInstance = UserAccountEngine.getPusherInstance();
        String privateChannel = "private-channel-user-" +  UserAccountEngine.userInfo.getUniqueID();
        if(pusherInstance != null)
        {
            if(pusherInstance != null)
            {
                if (pusherInstance.getConnection().getState() == ConnectionState.CONNECTED)
                {
                    try
                    {
                        // The auth token is set on the shared authorizer before subscribing,
                        // because a private channel subscription is authorized through that
                        // authorizer.
                        Map<String, String> headers = new HashMap<>();
                        headers.put("X-Gpbackup-Auth-Token", UserAccountEngine.userInfo.getToken());
                        HttpAuthorizer authorizer = UserAccountEngine.getAuthorizer();
                        authorizer.setHeaders(headers);
                        channel = pusherInstance.subscribePrivate(privateChannel);
                    }
                    catch(IllegalArgumentException e1)
                    {
                        // If subscribing throws IllegalArgumentException, the channel is left and
                        // subscribed again.
                        pusherInstance.unsubscribe(privateChannel);
                        channel = pusherInstance.subscribePrivate(privateChannel);
                    }
                }
            }
        }
        // Skipped when no subscription was made.
        if(channel != null)
        {
            try
            {
                channel.bind("companion-message-create", new PrivateChannelEventListener()
                {
                    @Override
                    public void onAuthenticationFailure(String s, Exception e)
                    {
                        Log.i("Pusher", String.format("Authentication failure due to [%s], exception was [%s]", s, e));

                    }

                    @Override
                    public void onSubscriptionSucceeded(String s)
                    {
                        Log.i("Pusher", "Private connection succeeded");
                    }

                    @Override
                    public void onEvent(String channel, final String event, final String data)
                    {
                        Log.i("Pusher", data);
                        if(event.equalsIgnoreCase("companion-message-create"))
                        {
                            final String jsonData = data;
                            // Pusher events arrive off the main thread, so the list update is
                            // posted to the UI thread, since it changes the adapter and views.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // A pushed message carries previous_id. If that message is
                                    // missing locally, addToMessages fetches from
                                    // partnerLastMessageID instead of appending.
                                    refreshMessagesList("add", jsonData, false,"previous_id");
                                }
                            });

                        }
                    }
                });
            }
            catch (IllegalArgumentException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void unsubscribeToPush()
    {
        Pusher pusher = UserAccountEngine.getPusherInstance();
        if(pusher != null)
        {
            if(pusher.getConnection().getState() == ConnectionState.CONNECTED)
            {
                if(channel != null && channel.isSubscribed())
                {
                    pusher.unsubscribe(channel.getName());
                    channel = null;
                }
            }
        }
    }

    private void sendMessage()
    {
        NetworkRequest request = null;
        String messageText = inputEditText.getText().toString();
        if(mediaInfo != null)
        {
            request = PartnerWebServiceManager.sendCompanionMessage(messageText, mediaInfo.get("name"), mediaInfo.get("file_size"), requestHandler);
        }
        else
        {
            request = PartnerWebServiceManager.sendCompanionMessage(messageText, null, null, requestHandler);
        }
        PartnerWebServiceEngine.getInstance().addServerRequest(requestsMap,"sendCompanionMessage", request);
    }

    private void editMessage(int position)
    {
        try
        {
            CompanionMessage message = messages.get(position);
            showEditDialog(message.getContent(), message.getId());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void showEditDialog(String message, final long messageID)
    {
        final EditText inputText = new EditText(this);
        inputText.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inputText)
            .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    sendEditRequest(inputText.getText().toString(), messageID);
                }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
        builder.create().show();
    }

    private void showServerErrorAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.activity_backup_custom_dialog_there_was));
        builder.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                finish();
            }
        });
        builder.create().show();
    }

    private void deleteMessage(int position)
    {
        try
        {
            CompanionMessage message = messages.get(position);
            sendDeleteRequest(message.getId());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void sendEditRequest(String newMessage, long messageId)
    {
        NetworkRequest request = PartnerWebServiceManager.editCompanionMessage(newMessage, "" + messageId, requestHandler);
        PartnerWebServiceEngine.getInstance().addServerRequest(requestsMap,"editCompanionMessage", request);
    }

    private void sendDeleteRequest(long messageId)
    {
        // Remembered so the delete reply can remove the message locally.
        messageIDDeleted = messageId;
        NetworkRequest request = PartnerWebServiceManager.deleteCompanionMessage("" + messageId, requestHandler);
        PartnerWebServiceEngine.getInstance().addServerRequest(requestsMap,"deleteCompanionMessage", request);
    }

    private void uploadToS3(int type)
    {
        Log.d("uploadToS3", "type->" + type);
        ByteArrayInputStream inputStream = SocialUtility.generateStreamToUpload(type, croppedBitmap);
        if (inputStream != null && UserAccountEngine.userInfo != null)
        {
            S3ImageUploader uploader = new S3ImageUploader(s3Handler, null, type, UserAccountEngine.userInfo.getUniqueID(), uniqueName);
            uploader.execute(inputStream);
        }
        else
        {
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    private void processErrorResponse(final String requestType)
    {
    }

    private void processCorrectResponse(String line, final String requestType)
    {
        displayLogs("processCorrectResponse->Line " + line);
        // Every successful reply hides the overlay, including a thread load started by a scroll.
        loadingView.setVisibility(View.GONE);
        if(requestType.equalsIgnoreCase("getCompanionMessages"))
        {
            try
            {
                // A thread reply is an object with a previous flag and a companion_messages array.
                // After merging it, the push channel is joined if needed, and the unread badge is
                // cleared.
                JSONObject responseObject = new JSONObject(line);
                hasPreviousMessages = responseObject.optBoolean("previous");
                refreshMessagesList("add", responseObject.optString("companion_messages"), true, "");
                if(channel == null)
                {
                    subscribeToPush();
                }
                PartnerWebServiceEngine.getInstance().clearBadgeNumber();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else if(requestType.equalsIgnoreCase("sendCompanionMessage"))
        {
            // The sent message is appended unless its partner_last_companion_message_id names a
            // message not held locally; in that case, missed messages are fetched first.
            refreshMessagesList("add", line, false, "partner_last_companion_message_id");
        }
        else if(requestType.equalsIgnoreCase("editCompanionMessage"))
        {
            refreshMessagesList("edit", line, false, "");
        }
        else if(requestType.equalsIgnoreCase("deleteCompanionMessage"))
        {
            refreshMessagesList("delete", line, false, "");
        }
        else if (requestType.equalsIgnoreCase("getS3ServerTime"))
        {
            // The server time has been fetched, so the failed stage is retried with the same
            // imageType; the static flag prevents a second time fetch if the retry fails.
            hasRequestedServerTime = true;
            String serverTime = line;
            if (serverTime != null)
            {
                uploadToS3(imageType);
            }
            else
            {
                processErrorResponse(requestType);
            }
        }
    }

    private int updateMessageArray(String updateType, String jsonString, boolean isArray, String keyToCheckForMissingMsgs)
    {
        int scrollPosition = -1;
        try
        {
            if(updateType.equalsIgnoreCase("delete"))
            {
                // 0 means no delete is pending, so a delete reply without a remembered id removes
                // nothing.
                if(messageIDDeleted > 0)
                {
                    CompanionMessage message = getCompanionMessage(messageIDDeleted);
                    messages.remove(message);
                    messageIDDeleted = 0;
                }
            }
            else if(updateType.equalsIgnoreCase("edit"))
            {
                JSONObject object = new JSONObject(jsonString);
                long newMessageID = object.optJSONObject("companion_message").optLong("id");
                String newContent = object.optJSONObject("companion_message").optString("content");
                CompanionMessage message = getCompanionMessage(newMessageID);
                message.setContent(newContent);
            }
            else
            {
                scrollPosition = addToMessages(jsonString, isArray, keyToCheckForMissingMsgs);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return scrollPosition;
    }

    private int addToMessages(String jsonString, boolean isArray, String keyToCheckForMissingMsgs) throws JSONException
    {
        int indexLocationForScroll = -1;
        if(isArray)
        {
            JSONArray messageArray = new JSONArray(jsonString);
            // Example: rows [50, 51] plus an older page [47, 48, 49] give [47, 48, 49, 50, 51].
            // The method returns 3, so setSelection(3) keeps message 50 at the top where it was.
            if(fetchedPreviousMessages)
            {
                fetchedPreviousMessages = false;
                for(int i = 0; i < messageArray.length(); i++)
                {
                    String message = messageArray.optJSONObject(i).optString("companion_message");
                    messages.add(i,new CompanionMessage(message));
                }
                indexLocationForScroll = messageArray.length();
            }
            else
            {
                for (int i = 0; i < messageArray.length(); i++)
                {
                    JSONObject object = messageArray.optJSONObject(i);
                    long newMessageID = object.optJSONObject("companion_message").optLong("id");
                    // Skips ids already held, so fetching again from partnerLastMessageID does not
                    // double any rows.
                    if(isMessageDuplicate(newMessageID) == false)
                    {
                        String message = object.optString("companion_message");
                        messages.add(new CompanionMessage(message));
                    }
                }
                getLastMessageIdFromMessages();
                // From now on, badge broadcasts may trigger incremental fetches.
                hasFetchedMessagesFromNotification = true;
            }
        }
        else
        {
            boolean addMessage = true;
            JSONObject object = new JSONObject(jsonString);
            // An empty key skips the missing-message check.
            if(keyToCheckForMissingMsgs.length()> 0)
            {
                long idForChecking = object.optJSONObject("companion_message").optLong(keyToCheckForMissingMsgs);
                // Example: the reply says the previous message was 88, but no 88 is held. This
                // message is then not added, and getMessages(0, partnerLastMessageID) fetches
                // everything after the last partner message known here, which is appended as an
                // array with duplicates skipped.
                if (idForChecking > 0 && getCompanionMessage(idForChecking) == null)
                {
                    addMessage = false;
                    getMessages(0, partnerLastMessageID);
                }
            }
            if(addMessage)
            {
                messages.add(new CompanionMessage(object.optString("companion_message")));
                getLastMessageIdFromMessages();
            }
        }
        return indexLocationForScroll;
    }

    private void refreshMessagesList(String updateType, String jsonString, boolean isArray, String keyToCheckForMissingMsgs)
    {
        if(jsonString != null && jsonString.length() > 0)
        {
            int scrollPosition = updateMessageArray(updateType, jsonString, isArray, keyToCheckForMissingMsgs);
            adapter.notifyDataSetChanged();
            if(scrollPosition > -1)
            {
                listView.setSelection(scrollPosition);
            }
            else
            {
                listView.smoothScrollToPosition(messages.size());
            }
            // Runs after every non-empty refresh but only clears while a send is in progress, so
            // during a send the first non-empty refresh resets the composer.
            clearInputFields();
        }
    }

    private void clearInputFields()
    {
        if(isFromSendingMessages)
        {
            croppedBitmap = null;
            hideShowPhotoPreview();
            mediaInfo = null;
            inputEditText.setText("");
            isFromSendingMessages = false;
        }
    }

    private void getMessages(long beforeId, long afterId)
    {
        displayLogs("getMessages->" + beforeId);
        loadingView.setVisibility(View.VISIBLE);
        loadingTextView.setText(getString(R.string.loading_text));
        userHasTouchedScroll = false;
        NetworkRequest request = PartnerWebServiceManager.getCompanionMessages("" + beforeId, "" + afterId, requestHandler);
        PartnerWebServiceEngine.getInstance().addServerRequest(requestsMap, "getCompanionMessages", request);
    }

    private void addPhoto(boolean cameraRoll)
    {
        if(cameraRoll)
        {
            if (Build.VERSION.SDK_INT < 19)
            {
                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, PHOTO_LIBRARY_REQUEST);
            }
            else
            {
                if (CommonUtils.isReadExternalPermissionGranted(this, PERMISSION_READ_EXTERNAL))
                {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, PHOTO_LIBRARY_REQUEST);
                }
            }
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "captured_image.jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra( MediaStore.EXTRA_OUTPUT, ImageFileContentProvider.CONTENT_URI );
            startActivityForResult(intent, CAMERA_REQUEST);
        }
    }

    private void loadImageEditor(String photoPostedPath)
    {
        if (photoPostedPath != null)
        {
            Intent intent = new Intent(this, ActivityImageEditor.class);
            intent.putExtra("image_path", photoPostedPath);
            intent.putExtra("image_source", photoSelectedFrom);
            startActivityForResult(intent, EDIT_IMAGE_REQUEST);
        }
    }

    public void onCloseClick(View v)
    {
        if(croppedBitmap != null)
        {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }
        hideShowPhotoPreview();
    }

    private void hideShowPhotoPreview()
    {
        displayLogs("hideShowPhotoPreview");

        View previewView = findViewById(R.id.relative_partnermessages_imagepreview);
        ImageView previewImageView = (ImageView) findViewById(R.id.imageview_partnermessages_photo_preview);

        if(croppedBitmap != null)
        {
            Bitmap bSmallest = BitmapManipulatorUtil.decodeSampledBitmapFromBitmap(croppedBitmap, 100, 100);
            if(previewImageView != null)
            {
                previewImageView.setImageBitmap(bSmallest);
            }

            if(previewView != null)
            {
                previewView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(previewImageView != null)
            {
                previewImageView.setImageDrawable(null);
            }

            if(previewView != null)
            {
                previewView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds messages to rows. Row views are reused, so each bind resets the edit/delete panel and
     * the media image before filling them.
     */
    private class messageAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return messages.size();
        }

        @Override
        public Object getItem(int position)
        {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View currentRowView = convertView;
            if(currentRowView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(ActivityPartnerMessageRoom.this);
                currentRowView = inflater.inflate( R.layout.list_item_conversation, null);

                // The row click listener is attached once at inflation and toggles this row's
                // edit/delete panel; it stays with the view when the row is reused.
                final View conversationEditDelete = currentRowView.findViewById(R.id.layout_conversation_edit_delete);
                if(conversationEditDelete.getVisibility() == View.VISIBLE)
                {
                    conversationEditDelete.setVisibility(View.GONE);
                }
                currentRowView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(conversationEditDelete.getVisibility() == View.VISIBLE)
                        {
                            conversationEditDelete.setVisibility(View.GONE);
                        }
                        else
                        {
                            conversationEditDelete.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            SmartImageView imageV = (SmartImageView) currentRowView.findViewById(R.id.imageButton_profile);
            TextView username = (TextView) currentRowView.findViewById(R.id.textView_username);
            TextView message = (TextView) currentRowView.findViewById(R.id.textView_feed_message);
            TextView createdTime = (TextView) currentRowView.findViewById(R.id.textView_created_time);
            SmartImageView mediaImageView = (SmartImageView) currentRowView.findViewById(R.id.imageview_preview_for_feed);
            View mediaImageBg = currentRowView.findViewById(R.id.imageview_preview_for_feed_background);

            currentRowView.findViewById(R.id.textView_vote_count).setVisibility(View.GONE);
            currentRowView.findViewById(R.id.image_thumbsup).setVisibility(View.GONE);
            currentRowView.findViewById(R.id.layout_helpful_vote_more).setVisibility(View.GONE);
            // A reused row may still show its panel from an earlier tap, so the panel is closed on
            // each bind.
            View conversationEditDelete = currentRowView.findViewById(R.id.layout_conversation_edit_delete);
            if(conversationEditDelete != null && conversationEditDelete.getVisibility() == View.VISIBLE)
            {
                conversationEditDelete.setVisibility(View.GONE);
            }

            CompanionMessage companionMsg = (CompanionMessage) getItem(position);
            if(companionMsg != null)
            {
                imageV.setImageUrl(companionMsg.getFromUser().getCompanionProfileThumbnailUrl());
                imageV.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                });
                username.setText(companionMsg.getFromUser().getDisplayName());
                message.setText(companionMsg.getContent());

                // Cleared first so a reused row does not keep an earlier message's picture.
                mediaImageView.setImageUrl(null);
                mediaImageView.setVisibility(View.GONE);
                mediaImageBg.setVisibility(View.GONE);
                if(companionMsg.getMediaItemMediumURL() != null)
                {
                    mediaImageView.setImageUrl(companionMsg.getMediaItemMediumURL());
                    mediaImageView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                        }
                    });
                    mediaImageView.setVisibility(View.VISIBLE);
                    mediaImageBg.setVisibility(View.VISIBLE);
                }

                createdTime.setText(SocialUtility.shortened_displayTimeFromTime(companionMsg.getCreatedAt()));

                Button editButton = (Button) currentRowView.findViewById(R.id.button_conversation_edit);
                // The position is stored in the tag and read at click time, because the same
                // button is rebound to other positions as rows are reused.
                editButton.setTag(Integer.valueOf(position));
                editButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        int position = Integer.valueOf(v.getTag().toString());
                        editMessage(position);
                    }
                });
                Button deleteButton = (Button) currentRowView.findViewById(R.id.button_conversation_delete);
                deleteButton.setTag(Integer.valueOf(position));
                deleteButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        int position = Integer.valueOf(v.getTag().toString());
                        deleteMessage(position);
                    }
                });

                // Own messages get the own-bubble and blue media backgrounds; the partner's
                // messages get the other bubble and white.
                if(messageFromCurrentUser(companionMsg.getFromUserId()))
                {
                    currentRowView.findViewById(R.id.rlayout_conversation_text).setBackgroundResource(R.drawable.bg_chat_bubble);
                    mediaImageBg.setBackgroundResource(R.drawable.bg_round_blue_conversation);
                }
                else
                {
                    currentRowView.findViewById(R.id.rlayout_conversation_text).setBackgroundResource(R.drawable.bg_chat_bubble_other);
                    mediaImageBg.setBackgroundResource(R.drawable.bg_round_white_conversation);
                }
            }
            return currentRowView;
        }
    }

    /**
     * Colours the send button blue while the text box has text and gray when it is empty; this
     * watcher does not change whether the button can be clicked.
     */
    private TextWatcher tw = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            Button sendButton = (Button) findViewById(R.id.textview_send);
            if(sendButton != null)
            {
                if(inputEditText != null && inputEditText.length() > 0)
                {
                    sendButton.setTextColor(Color.rgb(27,138,170));
                }
                else
                {
                    sendButton.setTextColor(Color.GRAY);
                }
            }
        }
    };

    /**
     * Account-state broadcasts re-run updateUIWithUserState, which reloads the whole thread in the
     * active state.
     */
    private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateUIWithUserState();
        }
    };

    /**
     * Badge updates fetch only messages newer than partnerLastMessageID, and only once a full load
     * has finished and the badge count is above 0.
     */
    private BroadcastReceiver messageBadgeUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(hasFetchedMessagesFromNotification)
            {
                if(PartnerWebServiceEngine.getInstance().getBadgeNumber() > 0)
                {
                    getMessages(0, partnerLastMessageID);
                }
            }
        }
    };

    private void updateUIWithUserState()
    {
        // Starts from a visible notice area with its text hidden and no overlay; each branch then
        // sets what it needs.
        pendingView.setVisibility(View.VISIBLE);
        TextView pendingTextView = (TextView) findViewById(R.id.textview_messages_pending);
        pendingTextView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);

        if((UserAccountEngine.getStatus() ==  UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) || (UserAccountEngine.getStatus() ==  UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_UNKNOWN))
        {
            //Connecting
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.logging_in_progress));
        }
        else if(UserAccountEngine.getStatus() ==  UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
        {
            if(UserAccountEngine.userInfo.getCompanionStatus() == 1)
            {
                pendingView.setVisibility(View.VISIBLE);
                pendingTextView.setText(getString(R.string.messages_pending_text));
                pendingTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                pendingView.setVisibility(View.GONE);
                String author1 = "";
                String author2 = "";
                UserProfile profile = UserAccountEngine.userInfo;
                if(profile != null)
                {
                    // Falls back to the email when no companion name is set; the partner's name
                    // comes from CompanionInfo.
                    if(profile.getCompanionName().length() > 0)
                    {
                        author1 = profile.getCompanionName();
                    }
                    else
                    {
                        author1 = profile.getEmail();
                    }
                    author2 = CompanionInfo.getInstance().getDisplayName();
                }
                ((TextView) findViewById(R.id.textview_partnermessages_authors)).setText(getString(R.string.messages_between_text, author1, author2));
                displayLogs("updateUIWithUserState");
                // Reset so badge broadcasts wait until this reload's reply has been merged.
                hasFetchedMessagesFromNotification = false;
                // Clearing before getMessages(0, 0) makes the reply the whole list, so no rows are
                // doubled.
                messages.clear();
                getMessages(0,0);
                hideShowPhotoPreview();
            }
        }
        else if(UserAccountEngine.getStatus() ==  UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID)
        {
            pendingView.setVisibility(View.GONE);
            String error = UserAccountEngine.loginError;
            pendingView.setVisibility(View.VISIBLE);
            pendingTextView.setText(error);
        }
        else if(UserAccountEngine.getStatus() ==  UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE)
        {
            finish();
        }
        else if(UserAccountEngine.getStatus() ==  UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET)
        {
            //No Internet

            pendingView.setVisibility(View.VISIBLE);
            pendingTextView.setText(getString(R.string.no_internet_text));
        }
        else if(UserAccountEngine.getStatus() ==  UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ERROR)
        {
            showServerErrorAlert();
        }
        else
        {
            findViewById(R.id.textview_messages_pending).setVisibility(View.GONE);
        }
    }


    /**
     * Receives replies to every web request. It reads http_status, request_name and the body from
     * the message map, treats 200 and 201 as success, and removes the answered request from
     * requestsMap. Cancelled requests are ignored, and the activity is held weakly so a pending
     * reply does not keep it alive.
     */
    private static class RequestHandler extends Handler
    {
        private final WeakReference<ActivityPartnerMessageRoom> parentReference;

        public RequestHandler(ActivityPartnerMessageRoom conversation)
        {
            parentReference = new WeakReference<ActivityPartnerMessageRoom>(conversation);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if((msg != null) && (msg.what != GeneralHttpClient.REQUEST_CANCELLED))
            {
                Map<String,Object> resp = (Map<String,Object>)msg.obj;
                int status = Integer.valueOf(resp.get("http_status").toString());
                String requestType = String.valueOf(resp.get("request_name"));

                if((status == 200)||(status == 201))
                {
                    String line = resp.get("input_stream").toString();
                    parentReference.get().processCorrectResponse(line, requestType);
                }
                else
                {
                    parentReference.get().processErrorResponse(requestType);
                }

                PartnerWebServiceEngine.getInstance().removeServerRequest(parentReference.get().requestsMap,requestType, false);
            }
        }
    }

    private boolean messageFromCurrentUser(long uid)
    {
        if(UserAccountEngine.userInfo != null)
        {
            if(uid == Long.valueOf(UserAccountEngine.userInfo.getUniqueID()))
            {
                return true;
            }
        }
        return false;
    }

    private void hideKeyboard()
    {
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.editText_send_message).getWindowToken(), 0);
        }
    }

    /**
     * Drives the photo upload chain. Each success starts the next type: type 0 stores name and
     * file_size in mediaInfo, types 1 and 2 follow, and after type 2 imageType becomes 3 and
     * sendMessage runs. A 408 or 403 failure fetches the S3 server time once and retries the same
     * stage; any other failure, or a repeat, hides the overlay and shows an error dialog.
     */
    private static class HandlerForS3 extends Handler
    {
        private final WeakReference<ActivityPartnerMessageRoom> parentReference;

        public HandlerForS3(ActivityPartnerMessageRoom parent)
        {
            parentReference = new WeakReference<ActivityPartnerMessageRoom>(parent);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // The activity is held through a weak reference, so parentActivity can be null once
            // the activity is gone. Results that arrive after that are ignored.
            final ActivityPartnerMessageRoom parentActivity = parentReference.get();
            if (parentActivity == null || parentActivity.isFinishing())
            {
                return;
            }
            if (msg != null)
            {
                Map<String, String> msgMap = (Map<String, String>) msg.obj;
                if (msgMap.get("s3_result").equals("true"))
                {
                    // Only stage 0 supplies the media info that sendMessage attaches.
                    int type = Integer.valueOf(msgMap.get("type"));
                    if (type == 0)
                    {
                        parentActivity.mediaInfo = new HashMap<>();
                        parentActivity.mediaInfo.put("name", msgMap.get("name"));
                        parentActivity.mediaInfo.put("file_size", msgMap.get("file_size"));
                    }

                    parentActivity.imageType = type + 1;
                    if (parentActivity.imageType <= 2)
                    {
                        // No errors, and we have a success
                        parentActivity.uploadToS3(parentActivity.imageType);
                    } else
                    {
                        parentActivity.sendMessage();
                    }
                } else
                {
                    String errorMsg = msgMap.get("errorMessage");
                    if(errorMsg.contains("408 Error") || errorMsg.contains("403 Error"))
                    {
                        // The server time was already fetched once in this process, so the upload
                        // is given up.
                        if(hasRequestedServerTime)
                        {
                            parentActivity.loadingView.setVisibility(View.INVISIBLE);
                            parentActivity.getDialogNeutral(parentActivity.getString(R.string.info), parentActivity.getString(R.string.activity_backup_custom_dialog_there_was), parentActivity.getString(R.string.button_ok), null).show();

                        }
                        else
                        {
                            // The reply arrives through requestHandler as getS3ServerTime, and
                            // processCorrectResponse then retries uploadToS3 with the unchanged
                            // imageType.
                            NetworkRequest request = WebServiceManager.getS3ServerTime(parentActivity.requestHandler);
                            PartnerWebServiceEngine.getInstance().addServerRequest(parentActivity.requestsMap, "getS3ServerTime", request);
                        }
                    }
                    else
                    {
                        // There was an error and therefore the upload cannot continue
                        parentActivity.loadingView.setVisibility(View.INVISIBLE);
                        parentActivity.getDialogNeutral(parentActivity.getString(R.string.info), parentActivity.getString(R.string.activity_backup_custom_dialog_there_was), parentActivity.getString(R.string.button_ok), null).show();
                    }
                }
            }
            else
            {
                // There was an error and therefore the upload cannot continue
                parentActivity.loadingView.setVisibility(View.INVISIBLE);
                parentActivity.getDialogNeutral(parentActivity.getString(R.string.info), parentActivity.getString(R.string.activity_backup_custom_dialog_there_was), parentActivity.getString(R.string.button_ok), null).show();
            }
        }
    };
    /**
     * Created with the activity; the uploaders built in uploadToS3 report here.
     */
    private final HandlerForS3 s3Handler = new HandlerForS3(this);

    private CompanionMessage getCompanionMessage(long id)
    {
        for(CompanionMessage message: messages)
        {
            if(message.getId() == id)
            {
                return message;
            }
        }
        return null;
    }

    private boolean isMessageDuplicate(long id)
    {
        CompanionMessage s = getCompanionMessage(id);
        if(s != null)
        {
            return true;
        }
        return false;
    }

    private void getLastMessageIdFromMessages()
    {
        for(int i = messages.size() - 1; i >= 0; i--)
        {
            CompanionMessage msg = messages.get(i);
            if(messageFromCurrentUser(msg.getFromUserId()) == false)
            {
                partnerLastMessageID = msg.getId();
                break;
            }
        }
    }
}
