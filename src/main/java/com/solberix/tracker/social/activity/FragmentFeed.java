/*
 * Shows a paged social activity feed inside ActivitySocial and sends taps on its rows and links to
 * other screens. On resume it registers for user-state broadcasts and calls refreshFollowingTab.
 * That method picks the visible panel from UserAccountEngine.getStatus() and, for an active
 * account, starts fetchMyFeeds. Each page arrives in a callback, which saves its cursor in
 * lastDate and its end-of-feed flag in pendingFinalContents, then merges the rows into myFeeds on
 * the main looper so FeedAdapter can redraw. When the adapter draws its footer row it asks for the
 * next page, unless requestsPerformed already holds a pending fetch; onPause cancels every pending
 * request.
 */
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

public class FragmentFeed extends Fragment
{
	final private static String FRAGMENT_TAG = "FragmentFeed";
	/**
	 * Passed to each DisplayLogger.debugLog call in this class; the plain Log.d calls do not check
	 * it.
	 */
	final private boolean enableLogger = true;
	private ActivitySocial parentActivity;
	private View feedView;
	private View following;
	private View loadingView;
	private ListView feedListView;
	private FeedAdapter adapter;
	/**
	 * Rows in display order, read by FeedAdapter through its weak reference. Footer-driven pages
	 * are appended; a first-page result replaces the whole list.
	 */
	private ArrayList<SocialFeed> myFeeds;
	/**
	 * Built lazily by fetchMyFeeds and reused for every later page. onPause sets it to null, so
	 * the next fetch after resume builds a new callback.
	 */
	private SocialWebServiceManagerCallback fetchFeedsCallback;
	/**
	 * Paging cursor copied from the last response's "lastDate" entry and passed to the next
	 * fetchFollowingFeedWithDate call; it is reset to null to start again from the top.
	 */
	private String lastDate;
	/**
	 * isFinalContents false makes getCount add one footer row. isStartFetching true marks a
	 * first-page load: it shows the loading overlay and makes the arriving rows replace myFeeds.
	 * The footer path sets it to false.
	 */
	private boolean isFinalContents,isStartFetching;
	/**
	 * Written in the request callback and copied into isFinalContents inside the main-looper
	 * runnable, so the footer count changes in the same step as the list.
	 */
	private boolean pendingFinalContents;
	/**
	 * True between onStop and onStart; request callbacks drop any result that arrives then.
	 */
	private boolean hasExited;

	/**
	 * Set before opening a conversation or public profile screen. On return, onResume keeps the
	 * paging state and refreshFollowingTab skips one fetch, then clears the flag. Tip, survey and
	 * link screens do not set it, so returning from them reloads the feed.
	 */
	private boolean isFromConversationPublicProfilePage;
	/**
	 * Passed to the link formatter for rows with links; its messages carry a Uri that ends up in
	 * loadLinkWithURL.
	 */
	private final ClickHandler clickHandler;

	/**
	 * Pending requests keyed by request type; only "fetchFollowingFeedWithDate" is stored.
	 * Callbacks remove the key, and the footer row checks it to avoid a second concurrent page
	 * fetch.
	 */
	private Map<String,PerformNetworkRequest> requestsPerformed;

	public FragmentFeed()
	{
		super();
		// A Handler built with no looper argument binds to the looper of the thread that
		// constructs the fragment.
		clickHandler = new ClickHandler(this);		
	}

