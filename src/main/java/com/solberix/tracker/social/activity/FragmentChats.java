package com.solberix.tracker.social.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.TextManipulationUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The chats tab of ActivitySocial: the conversations the user takes part in or follows, from the
 * chat feed (fetchChatsFeedWithMaxDate), paged and shown like the following feed of FragmentFeed.
 */
public class FragmentChats extends Fragment
{
	final private static String FRAGMENT_TAG = "FragmentChats";
	final private boolean enableLogger = true;
	private ActivitySocial parentActivity;
	private View chatsView;
	private View chats;
	private View loadingView;
	private ListView chatsListView;
	private ChatsAdapter adapter;
	private ArrayList<SocialFeed> myChats;
	private SocialWebServiceManagerCallback fetchChatsCallback;
	/**
	 * Paging cursor: null asks for the first page, otherwise it holds the lastDate of the previous
	 * response.
	 */
	private String lastDate;
	/**
	 * isFinalContents true hides the footer row that loads the next page. isStartFetching true
	 * means the next response replaces the list and shows the loading overlay.
	 */
	private boolean isFinalContents,isStartFetching;
	/**
	 * Set in the callback and applied on the main looper together with the new rows, so getCount
	 * never counts the footer ahead of them.
	 */
	private boolean pendingFinalContents;
	/**
	 * True between onStop and onStart; responses arriving then are dropped.
	 */
	private boolean hasExited;

	/**
	 * Set when a conversation or profile is opened from this tab. The next resume then keeps the
	 * list and paging state and skips one fetch.
	 */
	private boolean isFromConversationPublicProfilePage;
	private final ClickHandler clickHandler;

	/**
	 * Requests in flight, one per request type. A "fetchChatsFeedWithMaxDate" key means a page is
	 * loading; onPause cancels and clears them all.
	 */
	private Map<String,PerformNetworkRequest> requestsPerformed;

	public FragmentChats()
	{
		super();
		clickHandler = new ClickHandler(this);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(FRAGMENT_TAG, "onCreateView()");
		// The chats list is the same feed list as the following tab, so the same container is used.
		View v = inflater.inflate(R.layout.activity_social_container, container, false);
		chatsView = v;

		chats = chatsView.findViewById(R.id.include_following);
		chatsListView = (ListView)chats.findViewById(R.id.listview_following_page);
		// onCreate runs before onCreateView and, with a retained instance, only once, so the
		// adapter already exists and survives rotation.
		chatsListView.setAdapter(adapter);
		loadingView = chats.findViewById(R.id.layout_loading);
		// The loading overlay consumes all touches so the list below cannot be used while it is
		// visible.
		loadingView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		loadingView.setVisibility(View.INVISIBLE);

		return v;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(FRAGMENT_TAG, "onCreate()");
		// Kept across configuration changes, so the list, adapter and paging cursor survive
		// rotation.
		setRetainInstance(true);
		// These starting values apply once per fragment life, not once per rotation.
		requestsPerformed = new HashMap<String,PerformNetworkRequest>();
		myChats = new ArrayList<SocialFeed>();
		adapter = new ChatsAdapter(this);
		// No footer row until a response says more pages exist.
		isFinalContents = true;
		isStartFetching = true;
		lastDate = null;
		isFromConversationPublicProfilePage = false;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(FRAGMENT_TAG, "onAttach()");
		super.onAttach(activity);
		// The host must be ActivitySocial; any other activity throws ClassCastException here.
		parentActivity = (ActivitySocial)activity;
	}

	@Override
	public void onDetach() {
		Log.d(FRAGMENT_TAG, "onDetach()");
		super.onDetach();
		// Cleared so the retained fragment keeps no destroyed activity; refreshChatsTab checks it.
		parentActivity = null;
	}

