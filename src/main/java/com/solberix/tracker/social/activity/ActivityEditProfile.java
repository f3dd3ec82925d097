/*
 * Lets the user edit their social profile: name, location, social handles, gender, biography and
 * photo. It then sends the edits to UserAccountEngine. Values start in private fields, copied from
 * UserAccountEngine.userInfo or from saved state, and sub-screens started for a result overwrite
 * them before updateUI draws them. A photo goes from camera or gallery to a file path, then to
 * BitmapDownloaderTask and BitmapTaskHandler, and ends in saveSelectedBitmap. A save goes through
 * updateUserInfo, and RequestHandler applies a successful response to userInfo and closes the
 * screen if it is still in front.
 */
package com.solberix.tracker.social.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.ImageFileContentProvider;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.BitmapDownloaderTask;
import com.solberix.tracker.utils.BitmapManipulatorUtil;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SocialUtility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in plain fields rather than in the views, so every handler writes fields
 * first and updateUI or updateProfileImageUI redraws from them.
 */
public class ActivityEditProfile extends SuperActivity implements PopupMenu.OnMenuItemClickListener {
    private String firstName;
    private String lastName;
    /**
     * Not written to the saved-state bundle; onResume and getCurrentUserInformation reload it from
     * currentProfile instead.
     */
    private int age;
    private String country;
    private String state;
    private String city;
    private String twitter;
    private String instagram;
    private String pinterest;
    private String tumblr;
    private String blog;
    /**
     * 1 and 2 are the two values onClickGender writes and updateUI highlights; any other value,
     * such as the default 0, highlights neither button.
     */
    private int genderValue;

    /**
     * Remote photo address, shown only while no local photoBitmap has been picked.
     */
    private String currentPhotoURLString;
    private String biography;
    private TextView nameTextView;
    private TextView ageTextView;
    private TextView locationTextView;
    private TextView biographyTextView;

    private Button fButton;
    private Button mButton;

    private TextView loadingTextView;
    private View loadingView;
    /**
     * Profile the edits start from; null until UserAccountEngine.userInfo is available or a saved
     * copy is restored.
     */
    private UserProfile currentProfile;
    private AlertDialog requestFailedDialog;
    private AlertDialog noInternetDialog;

    /**
     * Pending save request; kept so onPause can cancel it, and cleared by RequestHandler once a
     * response arrives.
     */
    private NetworkRequest updateUserInfoRequest;
    /**
     * Decode task for the picked photo; onDestroy cancels it, and saveSelectedBitmap clears it
     * when the result arrives.
     */
    private BitmapDownloaderTask downloader;
    /**
     * Picked or decoded photo; when it is non-null, updateUserInfo sends the save as an image
     * upload instead of a form string.
     */
    private Bitmap photoBitmap;

    /**
     * Request codes for the camera and gallery pickers. They are also written to photoSelectedFrom
     * to record where photoPath came from.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int PHOTOLIBRARY_REQUEST = 2888;
    /**
     * Request code passed with the storage-permission check; onRequestPermissionsResult matches on
     * it to open the gallery once access is granted.
     */
    private final int PERMISSION_READ_EXTERNAL = 13;

    /**
     * True between onPause and the next onResume; RequestHandler checks it so a late save response
     * does not navigate away from a screen that is no longer in front.
     */
    private boolean hasExited;
    /**
     * Set when state is restored, so getCurrentUserInformation keeps the restored edits instead of
     * overwriting them with profile values.
     */
    private boolean isSavedInstanceCalled;
    /**
     * File path of the picked photo, saved across recreation so the bitmap can be decoded again,
     * because the bitmap itself is not saved.
     */
    private String photoPath;
    /**
     * -1 when no photo has been picked; otherwise CAMERA_REQUEST or PHOTOLIBRARY_REQUEST, which
     * makes saveSelectedBitmap rotate the image.
     */
    private int photoSelectedFrom;
    private final boolean isDisableCustomLog = true;

    /**
     * Listens for USER_STATE_BROADCAST from UserAccountEngine; registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            Log.d("ActivityEditProfile", "BroadcastReceiver");
            saveToTempFile("ActivityEditProfile->BroadcastReceiver");
            // Only a broadcast without a "message" extra is acted on; one that carries a message
            // leaves the screen unchanged.
            if (message == null) {
                loadingView.setVisibility(View.INVISIBLE);
                // Fills the screen only on the first profile arrival, so a later broadcast does
                // not overwrite edits already made on a loaded profile.
                if (currentProfile == null) {
                    Log.d("BroadcastReceiver", "Got profile");
                    saveToTempFile("ActivityEditProfile->Got profile");
                    currentProfile = UserAccountEngine.userInfo;
                    getCurrentUserInformation();
                    updateUI();
                }
            }
        }
    };

    /**
     * Both handlers hold the activity only weakly, so a network or decode callback queued after
     * the activity is gone does not keep it in memory.
     */
    private final RequestHandler requestHandler = new RequestHandler(this);
    private final BitmapTaskHandler bitmapHandler = new BitmapTaskHandler(this);