	/**
	 * onCreate runs before this, so the adapter passed to setAdapter already exists. Because the
	 * instance is retained, a recreated view gets the same adapter and list again.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		Log.d(FRAGMENT_TAG, "onCreateView()");
		View v = inflater.inflate(R.layout.activity_social_container, container, false);	
		feedView = v;
		
		following = feedView.findViewById(R.id.include_following);
		feedListView = (ListView)following.findViewById(R.id.listview_following_page);
		feedListView.setAdapter(adapter);
		loadingView = following.findViewById(R.id.layout_loading);
		// The overlay consumes every touch, so the list underneath cannot be scrolled or tapped
		// while it is visible.
		loadingView.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Starts hidden; fetchMyFeeds shows it for a first-page load and iterateMyFeeds hides it
		// again.
		loadingView.setVisibility(View.INVISIBLE);

		return v;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(FRAGMENT_TAG, "onCreate()");
		// With a retained instance, onCreate does not run again on configuration change, so
		// myFeeds, requestsPerformed and the paging fields survive while only the views are
		// rebuilt.
		setRetainInstance(true);
		requestsPerformed = new HashMap<String,PerformNetworkRequest>();
		myFeeds = new ArrayList<SocialFeed>();
		adapter = new FeedAdapter(this);
		// No footer row until a response says more pages exist.
		isFinalContents = true;
		isStartFetching = true;
		lastDate = null;
		isFromConversationPublicProfilePage = false;
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onAttach(Activity activity) {
		Log.d(FRAGMENT_TAG, "onAttach()");
		super.onAttach(activity);
		// The host must be an ActivitySocial or this cast throws ClassCastException.
		parentActivity = (ActivitySocial)activity;
	}

	@Override
	public void onDetach() {
		Log.d(FRAGMENT_TAG, "onDetach()");
		super.onDetach();
		// After detach, refreshFollowingTab sees the null and returns early.
		parentActivity = null;
	}

	@Override
	public void onResume() {
		Log.d(FRAGMENT_TAG, "onResume");
		super.onResume();
		// The receiver is registered here and unregistered in onPause, so state broadcasts refresh
		// the panels only while the fragment is resumed.
		LocalBroadcastManager.getInstance(parentActivity).registerReceiver(mMessageReceiver,new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
		// Each resume resets paging state, so the feed reloads from the first page instead of
		// continuing from an older cursor, except on return from a conversation or profile.
		if(!isFromConversationPublicProfilePage)
		{
			isFinalContents = true;
			isStartFetching = true;
			lastDate = null;
		}
		refreshFollowingTab();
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
		// Dropping the callback and cancelling every request means no stale page is merged after
		// pause. Clearing the map also lets the footer start a fresh fetch later.
		LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(mMessageReceiver);
		fetchFeedsCallback = null;
		if (requestsPerformed.size()>0) 
		{
			// The pending requests are copied into an ArrayList because cancelNetworkRequest takes
			// a list, not the map's values view.
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
			requestsPerformed.clear();
		}
	}	

	/**
	 * Chooses which included panel (feed, authentication, waiting, no internet, male message,
	 * onboarding) is visible from the account status. It is called from onResume and on each
	 * user-state broadcast, and only the active-status branch fetches feeds.
	 */
	public void refreshFollowingTab()
	{
		Log.d(FRAGMENT_TAG, "refreshFollowingTab:parentActivity->"+parentActivity);
		if(isDetached() || parentActivity==null)
			return;
		DisplayLogger.instance().debugLog(enableLogger, FRAGMENT_TAG, "refreshFollowingTab");
		View includeLoading =following.findViewById(R.id.include_loading);
		TextView loadingTextView = (TextView)includeLoading.findViewById(R.id.textView_loading);
		DisplayLogger.instance().debugLog(enableLogger, FRAGMENT_TAG, "loadingTextView.getText().toString()->"+loadingTextView.getText().toString());
		// Clears the "logging in" overlay left by the connecting state. Example: status CONNECTING
		// shows the overlay with that text; when the broadcast for ACTIVE arrives, this resets the
		// text and hides the overlay, and fetchMyFeeds may show it again with the normal loading
		// text.
		if(loadingTextView.getText().toString().equalsIgnoreCase(getString(R.string.logging_in_progress)))
		{
			loadingTextView.setText(getString(R.string.loading_text));
			loadingView.setVisibility(View.INVISIBLE);
		}
		View waiting= feedView.findViewById(R.id.include_waitingforactivation);
		View loggedOut = feedView.findViewById(R.id.include_authentication);
		View noInternet = feedView.findViewById(R.id.include_no_internet);
		View maleMessage = feedView.findViewById(R.id.include_male_message);
		final View onboarding = feedView.findViewById(R.id.include_onboarding);


		// A null status gets the same panels as logged out, in the else branch below.
		if(UserAccountEngine.getStatus()!=null)
		{
			switch(UserAccountEngine.getStatus())
			{
			// These four states hide the feed and show the authentication panel.
			case PTSGENGINE_USER_STATUS_INVALID:
			case PTSGENGINE_USER_STATUS_LOGGED_OUT:
			case PTSGENGINE_USER_STATUS_UNKNOWN:
			case PTSGENGINE_USER_STATUS_ERROR:
				following.setVisibility(View.INVISIBLE);
				loggedOut.setVisibility(View.VISIBLE);
				waiting.setVisibility(View.INVISIBLE);
				noInternet.setVisibility(View.INVISIBLE);
				break;
			case PTSGENGINE_USER_STATUS_ACTIVE:
				loggedOut.setVisibility(View.INVISIBLE);
				waiting.setVisibility(View.INVISIBLE);
				noInternet.setVisibility(View.INVISIBLE);
				UserProfile userProfile = UserAccountEngine.userInfo;
				// A profile whose gender value is 2 sees the include_male_message panel instead of
				// the feed, and no fetch starts. A null profile falls through to the feed.
				if(userProfile!=null&&userProfile.getGender()==2)
				{
					maleMessage.setVisibility(View.VISIBLE);
					following.setVisibility(View.INVISIBLE);
					onboarding.setVisibility(View.INVISIBLE);
				}
				else
				{					
					maleMessage.setVisibility(View.INVISIBLE);
					following.setVisibility(View.VISIBLE);
					// Skips the fetch once after returning from a conversation or profile; the
					// flag is cleared right after, so the next refresh fetches again.
					if(!isFromConversationPublicProfilePage)
						fetchMyFeeds();
					isFromConversationPublicProfilePage = false;
					// The onboarding card stays up until its close button records
					// setHasShownFeedOnboard, after which later refreshes keep it hidden.
					if(!ApplicationPeriodTrackerLite.hasShownFeedOnboard())
					{
						onboarding.setVisibility(View.VISIBLE);
						TextView message = (TextView)onboarding.findViewById(R.id.textview_onboard_text);
						message.setText(getString(R.string.onboard_feed_text));
						Button closeButton = (Button)onboarding.findViewById(R.id.button_onboarding_close);
						closeButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v) {
								onboarding.setVisibility(View.INVISIBLE);
								onboarding.invalidate();
								ApplicationPeriodTrackerLite.setHasShownFeedOnboard();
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
				following.setVisibility(View.INVISIBLE);
				loggedOut.setVisibility(View.INVISIBLE);
				waiting.setVisibility(View.VISIBLE);	
				noInternet.setVisibility(View.INVISIBLE);
				break;
			case PTSGENGINE_USER_STATUS_CONNECTING:
			{
				// While connecting, the feed stays visible beneath the touch-blocking overlay,
				// which shows the logging-in text that the top of this method later clears.
				following.setVisibility(View.VISIBLE);
				loggedOut.setVisibility(View.INVISIBLE);
				waiting.setVisibility(View.INVISIBLE);
				noInternet.setVisibility(View.INVISIBLE);
				loadingTextView.setText(getString(R.string.logging_in_progress));
				loadingView.setVisibility(View.VISIBLE);
				break;
			}
			case PTSGENGINE_USER_STATUS_NOINTERNET:
				following.setVisibility(View.INVISIBLE);
				loggedOut.setVisibility(View.INVISIBLE);
				waiting.setVisibility(View.INVISIBLE);
				noInternet.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
		else
		{
			following.setVisibility(View.INVISIBLE);
			loggedOut.setVisibility(View.VISIBLE);
			waiting.setVisibility(View.INVISIBLE);
			noInternet.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * Any USER_STATE_BROADCAST reruns the full panel selection.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			DisplayLogger.instance().debugLog(enableLogger, "mMessageReceiver", "onReceive");
			refreshFollowingTab();
		}
	};

	/**
	 * Only a first-page load shows the full overlay; footer-driven loads rely on the
	 * list_item_loading row instead. The request is recorded under its type so the footer check
	 * sees it as pending.
	 */
	private void fetchMyFeeds()
	{
		DisplayLogger.instance().debugLog(enableLogger, FRAGMENT_TAG, "fetchMyFeeds");	
		if (isStartFetching) {
			loadingView.setVisibility(View.VISIBLE);
		}
		try
		{
			if (fetchFeedsCallback == null) 
			{
				fetchFeedsCallback = new SocialWebServiceManagerCallback() 
				{
					@SuppressWarnings("unchecked")
					@Override
					public void requestComplete(Object obj, String reqType) 
					{
						// The key is removed before any early return, so even ignored or late
						// responses free the slot for the next fetch.
						requestsPerformed.remove(reqType);
						if (!reqType.equalsIgnoreCase("fetchFollowingFeedWithDate")) 
							return;
						// After onStop the result is dropped, leaving lastDate and myFeeds as they
						// were.
						if (hasExited) 
							return;
						if (obj != null) 
						{
							ArrayList<SocialFeed> feedsFeedTemp;
							Map<Object,Object> data = (Map<Object,Object>)obj;
							// The response map is expected to hold "shouldLoadMore", "lastDate"
							// and "feedsArray"; the Boolean is unboxed here.
							boolean shouldLoadMore = (Boolean)data.get("shouldLoadMore");
							// The server reports whether more pages exist; isFinalContents is its
							// inverse and controls whether getCount adds the footer row. It is
							// applied together with the list change on the main looper.
							pendingFinalContents = shouldLoadMore==true?false:true;
							// Saved as the cursor for the next footer-driven request.
							lastDate = data.get("lastDate").toString();
							feedsFeedTemp = (ArrayList<SocialFeed>)data.get("feedsArray");
							refreshFeedContents(feedsFeedTemp);
						}
					}

					@Override
					public void requestFailed(Object obj, String reqType) 
					{
						requestsPerformed.remove(reqType);
						if (!reqType.equalsIgnoreCase("fetchFollowingFeedWithDate")) 
							return;
						if (hasExited)
							return;
						// On failure the overlay is hidden and isFinalContents set, so the footer
						// row disappears and no further page is requested until a refresh resets
						// paging; an OK-only dialog reports the error.
						loadingView.setVisibility(View.INVISIBLE);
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
			// lastDate is null on a first-page load and holds the last response's cursor for later
			// pages.
			PerformNetworkRequest request = SocialWebServiceManager.fetchFollowingFeedWithDate(lastDate, fetchFeedsCallback);
			// A put with the same key replaces any earlier entry.
			requestsPerformed.put("fetchFollowingFeedWithDate", request);
		}
		catch (UnsupportedEncodingException e)
		{
			// When the request cannot be built nothing is recorded, so the next footer draw may
			// try again.
			e.printStackTrace();
			loadingView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The merge runs on the main looper, the thread the ListView reads the adapter from, so
	 * myFeeds and isFinalContents change between layout passes rather than during one.
	 */
	private void refreshFeedContents(final ArrayList<SocialFeed> feedsFeedTemp) 
	{
		Handler handler = new Handler(Looper.getMainLooper()); 
		handler.post(new Runnable() 
		{
			public void run() 
			{
				// A first-page result replaces the list, and a footer page appends. For example,
				// with 20 rows shown, a footer fetch returning 15 rows gives 35 rows. After a
				// resume resets isStartFetching, a result of 15 rows replaces the 20.
				if (isStartFetching && myFeeds.size() > 0) {
					myFeeds.clear(); 
				}
				myFeeds.addAll(feedsFeedTemp);
				isFinalContents = pendingFinalContents;
				iterateMyFeeds();
			}
		});
	}

	private void iterateMyFeeds()
	{
		// notifyDataSetChanged makes the ListView call getCount and getView again with the new
		// list and footer state.
		adapter.notifyDataSetChanged();
		loadingView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Static with a weak reference so the adapter does not keep the fragment strongly reachable.
	 * Its row count is myFeeds plus one footer row while more pages remain.
	 */
	private static class FeedAdapter extends BaseAdapter
	{
		private final WeakReference<FragmentFeed> parentWeakReference;

		public FeedAdapter(FragmentFeed feed)
		{
			parentWeakReference = new WeakReference<FragmentFeed>(feed);
		}

		@Override
		public int getCount() 
		{
			FragmentFeed fragmentFeed = parentWeakReference.get();
			int size = fragmentFeed.myFeeds.size();
			// Example: 10 feeds with isFinalContents false gives 11 rows, and position 10 is the
			// footer.
			return size+(fragmentFeed.isFinalContents ? 0 : 1);
		}

		@Override
		public Object getItem(int position) 
		{
			FragmentFeed fragmentFeed = parentWeakReference.get();
			// The footer position returns null.
			return position>=fragmentFeed.myFeeds.size() ? null : fragmentFeed.myFeeds.get(position);		
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0L;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			final FragmentFeed fragmentFeed = parentWeakReference.get();
			View currentRowView = convertView;
			// Footer row shown while more feeds remain: fetch the next page
			if (fragmentFeed.myFeeds.size()>0 && position == fragmentFeed.myFeeds.size())
			{
				LayoutInflater inflater = LayoutInflater.from(fragmentFeed.parentActivity);
				currentRowView = inflater.inflate(R.layout.list_item_loading, null);
				currentRowView.setTag(null);
				// Drawing the footer requests the next page unless one is already pending.
				// isStartFetching false keeps the overlay hidden and makes the results append.
				if (!fragmentFeed.requestsPerformed.containsKey("fetchFollowingFeedWithDate"))
				{
					fragmentFeed.isStartFetching = false;
					fragmentFeed.fetchMyFeeds();
				}
			}
			else
			{
				final SocialFeed feed = (SocialFeed)getItem(position);
				if (feed != null) 
				{
					if(feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_FOLLOWUSER_TYPE)
					{
						// A recycled view is reused only if it is tagged, meaning it is a feed row
						// and not the footer, and it has the follow-user layout's text view;
						// otherwise a new one is inflated.
						if(currentRowView==null||currentRowView.getTag()==null||currentRowView.findViewById(R.id.textView_user_name)==null)
						{
							LayoutInflater inflater = LayoutInflater.from(fragmentFeed.parentActivity);
							currentRowView = inflater.inflate(R.layout.list_item_follow_user, null);
						}
						
						// Backgrounds join rows into one card. Example with 3 rows and
						// isFinalContents true: rows 0, 1 and 2 get top, middle and bottom. With
						// more pages pending, row 2 gets middle because the footer follows. A
						// single row gets the rounded background.
						if(fragmentFeed.myFeeds.size()>1)
						{
							if(position == 0)
							{
								currentRowView.setBackgroundResource(R.drawable.bg_feed_top);
							}
							else if(position == fragmentFeed.myFeeds.size()-1&&fragmentFeed.isFinalContents)
							{
								currentRowView.setBackgroundResource(R.drawable.bg_feed_bottom);
							}
							else
							{
								currentRowView.setBackgroundResource(R.drawable.bg_feed_middle);
							}
						}
						else
						{
							currentRowView.setBackgroundResource(R.drawable.bg_round_social);
						}
						final UserProfile follower = feed.getUserInfo();
						if(follower!=null)
						{
							TextView userTextView = (TextView)currentRowView.findViewById(R.id.textView_user_name);
							userTextView.setText(String.format("%s %s %s", follower.getFirstName(),follower.getLastName(),fragmentFeed.getString(R.string.has_started_following_text)));
						}
						// The position tag is how loadFeed finds this row's entry in myFeeds.
						currentRowView.setTag(Integer.valueOf(position));
						currentRowView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								fragmentFeed.loadFeed(v);
							}
						});

						currentRowView.setOnLongClickListener(new View.OnLongClickListener() 
						{
							@Override
							public boolean onLongClick(View v) 
							{				
								return false;
							}
						});
					}
					else
					{
						// Same reuse rule as above, checking for the general feed layout's parent
						// view.
						if(currentRowView==null||currentRowView.getTag()==null||currentRowView.findViewById(R.id.layout_parent)==null)
						{
							LayoutInflater inflater = LayoutInflater.from(fragmentFeed.parentActivity);
							currentRowView = inflater.inflate(R.layout.list_item_feed, null);
						}
						final View selectedView = currentRowView;
						LinearLayout l = (LinearLayout)currentRowView.findViewById(R.id.layout_parent);
						if(fragmentFeed.myFeeds.size()>1)
						{
							if(position == 0)
							{
								l.setBackgroundResource(R.drawable.bg_feed_top);
							}
							else if(position == fragmentFeed.myFeeds.size()-1&&fragmentFeed.isFinalContents)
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
						// The avatar is tagged with the UserProfile that loadPublicProfile reads
						// on tap.
						imageV.setTag(feed.getUserInfo());
						imageV.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								fragmentFeed.loadPublicProfile(v);
							}
						});
						TextView usernameTV = (TextView)currentRowView.findViewById(R.id.textView_username);
						usernameTV.setText(feed.getUserInfo().getDisplayName());
						TextView messageTextView = (TextView)currentRowView.findViewById(R.id.textView_feed_message);;
						if (feed.getLinks() != null && feed.getLinks().size() > 0) 
						{
							// Rows with links get spans wired to clickHandler, and
							// LinkMovementMethod lets the TextView dispatch taps on them.
							SpannableString formattedMessage = TextManipulationUtil.formatLinksToReadableAndClickable(feed.getFeedStringWithFeedType(),
									feed.getLinks(),fragmentFeed.clickHandler);
							messageTextView.setText(formattedMessage);
							messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
						} 
						else 
						{
							messageTextView.setText(feed.getFeedStringWithFeedType());;
						}
						// On touch down the whole row shows as pressed. On touch up, if the touch
						// is on a URL or link, it returns false so the TextView's own handling
						// processes the tap; otherwise it clicks the row, which opens the feed via
						// loadFeed, and consumes the event.
						messageTextView.setOnTouchListener(new View.OnTouchListener() 
						{
							@Override
							public boolean onTouch(View arg0, MotionEvent arg1) 
							{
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
						// The media preview is cleared and hidden first, so a recycled row never
						// keeps the previous feed's image; it is shown again only when this feed
						// has a media item.
						mediaImageView.setImageUrl(null);
						View mediaImageBg = currentRowView.findViewById(R.id.imageview_preview_for_feed_background);
						mediaImageView.setVisibility(View.GONE);
						mediaImageBg.setVisibility(View.GONE);						

						if(feed.hasMediaItem())
						{
							mediaImageView.setImageUrl(feed.getSmallImageURLString());                                                  
							mediaImageView.setTag(feed);
							mediaImageView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									fragmentFeed.loadBiggerMediaImage(v);
								}
							});
							mediaImageView.setVisibility(View.VISIBLE);
							mediaImageBg.setVisibility(View.VISIBLE);
						}
						TextView groupNameTV = (TextView)currentRowView.findViewById(R.id.textView_group_name);
						groupNameTV.setText(feed.getGroupName());
						TextView timeStampTextView = (TextView)currentRowView.findViewById(R.id.textView_created_time);
						timeStampTextView.setText(SocialUtility.shortened_displayTimeFromTime(feed.getCreatedDate()));	
					}
					// Tags every feed row with its position and routes its click to loadFeed.
					currentRowView.setTag(Integer.valueOf(position));
					currentRowView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							fragmentFeed.loadFeed(v);
						}
					});

					// Returning false leaves long presses unconsumed.
					currentRowView.setOnLongClickListener(new View.OnLongClickListener() 
					{
						@Override
						public boolean onLongClick(View v) 					
						{			
							return false;
						}
					});
				}
			}
			return currentRowView;
		}
	}
    /**
     * Reads the row position from the tag and opens the screen for the feed's content type. Tip
     * and survey types pass the feed as a parcelable with its group name as the back-button title.
     * Question, answer and comment types open ActivityConversation with the target id and set the
     * return flag. Follow-user opens the public profile. Any other type does nothing.
     */
    private void loadFeed(View v)
    {
        DisplayLogger.instance().debugLog(enableLogger, FRAGMENT_TAG, "loadFeed");
        // The tag is the Integer set in getView, converted through its string form.
        int position = Integer.valueOf(v.getTag().toString());
        SocialFeed feed = myFeeds.get(position);
        SocialFeed.PTFEED_CONTENT_TYPE contentType = feed.getContentType();
        Intent i;
        Bundle b;
        if(feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_TIP_TYPE)
        {
        	i = new Intent();
        	b  = new Bundle();
        	b.putParcelable("selected_tip_feed", feed);
        	b.putString("back_button_title", feed.getGroupName());
        	i.putExtras(b);
        	i.setClass(parentActivity,ActivityTip.class);
        	startActivity(i);
        	parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
        else if(feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_QUESTION_TYPE)
        {
            i = new Intent();
            b  = new Bundle();
            b.putParcelable("selected_survey_feed", feed);
            b.putString("back_button_title", feed.getGroupName());
            i.putExtras(b);
            i.setClass(parentActivity,ActivitySurvey.class);
            startActivity(i);
            parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
		else if(feed.getContentType() == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_TYPE)
		{
			i = new Intent();
			b  = new Bundle();
			b.putParcelable("selected_survey_feed", feed);
			b.putString("back_button_title", feed.getGroupName());
			// The same survey screen as the previous branch, with the "survey_style" extra added.
			b.putBoolean("survey_style", true);
			i.putExtras(b);
			i.setClass(parentActivity,ActivitySurvey.class);
			startActivity(i);
			parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
        else if (contentType==SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_QUESTION_TYPE) 
        {
            // Set before leaving so the return to this fragment keeps the list and paging position
            // instead of reloading.
            isFromConversationPublicProfilePage = true;
            i = new Intent();
            b  = new Bundle();
            b.putParcelable("selected_feed", feed);
            i.putExtras(b);
            i.setClass(parentActivity,ActivityConversation.class);
            startActivity(i);
            parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
        else if (contentType==SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE) 
        {
            isFromConversationPublicProfilePage = true;
            i = new Intent();
            b  = new Bundle();
            b.putParcelable("selected_feed", feed);
            b.putString("selected_answer_ID", feed.getTargetId());
            i.putExtras(b);
            i.setClass(parentActivity,ActivityConversation.class);
            startActivity(i);
            parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
		else if (contentType==SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE)
		{
			isFromConversationPublicProfilePage = true;
			i = new Intent();
			b  = new Bundle();
			b.putParcelable("selected_feed", feed);
			b.putString("selected_answer_ID", feed.getTargetId());
			i.putExtras(b);
			i.setClass(parentActivity,ActivityConversation.class);
			startActivity(i);
			parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
        else if (contentType==SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE) 
        {
            isFromConversationPublicProfilePage = true;
            i = new Intent();
            b  = new Bundle();
            b.putParcelable("selected_feed", feed);
            b.putString("selected_comment_ID", feed.getTargetId());
            i.putExtras(b);
            i.setClass(parentActivity,ActivityConversation.class);
            startActivity(i);
            parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);

        }
        else if(contentType == SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_FOLLOWUSER_TYPE)
        {
            // Follow-user rows open the profile with the present animations instead of the push
            // ones used for other screens.
            isFromConversationPublicProfilePage = true;
            i = new Intent();
            i.putExtra("selected_user", feed.getUserInfo().getUniqueID());
            i.setClass(parentActivity, ActivityPublicProfile.class);
            startActivity(i);
            parentActivity.overridePendingTransition(R.anim.present_in, R.anim.present_out);
        }
    }    
	/**
	 * The avatar's tag holds the UserProfile; its unique id selects the profile to show. The
	 * return flag is set first so coming back does not reload the feed.
	 */
	private void loadPublicProfile(View v)
	{
		isFromConversationPublicProfilePage = true;
		UserProfile user = (UserProfile)v.getTag();
		Intent i;
		i = new Intent();
		i.putExtra("selected_user", user.getUniqueID());
		i.setClass(parentActivity, ActivityPublicProfile.class);
		startActivity(i);
		parentActivity.overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}
	
	private void loadLinkWithURL(Uri url)
	{
		// The scheme picks the destination and the scheme-specific part is the id. For example, a
		// Uri "Tip_Link:42" gives scheme "Tip_Link" and id "42". Matching ignores case. This path
		// never sets the return flag, so coming back from a link reloads the feed.
		String scheme = url.getScheme(); // "http"
		String urlID = url.getSchemeSpecificPart();
		// Only the http and https schemes open an outside viewer; the named link schemes go to the
		// matching in-app screen, and any unmatched scheme opens a conversation screen with no id extra.
		if(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
		{
			// Web links go to any app that handles ACTION_VIEW for the Uri.
			Intent intent = new Intent(Intent.ACTION_VIEW, url);
			startActivity(intent);
		}
		else if(scheme.equalsIgnoreCase("Survey_Link"))
        {
            Intent i = new Intent();
            i.putExtra("selected_survey_id", urlID);
            i.setClass(parentActivity, ActivitySurvey.class);
            startActivity(i);
            parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
		else if(scheme.equalsIgnoreCase("SQuestion_Link"))
		{
			Intent i = new Intent();
			i.putExtra("selected_survey_id", urlID);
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
			// Both "Answer_Link" and "SQAnswer_Link" put the id under selected_answer_ID, so the
			// conversation screen sees no difference between them.
			Intent i = new Intent(parentActivity, ActivityConversation.class);
			if(scheme.equalsIgnoreCase("Question_Link")) 
			{
				i.putExtra("selected_post_ID",urlID);
			}
			else if(scheme.equalsIgnoreCase("Answer_Link"))
			{
				i.putExtra("selected_answer_ID",urlID);
			}
			else if(scheme.equalsIgnoreCase("SQAnswer_Link"))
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

	private void loadBiggerMediaImage(View v)
	{

	}
	/**
	 * Turns link taps from formatted feed text into navigation: msg.obj is cast to a Uri and
	 * passed to loadLinkWithURL. It runs on the looper the handler was built on, and the weak
	 * reference keeps it from holding the fragment strongly.
	 */
	private static class ClickHandler extends Handler 
	{
		private final WeakReference<FragmentFeed> weakReferenceFeed;

		public ClickHandler(FragmentFeed fragment) 
		{
			weakReferenceFeed = new WeakReference<FragmentFeed>(fragment);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			if (msg != null) 
			{
				FragmentFeed fragment = weakReferenceFeed.get();
				Uri keyURL = (Uri) msg.obj;	
				fragment.loadLinkWithURL(keyURL);
			}
		}
	};
}