	@Override
	public void onResume() {
		Log.d(FRAGMENT_TAG, "onResume");
		super.onResume();
		// Account state changes refresh the tab only while the fragment is in front.
		LocalBroadcastManager.getInstance(parentActivity).registerReceiver(mMessageReceiver,new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
		// Each resume reloads from the first page, except on return from a conversation or profile.
		if(!isFromConversationPublicProfilePage)
		{
			isFinalContents = true;
			isStartFetching = true;
			lastDate = null;
		}
		// Runs after the reset, so fetchMyChats sends lastDate null and the response replaces the
		// list.
		refreshChatsTab();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		hasExited = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		hasExited =true;
	}

	@Override
	public void onPause() {
		super.onPause();
		DisplayLogger.instance().debugLog(enableLogger,FRAGMENT_TAG,"onPause");
		LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(mMessageReceiver);
		// Responses must not land after the fragment leaves the foreground.
		fetchChatsCallback = null;
		if (requestsPerformed.size()>0)
		{
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(requestsPerformed.values());
			// The map is emptied, so after resume the footer row is free to start a new page
			// request.
			SocialWebServiceManager.cancelNetworkRequest(requests);
			requestsPerformed.clear();
		}
	}

	public void refreshChatsTab()
	{
		Log.d(FRAGMENT_TAG, "refreshChatsTab:parentActivity->"+parentActivity);
		// Also called from the broadcast receiver; nothing to do once detached.
		if(isDetached() || parentActivity==null)
			return;
		View includeLoading =chats.findViewById(R.id.include_loading);
		TextView loadingTextView = (TextView)includeLoading.findViewById(R.id.textView_loading);
		// A CONNECTING state left the login text in place: reset it before the new status is
		// applied.
		if(loadingTextView.getText().toString().equalsIgnoreCase(getString(R.string.logging_in_progress)))
		{
			loadingTextView.setText(getString(R.string.loading_text));
			loadingView.setVisibility(View.INVISIBLE);
		}
		View waiting= chatsView.findViewById(R.id.include_waitingforactivation);
		View loggedOut = chatsView.findViewById(R.id.include_authentication);
		View noInternet = chatsView.findViewById(R.id.include_no_internet);
		View maleMessage = chatsView.findViewById(R.id.include_male_message);
		final View onboarding = chatsView.findViewById(R.id.include_onboarding);

		// A null status is handled like logged out (the else branch).
		if(UserAccountEngine.getStatus()!=null)
		{
			switch(UserAccountEngine.getStatus())
			{
			case PTSGENGINE_USER_STATUS_INVALID:
			case PTSGENGINE_USER_STATUS_LOGGED_OUT:
			case PTSGENGINE_USER_STATUS_UNKNOWN:
			case PTSGENGINE_USER_STATUS_ERROR:
				chats.setVisibility(View.INVISIBLE);
				loggedOut.setVisibility(View.VISIBLE);
				waiting.setVisibility(View.INVISIBLE);
				noInternet.setVisibility(View.INVISIBLE);
				break;
			case PTSGENGINE_USER_STATUS_ACTIVE:
				loggedOut.setVisibility(View.INVISIBLE);
				waiting.setVisibility(View.INVISIBLE);
				noInternet.setVisibility(View.INVISIBLE);
				UserProfile userProfile = UserAccountEngine.userInfo;
				// A profile gender of 2 shows the separate message panel in place of the chats.
				if(userProfile!=null&&userProfile.getGender()==2)
				{
					maleMessage.setVisibility(View.VISIBLE);
					chats.setVisibility(View.INVISIBLE);
					onboarding.setVisibility(View.INVISIBLE);
				}
				else
				{
					maleMessage.setVisibility(View.INVISIBLE);
					chats.setVisibility(View.VISIBLE);
					// Returning from a conversation or profile keeps the list where it was once.
					if(!isFromConversationPublicProfilePage)
						fetchMyChats();
					// Cleared right after the check, so only the first refresh after returning
					// skips the fetch. A later broadcast fetches again with the paging state as it
					// stands.
					isFromConversationPublicProfilePage = false;
					// The panel comes back on every refresh until its close button sets the flag.
					if(!ApplicationPeriodTrackerLite.hasShownChatOnboard())
					{
						onboarding.setVisibility(View.VISIBLE);
						TextView message = (TextView)onboarding.findViewById(R.id.textview_onboard_text);
						message.setText(getString(R.string.fragment_chats_onboard_text));
						Button closeButton = (Button)onboarding.findViewById(R.id.button_onboarding_close);
						closeButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v) {
								onboarding.setVisibility(View.INVISIBLE);
								onboarding.invalidate();
								ApplicationPeriodTrackerLite.setHasShownChatOnboard();
							}
						});
					}
					else
					{
						onboarding.setVisibility(View.INVISIBLE);
					}
				}
				break;
			case PTSGENGINE_USER_STATUS_INACTIVE:
				chats.setVisibility(View.INVISIBLE);
				loggedOut.setVisibility(View.INVISIBLE);
				waiting.setVisibility(View.VISIBLE);
				noInternet.setVisibility(View.INVISIBLE);
				break;
			// Shows the list under the overlay with the login text. The next refresh puts the
			// usual loading text back (see the top of this method).
			case PTSGENGINE_USER_STATUS_CONNECTING:
			{
				chats.setVisibility(View.VISIBLE);
				loggedOut.setVisibility(View.INVISIBLE);
				waiting.setVisibility(View.INVISIBLE);
				noInternet.setVisibility(View.INVISIBLE);
				loadingTextView.setText(getString(R.string.logging_in_progress));
				loadingView.setVisibility(View.VISIBLE);
				break;
			}
			case PTSGENGINE_USER_STATUS_NOINTERNET:
				chats.setVisibility(View.INVISIBLE);
				loggedOut.setVisibility(View.INVISIBLE);
				waiting.setVisibility(View.INVISIBLE);
				noInternet.setVisibility(View.VISIBLE);
				break;
			// Any other status leaves the panels as they were.
			default:
				break;
			}
		}
		else
		{
			chats.setVisibility(View.INVISIBLE);
			loggedOut.setVisibility(View.VISIBLE);
			waiting.setVisibility(View.INVISIBLE);
			noInternet.setVisibility(View.INVISIBLE);
		}
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			DisplayLogger.instance().debugLog(enableLogger, "mMessageReceiver", "onReceive");
			refreshChatsTab();
		}
	};

	private void fetchMyChats()
	{
		DisplayLogger.instance().debugLog(enableLogger, FRAGMENT_TAG, "fetchMyChats");
		// The overlay appears only for a fresh load; paging shows the footer row instead.
		if (isStartFetching) {
			loadingView.setVisibility(View.VISIBLE);
		}
		try
		{
			// onPause drops the callback, so after each resume a new one is built here.
			if (fetchChatsCallback == null)
			{
				fetchChatsCallback = new SocialWebServiceManagerCallback()
				{
					@SuppressWarnings("unchecked")
					@Override
					public void requestComplete(Object obj, String reqType)
					{
						// Removed first, whatever the outcome, so the footer row may ask for the
						// next page again.
						requestsPerformed.remove(reqType);
						if (!reqType.equalsIgnoreCase("fetchChatsFeedWithMaxDate"))
							return;
						if (hasExited)
							return;
						if (obj != null)
						{
							Map<Object,Object> data = (Map<Object,Object>)obj;
							// The response map must hold shouldLoadMore, lastDate and chatsArray;
							// a missing Boolean or lastDate throws here.
							boolean shouldLoadMore = (Boolean)data.get("shouldLoadMore");
							// Without more pages the footer row that asks for the next one goes,
							// together with the list change on the main looper.
							pendingFinalContents = shouldLoadMore==true?false:true;
							// The paging cursor sent with the next page request.
							lastDate = data.get("lastDate").toString();
							refreshChatContents((ArrayList<SocialFeed>)data.get("chatsArray"));
						}
					}

					@Override
					public void requestFailed(Object obj, String reqType)
					{
						requestsPerformed.remove(reqType);
						if (!reqType.equalsIgnoreCase("fetchChatsFeedWithMaxDate"))
							return;
						if (hasExited)
							return;
						loadingView.setVisibility(View.INVISIBLE);
						// Hides the footer row, so paging stops until the next fresh load.
						isFinalContents = true;
						adapter.notifyDataSetChanged();
						AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
						String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				};
			}
			PerformNetworkRequest request = SocialWebServiceManager.fetchChatsFeedWithMaxDate(lastDate, fetchChatsCallback);
			// The key matches the reqType the callbacks remove and the footer row checks.
			requestsPerformed.put("fetchChatsFeedWithMaxDate", request);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			// No request is recorded, so the footer row can try again.
			loadingView.setVisibility(View.INVISIBLE);
		}
	}

	private void refreshChatContents(final ArrayList<SocialFeed> chatsTemp)
	{
		// Whatever thread the callback runs on, the list and the adapter change only on the main
		// looper.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			public void run()
			{
				// A fresh fetch replaces the list; a paging fetch appends to it.
				if (isStartFetching && myChats.size() > 0) {
					myChats.clear();
				}
				myChats.addAll(chatsTemp);
				isFinalContents = pendingFinalContents;
				adapter.notifyDataSetChanged();
				loadingView.setVisibility(View.INVISIBLE);
			}
		});
	}

	private static class ChatsAdapter extends BaseAdapter
	{
		/**
		 * Weak, so the adapter held by the list view does not keep the fragment alive.
		 */
		private final WeakReference<FragmentChats> parentWeakReference;

		public ChatsAdapter(FragmentChats chats)
		{
			parentWeakReference = new WeakReference<FragmentChats>(chats);
		}

		@Override
		public int getCount()
		{
			FragmentChats fragmentChats = parentWeakReference.get();
			int size = fragmentChats.myChats.size();
			// 20 chats with more pages to come give 21 rows; the last one is the footer.
			return size+(fragmentChats.isFinalContents ? 0 : 1);
		}

		@Override
		public Object getItem(int position)
		{
			FragmentChats fragmentChats = parentWeakReference.get();
			// The footer position yields null.
			return position>=fragmentChats.myChats.size() ? null : fragmentChats.myChats.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0L;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final FragmentChats fragmentChats = parentWeakReference.get();
			View currentRowView = convertView;
			// Footer row shown while more chats remain: fetch the next page
			if (fragmentChats.myChats.size()>0 && position == fragmentChats.myChats.size())
			{
				LayoutInflater inflater = LayoutInflater.from(fragmentChats.parentActivity);
				// The footer is inflated fresh each time; its null tag keeps it from being reused
				// for a chat.
				currentRowView = inflater.inflate(R.layout.list_item_loading, null);
				currentRowView.setTag(null);
				// The next page is appended without the loading overlay.
				// Only one page request at a time; later layouts of this row wait for it.
				if (!fragmentChats.requestsPerformed.containsKey("fetchChatsFeedWithMaxDate"))
				{
					fragmentChats.isStartFetching = false;
					fragmentChats.fetchMyChats();
				}
			}
			else
			{
				final SocialFeed feed = (SocialFeed)getItem(position);
				if (feed != null)
				{
					// The footer row has a null tag, so it is never reused for a chat.
					if(currentRowView==null||currentRowView.getTag()==null||currentRowView.findViewById(R.id.layout_parent)==null)
					{
						LayoutInflater inflater = LayoutInflater.from(fragmentChats.parentActivity);
						currentRowView = inflater.inflate(R.layout.list_item_feed, null);
					}
					final View selectedView = currentRowView;
					LinearLayout l = (LinearLayout)currentRowView.findViewById(R.id.layout_parent);
					// Three chats with no footer get top, middle and bottom. With a footer they
					// get top, middle and middle, since the footer follows. A single chat gets the
					// round background.
					if(fragmentChats.myChats.size()>1)
					{
						if(position == 0)
						{
							l.setBackgroundResource(R.drawable.bg_feed_top);
						}
						else if(position == fragmentChats.myChats.size()-1&&fragmentChats.isFinalContents)
						{
							l.setBackgroundResource(R.drawable.bg_feed_bottom);
						}
						else
						{
							l.setBackgroundResource(R.drawable.bg_feed_middle);
						}
					}
					else
					{
						l.setBackgroundResource(R.drawable.bg_round_social);
					}
					l.invalidate();
					SmartImageView imageV = (SmartImageView)currentRowView.findViewById(R.id.imageButton_profile);
					imageV.setImageUrl(feed.getUserInfo().getPhotoURLString());
					// loadPublicProfile reads the profile back from this tag.
					imageV.setTag(feed.getUserInfo());
					imageV.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							fragmentChats.loadPublicProfile(v);
						}
					});
					TextView usernameTV = (TextView)currentRowView.findViewById(R.id.textView_username);
					usernameTV.setText(feed.getUserInfo().getDisplayName());
					TextView messageTextView = (TextView)currentRowView.findViewById(R.id.textView_feed_message);
					if (feed.getLinks() != null && feed.getLinks().size() > 0)
					{
						SpannableString formattedMessage = TextManipulationUtil.formatLinksToReadableAndClickable(feed.getFeedStringWithFeedType(),
								feed.getLinks(),fragmentChats.clickHandler);
						messageTextView.setText(formattedMessage);
						messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
					}
					else
					{
						messageTextView.setText(feed.getFeedStringWithFeedType());
					}
					messageTextView.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1)
						{
							// The message text handles its own links; a release anywhere else
							// clicks the row.
							if (arg1.getAction()== MotionEvent.ACTION_DOWN)
							{
								selectedView.setPressed(true);
							}
							else if (arg1.getAction()==MotionEvent.ACTION_UP)
							{
								boolean isClickingURL = false;
								TextView messageTV = (TextView)arg0;
								URLSpan[] links = messageTV.getUrls();
								Layout layout = messageTV.getLayout();
								if(links!=null&&links.length>0)
								{
									SpannableString messageString = (SpannableString)messageTV.getText();
									isClickingURL = TextManipulationUtil.isTouchingWebURLinTextView(messageString, layout, links, arg1);
								}
								boolean isClickingLink = TextManipulationUtil.isTouchingLinkinTextView(layout, arg1, feed.getFeedStringWithFeedType());
								if(isClickingURL||isClickingLink)
								{
									// Unconsumed, so the text view's LinkMovementMethod opens the
									// touched link.
									return false;
								}
								selectedView.performClick();
								selectedView.setPressed(true);
								return true;
							}
							return false;
						}
					});
					SmartImageView mediaImageView = (SmartImageView)currentRowView.findViewById(R.id.imageview_preview_for_feed);
					// Recycled rows may still hold an earlier image.
					mediaImageView.setImageUrl(null);
					View mediaImageBg = currentRowView.findViewById(R.id.imageview_preview_for_feed_background);
					// Hidden by default and shown only for a feed with media, because rows are
					// recycled.
					mediaImageView.setVisibility(View.GONE);
					mediaImageBg.setVisibility(View.GONE);
					if(feed.hasMediaItem())
					{
						mediaImageView.setImageUrl(feed.getSmallImageURLString());
						mediaImageView.setVisibility(View.VISIBLE);
						mediaImageBg.setVisibility(View.VISIBLE);
					}
					TextView groupNameTV = (TextView)currentRowView.findViewById(R.id.textView_group_name);
					groupNameTV.setText(feed.getGroupName());
					TextView timeStampTextView = (TextView)currentRowView.findViewById(R.id.textView_created_time);
					timeStampTextView.setText(SocialUtility.shortened_displayTimeFromTime(feed.getCreatedDate()));
					// The tag holds the row position, which loadChat reads back.
					currentRowView.setTag(Integer.valueOf(position));
					currentRowView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							fragmentChats.loadChat(v);
						}
					});
				}
			}
			return currentRowView;
		}
	}

	/**
	 * Opens the entry of a chat row on the screen its type belongs to, as the following feed does.
	 */
	private void loadChat(View v)
	{
		// The tag is the Integer set in getView. It indexes myChats directly, so the list must not
		// have changed since the row was laid out.
		int position = Integer.valueOf(v.getTag().toString());
		SocialFeed feed = myChats.get(position);
		SocialFeed.PTFEED_CONTENT_TYPE contentType = feed.getContentType();
		Intent i = new Intent();
		Bundle b = new Bundle();
		// Tips and surveys leave isFromConversationPublicProfilePage false, so returning from them
		// reloads the first page.
		if(contentType == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_TIP_TYPE)
		{
			b.putParcelable("selected_tip_feed", feed);
			b.putString("back_button_title", feed.getGroupName());
			i.setClass(parentActivity,ActivityTip.class);
		}
		else if(contentType == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_QUESTION_TYPE
				|| contentType == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_TYPE)
		{
			b.putParcelable("selected_survey_feed", feed);
			b.putString("back_button_title", feed.getGroupName());
			if(contentType == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_TYPE)
				b.putBoolean("survey_style", true);
			i.setClass(parentActivity,ActivitySurvey.class);
		}
		else
		{
			// Questions, answers and comments open their conversation; the next refresh on
			// return keeps the list as it is.
			isFromConversationPublicProfilePage = true;
			b.putParcelable("selected_feed", feed);
			if(contentType == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE
					|| contentType == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE)
			{
				b.putString("selected_answer_ID", feed.getTargetId());
			}
			else if(contentType == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE)
			{
				b.putString("selected_comment_ID", feed.getTargetId());
			}
			i.setClass(parentActivity,ActivityConversation.class);
		}
		i.putExtras(b);
		startActivity(i);
		parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}

	private void loadPublicProfile(View v)
	{
		// Returning from the profile keeps the list where it was.
		isFromConversationPublicProfilePage = true;
		// The UserProfile set as the image's tag in getView.
		UserProfile user = (UserProfile)v.getTag();
		Intent i = new Intent();
		i.putExtra("selected_user", user.getUniqueID());
		i.setClass(parentActivity, ActivityPublicProfile.class);
		startActivity(i);
		parentActivity.overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}

	/**
	 * The links in a chat's text open the same screens as in the following feed: web links outside
	 * the app, the named link schemes on their in-app screen.
	 */
	private void loadLinkWithURL(Uri url)
	{
		String scheme = url.getScheme();
		// For "Tip_Link:123" the scheme is "Tip_Link" and urlID is "123".
		String urlID = url.getSchemeSpecificPart();
		if(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, url);
			startActivity(intent);
		}
		else if(scheme.equalsIgnoreCase("Survey_Link") || scheme.equalsIgnoreCase("SQuestion_Link"))
		{
			Intent i = new Intent();
			i.putExtra("selected_survey_id", urlID);
			if(scheme.equalsIgnoreCase("SQuestion_Link"))
				i.putExtra("survey_style", true);
			i.setClass(parentActivity, ActivitySurvey.class);
			startActivity(i);
			parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
		else if(scheme.equalsIgnoreCase("Tip_Link"))
		{
			Intent i = new Intent();
			i.putExtra("selected_tip_id", urlID);
			i.setClass(parentActivity, ActivityTip.class);
			startActivity(i);
			parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
		else
		{
			// Every other scheme opens a conversation; a scheme not named below opens it without
			// an id extra.
			Intent i = new Intent(parentActivity, ActivityConversation.class);
			if(scheme.equalsIgnoreCase("Question_Link"))
			{
				i.putExtra("selected_post_ID",urlID);
			}
			else if(scheme.equalsIgnoreCase("Answer_Link") || scheme.equalsIgnoreCase("SQAnswer_Link"))
			{
				i.putExtra("selected_answer_ID",urlID);
			}
			else if(scheme.equalsIgnoreCase("Comment_Link"))
			{
				i.putExtra("selected_comment_ID",urlID);
			}
			else if(scheme.equalsIgnoreCase("Conversation_Link"))
			{
				i.putExtra("selected_conversation_ID",urlID);
			}
			startActivity(i);
			parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
	}

	/**
	 * Receives link taps from the formatted chat text; msg.obj holds the Uri to open. A weak
	 * reference keeps the handler from holding the fragment alive.
	 */
	private static class ClickHandler extends Handler
	{
		private final WeakReference<FragmentChats> weakReferenceChats;

		public ClickHandler(FragmentChats fragment)
		{
			weakReferenceChats = new WeakReference<FragmentChats>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (msg != null)
			{
				FragmentChats fragment = weakReferenceChats.get();
				// msg.obj must hold a Uri.
				Uri keyURL = (Uri) msg.obj;
				fragment.loadLinkWithURL(keyURL);
			}
		}
	};
}