    /**
     * Receives results of the save request started in updateUserInfo; msg.obj is a map holding
     * "http_status", "request_name" and the response body under "input_stream".
     */
    private static class RequestHandler extends Handler {
        private final WeakReference<ActivityEditProfile> activityRef;

        public RequestHandler(ActivityEditProfile activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityEditProfile editProfile = activityRef.get();

            Log.d("ActivityEditProfile", "RequestHandler");
            // A cancelled request, for example one cancelled by onPause, posts REQUEST_CANCELLED
            // and is ignored without touching the UI.
            if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                return;
            }
            editProfile.loadingView.setVisibility(View.INVISIBLE);
            // Clearing the reference first means onPause will not try to cancel a request that has
            // already finished.
            editProfile.updateUserInfoRequest = null;
            Map<String, Object> resp = (Map<String, Object>) msg.obj;
            // The status is read through toString, so it may arrive as a number or as text; a
            // value such as "201" parses to 201.
            int status = Integer.valueOf(resp.get("http_status").toString());
            String requestType = String.valueOf(resp.get("request_name"));

            // Both 200 and 201 count as success; any other status shows the failure dialog.
            if (status == 200 || status == 201) {
                try {
                    String line = resp.get("input_stream").toString();

                    // Only the "updateUserWithInfo" response is parsed; its "response" object is
                    // turned into a map and applied to the shared userInfo.
                    if (requestType.equalsIgnoreCase("updateUserWithInfo")) {
                        JSONObject obj = new JSONObject(line).getJSONObject("response");
                        if (UserAccountEngine.userInfo != null)
                            UserAccountEngine.userInfo.setParameters(SocialUtility.getMapOfJSonObject(obj));
                        // Leaves the screen after a successful save only if it is still in front;
                        // after onPause the update is applied silently.
                        if (!editProfile.hasExited)
                            editProfile.onBackPressed();
                    }
                } catch (JSONException ex) {
                    // A body that is not the expected JSON is treated like a failed request.
                    ex.printStackTrace();
                    editProfile.showFailedRequestDialog();
                }

            } else {
                editProfile.showFailedRequestDialog();
            }
        }
    }

    /**
     * Delivers the decoded photo from BitmapDownloaderTask; a null message is passed on as a null
     * bitmap, so the loading overlay is still hidden.
     */
    private static class BitmapTaskHandler extends Handler {
        private final WeakReference<ActivityEditProfile> parentReference;

        public BitmapTaskHandler(ActivityEditProfile parent) {
            parentReference = new WeakReference<>(parent);
        }

        public void handleMessage(Message msg) {
            ActivityEditProfile parentActivity = parentReference.get();
            Log.d("ActivityEditProfile", "handleMessage->" + msg);
            if (msg != null) {
                Bitmap bitmap = (Bitmap) msg.obj;
                parentActivity.saveSelectedBitmap(bitmap);
            } else {
                parentActivity.saveSelectedBitmap(null);
            }

        }
    }

    /**
     * Builds the screen in this order: reset the fields, restore saved edits or take the live
     * profile, copy profile values, then bind views and dialogs. It also registers the profile
     * receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editprofile);
        // Reset here, so a restored value is used only if the bundle carries one.
        hasExited = false;

        Log.d("ActivityEditProfile", "onCreate");
        saveToTempFile("ActivityEditProfile->onCreate");

        // Initialise data
        firstName = "";
        lastName = "";

        country = "";
        state = "";
        city = "";

        twitter = "";
        instagram = "";
        pinterest = "";
        tumblr = "";
        blog = "";

        currentPhotoURLString = null;
        biography = "";
        photoBitmap = null;
        isSavedInstanceCalled = false;
        photoPath = "";
        // -1 marks that no photo has been picked yet.
        photoSelectedFrom = -1;

        // onSaveInstanceState writes nothing when currentProfile was null. In that case the keys
        // below are absent, and the screen starts as on a fresh start.
        if (savedInstanceState != null && savedInstanceState.containsKey("current_user_profile")) {
            Log.d("ActivityEditProfile", "getting saved instance");
            saveToTempFile("ActivityEditProfile->getting saved instance");
            firstName = savedInstanceState.getString("firstName");
            lastName = savedInstanceState.getString("lastName");

            country = savedInstanceState.getString("country");
            state = savedInstanceState.getString("state");
            city = savedInstanceState.getString("city");

            twitter = savedInstanceState.getString("twitter");
            instagram = savedInstanceState.getString("instagram");
            pinterest = savedInstanceState.getString("pinterest");
            tumblr = savedInstanceState.getString("tumblr");
            blog = savedInstanceState.getString("blog");

            currentPhotoURLString = savedInstanceState.getString("currentPhotoURLString");
            biography = savedInstanceState.getString("biography");
            currentProfile = savedInstanceState.getParcelable("current_user_profile");
            hasExited = savedInstanceState.getBoolean("hasExited");
            photoPath = savedInstanceState.getString("photo_path");
            photoSelectedFrom = savedInstanceState.getInt("photo_selected_from");
            isSavedInstanceCalled = true;
            // The bitmap is not stored in the bundle, so a photo picked before recreation is
            // decoded again from its saved path.
            if ((photoPath.length() > 0) && (photoSelectedFrom != -1)) {
                downloadBitmap();
            }
        } else {
            // May still be null if the account has not loaded; the broadcast receiver then fills
            // the screen once it arrives.
            currentProfile = UserAccountEngine.userInfo;
        }

        // Has no effect after a restore, because isSavedInstanceCalled is true by then.
        getCurrentUserInformation();
        // UI

        nameTextView = (TextView) findViewById(R.id.textView_edit_profile_name);
        ageTextView = (TextView) findViewById(R.id.textView_edit_profile_user_age_value);
        locationTextView = (TextView) findViewById(R.id.textView_edit_profile_location_value);
        biographyTextView = (TextView) findViewById(R.id.textView_edit_profile_about_me_value);
        biographyTextView.setSingleLine(false);

        fButton = (Button) findViewById(R.id.radioButton_edit_profile_F);
        // The tags 0 and 1 are read back by onClickGender to tell the two buttons apart; they are
        // not the stored gender values.
        fButton.setTag(Integer.valueOf("0"));
        fButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickGender(v);
            }
        });

        mButton = (Button) findViewById(R.id.radioButton_edit_profile_M);
        mButton.setTag(Integer.valueOf("1"));
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickGender(v);
            }
        });

        loadingView = findViewById(R.id.layout_edit_profile_loading);
        // Returning true consumes every touch on the overlay, so while it is visible the controls
        // behind it cannot be used during a save or decode.
        loadingView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        loadingView.setVisibility(View.INVISIBLE);
        loadingTextView = (TextView) findViewById(R.id.textView_loading);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.social_activity_backup_custom_dialog_there_was));
        builder.setPositiveButton(R.string.dialog_delete_OK, null);

        requestFailedDialog = builder.create();

        // No internet dialog

        AlertDialog.Builder noInternetbuilder = new AlertDialog.Builder(this);

        noInternetbuilder.setMessage(getString(R.string.no_internet_text));
        noInternetbuilder.setPositiveButton(getString(R.string.button_ok), null);

        // Both dialogs are built once here; the show helpers check for null and for an open dialog
        // before showing.
        noInternetDialog = noInternetbuilder.create();

        // Register mMessageReceiver to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
    }

    /**
     * Branches on resultCode, not requestCode: 1000 name, 2001 location, 3000 social handles, 4000
     * chosen icon, 5000 reload profile. Camera and gallery results are matched on requestCode
     * together with RESULT_OK.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ActivityEditProfile", "onActivityResult");
        saveToTempFile("ActivityEditProfile->onActivityResult");
        // The name screen returns its values under "edited_first_name" and "edited_last_name".
        if (resultCode == 1000) {
            firstName = data.getExtras().getString("edited_first_name");
            lastName = data.getExtras().getString("edited_last_name");

            DisplayLogger.instance().debugLog(true, "EditProfile", "firstname=>" + firstName);
            DisplayLogger.instance().debugLog(true, "EditProfile", "lastname=>" + lastName);
        }

        if (resultCode == 2001) {
            country = data.getExtras().getString("country");
            state = data.getExtras().getString("state");
            city = data.getExtras().getString("city");
        }

        if (resultCode == 3000) {
            instagram = data.getExtras().getString("instagram");
            tumblr = data.getExtras().getString("tumblr");
            blog = data.getExtras().getString("blog");
            pinterest = data.getExtras().getString("pinterest");
            twitter = data.getExtras().getString("twitter");
        }

        // The extra holds a drawable resource id, which is decoded into photoBitmap;
        // photoSelectedFrom is left unchanged, so the icon is only rotated if a camera or gallery
        // photo was picked earlier.
        if (resultCode == 4000) {
            int imageResource = data.getExtras().getInt("profile_icon");
            photoBitmap = BitmapFactory.decodeResource(getResources(), imageResource);
        }

        // Takes the profile from the engine again; the displayed fields are not recopied until
        // something else refreshes them.
        if (resultCode == 5000) {
            currentProfile = UserAccountEngine.userInfo;
        }

        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                Log.d("ActivityEditProfile", "take_photo_result");
                saveToTempFile("ActivityEditProfile->take photo result");
                String path = null;
                // Looks first for a file named selectedNewImage.jpg in the app's files directory;
                // only if that is absent does it fall back to the returned content URI.
                File out = new File(getFilesDir(), "selectedNewImage.jpg");
                if (out.exists()) {
                    path = out.getAbsolutePath();
                    saveToTempFile(String.format("ActivityEditProfile->take photo result path=%s", path));
                } else {
                    if (data != null) {
                        Log.d("ActivityEditProfile", "take_photo_result_withdata");
                        saveToTempFile("ActivityEditProfile->take photo result with data");
                        Uri chosenImageUri = data.getData();

                        String[] projection = {MediaStore.Images.Media.DATA};
                        // Resolves the content URI to a file path through the MediaStore DATA
                        // column, because the decode task takes a file path.
                        Cursor cursor = getContentResolver().query(chosenImageUri, projection, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        path = cursor.getString(column_index);
                        cursor.close();
                    }
                    saveToTempFile("ActivityEditProfile->take photo result data is null");
                }

                // Records the source before decoding, so saveSelectedBitmap knows to rotate the
                // image using this path.
                photoSelectedFrom = CAMERA_REQUEST;
                photoPath = path;
                downloadBitmap();

                // Show loading indicator
                loadingView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Gallery picks go through the same path lookup and decode as the camera; a null URI does
        // nothing, so the overlay is not shown.
        if (requestCode == PHOTOLIBRARY_REQUEST && resultCode == Activity.RESULT_OK) {
            Log.d("ActivityEditProfile", "gallery request");
            if (data != null) {
                try {
                    Uri chosenImageUri = data.getData();
                    Log.d("ActivityEditProfile", "gallery request->" + chosenImageUri);
                    // Any failure here, such as a missing DATA column, is only logged, and the
                    // previous photo stays.
                    if (chosenImageUri != null) {
                        String[] projection = {MediaStore.Images.Media.DATA};

                        Cursor cursor = getContentResolver().query(chosenImageUri, projection, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        String path = cursor.getString(column_index);
                        cursor.close();

                        // Perform image processing in background
                        photoSelectedFrom = PHOTOLIBRARY_REQUEST;
                        photoPath = path;
                        Log.d("ActivityEditProfile", "gallery request photopath->" + photoPath);
                        downloadBitmap();

                        // Show loading indicator
                        loadingView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.d("ActivityEditProfile", "gallery request exception->" + e.getMessage());
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Opens the gallery only if the first result is a grant; a denial or an empty result
            // array does nothing.
            case PERMISSION_READ_EXTERNAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // read external permission granted
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, PHOTOLIBRARY_REQUEST);
                }
                return;
            }
        }
    }

    /**
     * Saves the working copy of every edited field, plus the photo path and source, so recreation
     * keeps unsaved edits.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Nothing is saved until a profile exists, so a restore before loading behaves like a
        // fresh start.
        if (currentProfile == null)
            return;

        saveToTempFile("ActivityEditProfile->onSaveInstanceState");
        // This key is the one onCreate tests to decide whether to restore.
        savedInstanceState.putParcelable("current_user_profile", currentProfile);
        savedInstanceState.putString("firstName", firstName);
        savedInstanceState.putString("lastName", lastName);

        savedInstanceState.putString("country", country);
        savedInstanceState.putString("state", state);
        savedInstanceState.putString("city", city);

        savedInstanceState.putString("twitter", twitter);
        savedInstanceState.putString("instagram", instagram);
        savedInstanceState.putString("pinterest", pinterest);
        savedInstanceState.putString("tumblr", tumblr);
        savedInstanceState.putString("blog", blog);

        savedInstanceState.putString("currentPhotoURLString", currentPhotoURLString);
        savedInstanceState.putString("biography", biography);
        savedInstanceState.putBoolean("hasExited", hasExited);
        savedInstanceState.putInt("photo_selected_from", photoSelectedFrom);
        savedInstanceState.putString("photo_path", photoPath);
    }

    /**
     * Reloads the age and redraws everything each time the screen returns, including after a
     * sub-screen closes, so edits that came back from it are shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ActivityEditProfile", "onResume");
        saveToTempFile("ActivityEditProfile->onResume");
        // Reset here so that a save response arriving while the screen is in front may close it.
        hasExited = false;
        applySkin();
        if (currentProfile != null) {
            age = currentProfile.getAge();
            DisplayLogger.instance().debugLog(true, "ActivityEditProfile", "show age->" + currentProfile.showAge());
        }
        updateUI();
    }

    @Override
    protected void onPause() {
        // Leaving the screen cancels any pending save. The chosen bitmap is kept until onDestroy. A
        // photo is kept across recreation only through photoPath and photoSelectedFrom.
        hasExited = true;
        // Cancelling makes the request post REQUEST_CANCELLED, which RequestHandler ignores.
        if (updateUserInfoRequest != null) {
            updateUserInfoRequest.cancel(true);
            updateUserInfoRequest = null;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d("ActivityEditProfile", "onStop");
        saveToTempFile("ActivityEditProfile->onStop");
        super.onStop();
    }

    /**
     * Unregisters the receiver first, so a late profile broadcast cannot touch views of a
     * destroyed screen.
     */
    @Override
    public void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        Log.d("ActivityEditProfile", "onDestroy");
        photoBitmap = null;
        // Cancels any photo decode still running when the screen goes away.
        if (downloader != null) {
            downloader.cancel(true);
        }
        saveToTempFile("ActivityEditProfile->onDestroy");
        super.onDestroy();
    }

    /**
     * Reads the current skin name into skinName, then restyles the title bar and its two buttons
     * through the inherited setBackgroundById.
     */
    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_edit_profile_titlebar);
        setBackgroundById(R.id.button_edit_profile_back);
        setBackgroundById(R.id.button_edit_profile_right_item);
    }

    // Menu callbacks

    @Override
    public void onBackPressed() {
        // The custom transition is set after super.onBackPressed, so it applies to the finish that
        // the call starts.
        saveToTempFile("ActivityEditProfile->onBackPressed");
        super.onBackPressed();
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    /**
     * Inflates the same menu_photo_settings resource that changeProfilePic uses for its popup
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_photo_settings, menu);
        return true;
    }

    /**
     * Handles the photo popup. Without camera hardware the take-photo item falls through to
     * closeOptionsMenu, so only the gallery and icon choices act.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (hasCameraHardware(getApplicationContext())) {
            if (item.getItemId() == R.id.item_take_photo) {
                Log.d("ActivityEditProfile", "load camera");
                saveToTempFile("ActivityEditProfile->load camera");
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "captured_image.jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Asks the camera app to write its image to this app's content provider URI
                // instead of returning a thumbnail.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageFileContentProvider.CONTENT_URI);
                startActivityForResult(intent, CAMERA_REQUEST);
            } else if (item.getItemId() == R.id.item_choose_photo) {
                // Handle item selection
                pickPhotoFromGallery();
            } else if (item.getItemId() == R.id.item_choose_skin_icon) {
                // The icon chooser is started with request code 4001 and answers with result code
                // 4000, which onActivityResult handles.
                Intent intent = new Intent(this, ActivityChooseSkinIcon.class);
                startActivityForResult(intent, 4001);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
            } else {
                closeOptionsMenu();
            }
        } else {
            // Handle item selection
            if (item.getItemId() == R.id.item_choose_photo) {
                pickPhotoFromGallery();
            } else if (item.getItemId() == R.id.item_choose_skin_icon) {
                Intent intent = new Intent(this, ActivityChooseSkinIcon.class);
                startActivityForResult(intent, 4001);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
            } else {
                closeOptionsMenu();
            }
        }

        return true;
    }

    // Private Methods
    private void showFailedRequestDialog() {
        // show() is wrapped because it throws BadTokenException when the activity's window is no
        // longer valid, for example if the failure arrives while the screen is closing.
        if (requestFailedDialog != null) {
            if (!requestFailedDialog.isShowing()) {
                try {
                    requestFailedDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    // Ignored
                }
            }
        }
    }

    /**
     * Starts a background decode of photoPath; the result comes back through bitmapHandler to
     * saveSelectedBitmap.
     */
    private void downloadBitmap() {
        Log.d("ActivityEditProfile", "downloadBitmap + path->" + photoPath);
        Log.d("ActivityEditProfile", "downloadBitmap + photoSelectedFrom->" + photoSelectedFrom);
        downloader = new BitmapDownloaderTask(bitmapHandler);
        // Arguments for the task: two 640 sizes followed by the file path, which the task receives
        // in this order.
        Object dataArray[] = {640, 640, photoPath};
        downloader.setDecodeType(10);
        downloader.execute(dataArray);
    }

    /**
     * Takes the decoded photo, rotates camera or gallery images based on the file at photoPath,
     * shows it and hides the overlay. A null bitmap still hides the overlay.
     */
    private void saveSelectedBitmap(Bitmap b) {
        Log.d("ActivityEditProfile", "saveSelectedBitmap->photoSelectedFrom->" + photoSelectedFrom);
        if ((photoSelectedFrom == CAMERA_REQUEST) || (photoSelectedFrom == PHOTOLIBRARY_REQUEST)) {
            Log.d("ActivityEditProfile", "saveSelectedBitmap->rotate");
            b = BitmapManipulatorUtil.rotateBitmapWithPath(b, photoPath);
        }
        photoBitmap = b;
        Log.d("ActivityEditProfile", "saveSelectedBitmap-> photoBitmap" + photoBitmap);
        updateProfileImageUI();
        loadingView.setVisibility(View.INVISIBLE);
        // Cleared so onDestroy does not cancel a task that has already finished.
        downloader = null;
    }

    /**
     * Unlike showFailedRequestDialog, this does not catch a bad window token.
     */
    private void showNoInternetDialog() {
        if (noInternetDialog != null) {
            if (!noInternetDialog.isShowing()) {
                noInternetDialog.show();
            }
        }
    }

    /**
     * Copies profile values into the edit fields on a fresh start only. It does nothing when there
     * is no profile or when state was restored.
     */
    private void getCurrentUserInformation() {
        Log.d("ActivityEditProfile", "getCurrentUserInformation");
        saveToTempFile("ActivityEditProfile->getCurrentUserInformation");
        if (currentProfile != null) {
            if (!isSavedInstanceCalled) {
                Log.d("ActivityEditProfile", "getCurrentUserInformation+currentProfile is not null");
                saveToTempFile("ActivityEditProfile->getCurrentUserInformation+current profile is not null");
                firstName = currentProfile.getFirstName();
                lastName = currentProfile.getLastName();

                age = currentProfile.getAge();

                // Null location parts become "", because updateUI calls length() on them.
                country = (currentProfile.getCountry() != null) ? currentProfile.getCountry() : "";
                state = (currentProfile.getState() != null) ? currentProfile.getState() : "";
                city = (currentProfile.getCity() != null) ? currentProfile.getCity() : "";
                // Social handles also treat the literal text "null" as empty, so a value stored as
                // "null" shows as a blank field.
                instagram = ((currentProfile.getInstagram() != null) && (!currentProfile.getInstagram().equals("null"))) ? currentProfile.getInstagram() : "";
                blog = ((currentProfile.getBlog() != null) && (!currentProfile.getBlog().equals("null"))) ? currentProfile.getBlog() : "";
                pinterest = ((currentProfile.getPinterest() != null) && (!currentProfile.getPinterest().equals("null"))) ? currentProfile.getPinterest() : "";
                tumblr = ((currentProfile.getTumblr() != null) && (!currentProfile.getTumblr().equals("null"))) ? currentProfile.getTumblr() : "";
                twitter = ((currentProfile.getTwitterName() != null) && (!currentProfile.getTwitterName().equals("null"))) ? currentProfile.getTwitterName() : "";
                currentPhotoURLString = currentProfile.getPhotoURLString();
                saveToTempFile(String.format("ActivityEditProfile->getCurrentUserInformation+currentPhotoURLString=%s", currentPhotoURLString));
                genderValue = currentProfile.getGender();
                biography = currentProfile.getBiography();
            }
        }
    }

    /**
     * Decides which menu items onMenuItemClick handles.
     */
    private boolean hasCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Redraws every field from the current values; called from onResume and when the profile
     * broadcast arrives.
     */
    private void updateUI() {
        // Shows the loading overlay while the account engine is still connecting; this method
        // never hides it.
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING)
            loadingView.setVisibility(View.VISIBLE);
        Log.d("ActivityEditProfile", "updateUI");
        saveToTempFile("ActivityEditProfile->updateUI+start");
        // Name
        nameTextView.setText(firstName + " " + lastName);
        nameTextView.invalidate();

        // age
        if (age > 0) {
            // Reached only for a positive age; otherwise the text view keeps whatever it held.
            ageTextView.setText(Integer.toString(age));
            ageTextView.invalidate();
        }

        // profile image
        updateProfileImageUI();

        // location
        StringBuilder locationString = new StringBuilder();
        // Joins the non-empty parts as city, state, country, each followed by ", ".
        if (city.length() > 0) {
            locationString.append(city);
            locationString.append(", ");
        }
        if (state.length() > 0) {
            locationString.append(state);
            locationString.append(", ");
        }
        if (country.length() > 0) {
            locationString.append(country);
            locationString.append(", ");
        }

        if (locationString.length() > 0) {
            // Removes the comma of the last separator. For example, "Paris, France, " becomes
            // "Paris, France " with one trailing space.
            locationString.deleteCharAt(locationString.length() - 2);
            locationTextView.setText(locationString.toString());
        } else {
            locationTextView.setText("");
        }
        locationTextView.invalidate();

        // About me
        if (biography != null) {
            // Skipped when the biography is null, so the view keeps its previous text.
            biographyTextView.setText(biography);
            biographyTextView.invalidate();
        }

        // Gender
        if (genderValue == 1) {
            // genderValue 1 highlights the F button and 2 the M button, matching what
            // onClickGender writes.
            fButton.setBackgroundResource(R.drawable.bg_rounded_left_pressed);
            mButton.setBackgroundResource(R.drawable.bg_rounded_right);

        } else if (genderValue == 2) {
            fButton.setBackgroundResource(R.drawable.bg_rounded_left);
            mButton.setBackgroundResource(R.drawable.bg_rounded_right_pressed);
        } else {
            fButton.setBackgroundResource(R.drawable.bg_rounded_left);
            mButton.setBackgroundResource(R.drawable.bg_rounded_right);
        }
        saveToTempFile("ActivityEditProfile->updateUI+end");
    }

    /**
     * A picked bitmap always wins over the remote URL; with neither present, the image view is
     * left unchanged.
     */
    private void updateProfileImageUI() {
        Log.d("ActivityEditProfile", "updateProfileImageUI");
        SmartImageView imageV = (SmartImageView) findViewById(R.id.imageButton_edit_profile);
        if (imageV != null) {
            Log.d("ActivityEditProfile", "updateProfileImageUI imageV not null");
            imageV.setAdjustViewBounds(true);

            if (photoBitmap != null) {
                imageV.setImageBitmap(photoBitmap);
            } else if (currentPhotoURLString != null) {
                imageV.setImageUrl(currentPhotoURLString);
            }
        }
    }

    /**
     * Builds the fields for the upload sent with a photo. The values stay raw here, whereas
     * getUserInfoFromUI URL-encodes them for the form-string request.
     */
    private Map<String, String> getUserInfoForImageUpload() {
        Map<String, String> userInfo = new HashMap<>();
        userInfo.put("user[first_name]", firstName);
        userInfo.put("user[last_name]", lastName);
        userInfo.put("user[twitter_username]", twitter);
        userInfo.put("user[instagram_username]", instagram);
        userInfo.put("user[pinterest_username]", pinterest);
        userInfo.put("user[tumblr_username]", tumblr);
        userInfo.put("user[blog_url]", blog);
        userInfo.put("user[gender]", Integer.toString(genderValue));
        userInfo.put("user[city]", city != null ? city : "");
        userInfo.put("user[state]", state != null ? state : "");
        userInfo.put("user[country]", country != null ? country : "");
        // The biography is taken from the text view rather than the biography field, so both save
        // paths send what is on screen.
        String about_me = biographyTextView.getText().toString();
        if (about_me == null) about_me = "";
        userInfo.put("user[biography]", about_me);

        return userInfo;
    }

    /**
     * Builds an application/x-www-form-urlencoded string. For example, a first name of "Ann Lee"
     * becomes "user[first_name]=Ann+Lee", because URLEncoder encodes a space as "+".
     */
    public String getUserInfoFromUI() {
        StringBuilder builder = new StringBuilder();
        try {
            // These fields are encoded without a null check, unlike location and biography.
            builder.append("user[first_name]=" + URLEncoder.encode(firstName, "UTF-8"));
            builder.append("&user[last_name]=" + URLEncoder.encode(lastName, "UTF-8"));
            builder.append("&user[twitter_username]=" + URLEncoder.encode(twitter, "UTF-8"));
            builder.append("&user[instagram_username]=" + URLEncoder.encode(instagram, "UTF-8"));
            builder.append("&user[pinterest_username]=" + URLEncoder.encode(pinterest, "UTF-8"));
            builder.append("&user[tumblr_username]=" + URLEncoder.encode(tumblr, "UTF-8"));
            builder.append("&user[blog_url]=" + URLEncoder.encode(blog, "UTF-8"));
            builder.append("&user[city]=" + URLEncoder.encode(city != null ? city : "", "UTF-8"));
            builder.append("&user[state]=" + URLEncoder.encode(state != null ? state : "", "UTF-8"));
            builder.append("&user[country]=" + URLEncoder.encode(country != null ? country : "", "UTF-8"));
            String aboutMe = biographyTextView.getText().toString();
            builder.append("&user[biography]=" + URLEncoder.encode(aboutMe != null ? aboutMe : "", "UTF-8"));
        } catch (Exception e) {

        }
        // Appended outside the try, so gender is sent even if encoding stops part way through the
        // other fields.
        builder.append("&user[gender]=" + Integer.toString(genderValue));

        return builder.toString();
    }

    /**
     * Sends the current edits if the device is online, and shows the no-internet dialog otherwise.
     * The response goes to requestHandler.
     */
    private void updateUserInfo() {
        Log.d("ActivityEditProfile", "updateUserInfo");
        saveToTempFile("ActivityEditProfile->updateUserInfo");
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText("");

            // Picks the request form: a multipart upload with the photo when one has been chosen,
            // and a plain form string otherwise.
            if (photoBitmap != null) {
                Map<String, Object> imageMap = new HashMap<>();
                imageMap.put("imageType", "user[photo]");
                imageMap.put("imageFilename", "photo.jpeg");
                imageMap.put("photoData", photoBitmap);
                updateUserInfoRequest = UserAccountEngine.updateUserWithInfo(getUserInfoForImageUpload(), imageMap, requestHandler);
            } else {
                updateUserInfoRequest = UserAccountEngine.updateUserWithInfo(getUserInfoFromUI(), requestHandler);
            }
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * Click handler for the back button; it goes through onBackPressed, so the custom transition
     * is applied.
     */
    public void backClick(View v) {
        saveToTempFile("ActivityEditProfile->backClick");
        onBackPressed();
    }

    /**
     * Click handler for the save button.
     */
    public void update(View v) {
        updateUserInfo();
    }

    /**
     * Results come back under result code 1000, which onActivityResult matches; the request code
     * 1001 itself is never checked.
     */
    public void editName(View v) {
        Intent intent = new Intent(this, ActivityEditName.class);
        intent.putExtra("first_name", firstName);
        intent.putExtra("last_name", lastName);
        startActivityForResult(intent, 1001);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /**
     * Opens the photo menu anchored to the tapped view; the choice is handled by onMenuItemClick.
     */
    public void changeProfilePic(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);

        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.menu_photo_settings);

        popupMenu.show();
    }

    /**
     * The location screen is started with the current parts; onActivityResult reads its answer
     * from result code 2001.
     */
    public void loadLocation(View v) {
        Intent intent = new Intent(this, ActivityManualLocation.class);
        intent.putExtra("country", country);
        intent.putExtra("state", state);
        intent.putExtra("city", city);
        startActivityForResult(intent, 2001);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /**
     * Age changes come back as result code 5000, which reloads currentProfile from the engine.
     */
    public void loadAgeOptions(View v) {
        Intent intent = new Intent(this, ActivityAgeOptions.class);
        startActivityForResult(intent, 5001);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /**
     * The current handles are passed in, and the edited ones return under result code 3000.
     */
    public void loadSocialNetworks(View v) {
        Intent intent = new Intent(this, ActivitySocialNetworks.class);
        intent.putExtra("pinterest", pinterest);
        intent.putExtra("blog", blog);
        intent.putExtra("tumblr", tumblr);
        intent.putExtra("twitter", twitter);
        intent.putExtra("instagram", instagram);
        startActivityForResult(intent, 3001);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /**
     * Maps the button tag to a stored value: tag 0 gives genderValue 1 with F highlighted, and any
     * other tag gives 2 with M highlighted. The choice is stored only locally until a save.
     */
    private void onClickGender(View v) {
        Log.d("ActivityEditProfile", "onClickGender");
        Button gender = (Button) v;
        int tagIndex = Integer.valueOf(gender.getTag().toString());
        Button fButton = (Button) findViewById(R.id.radioButton_edit_profile_F);
        Button mButton = (Button) findViewById(R.id.radioButton_edit_profile_M);

        if (tagIndex == 0) {
            fButton.setBackgroundResource(R.drawable.bg_rounded_left_pressed);
            mButton.setBackgroundResource(R.drawable.bg_rounded_right);
            genderValue = 1;
        } else {
            fButton.setBackgroundResource(R.drawable.bg_rounded_left);
            mButton.setBackgroundResource(R.drawable.bg_rounded_right_pressed);
            genderValue = 2;
        }
    }

    /**
     * Picks the gallery intent by platform level. Below API 19 it opens a generic image chooser;
     * from API 19 on it checks storage permission first.
     */
    private void pickPhotoFromGallery() {
        if (Build.VERSION.SDK_INT < 19) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, PHOTOLIBRARY_REQUEST);
        } else {
            Log.d("ActivityEditProfile", "pick photo after Kitkat");
            // If permission is not yet granted, nothing opens here; the gallery opens from
            // onRequestPermissionsResult once request 13 reports a grant.
            if (CommonUtils.isReadExternalPermissionGranted(this, PERMISSION_READ_EXTERNAL)) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, PHOTOLIBRARY_REQUEST);
            }
        }
    }

    public void saveLog(View view){
    }

    // Only removes any existing temp log file; nothing is written
    public void saveToTempFile(String data){
        // The file lives in the app's private files directory, the same place onActivityResult
        // looks for selectedNewImage.jpg.
        String filename = "temp_file_log.txt";
        try{
            File file = new File(this.getFilesDir(), filename);
            if(file.exists()){
                file.delete();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void readTempFile(){
    }

    public void clearLog(View view){
    }
}
