package au.com.zalnevio.packwriters.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ImageButton;

import au.com.zalnevio.packwriters.DAL.SQLiteAccess;
import au.com.zalnevio.packwriters.FriendsActivity;
import au.com.zalnevio.packwriters.NotificationActivity;
import au.com.zalnevio.packwriters.R;
import au.com.zalnevio.packwriters.StoriesLibraryFragment;
import au.com.zalnevio.packwriters.StoriesLibraryTabActivity;
import au.com.zalnevio.packwriters.VisibleActivityApplication;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilityFunctions {

	// SHARED PREFERENCES
	public final static String APP_SHARED_PREFS = "appPrefs";
	public final static String NOTIFICATION_PREFERENCE_NAME = "notificationExists";
	public final static String PREF_NAME_NUMBER_OF_STORY_ENTRIES = "numberOfStoryEntries";
	public final static String PREF_NAME_ENTRY_LENGTH_TYPE = "entryLengthType";
	public final static String PREF_NAME_ENTRY_LENGTH_VALUE = "entryLengthValue";
	public final static String PREF_NAME_TURN_TIME_LIMIT = "turnTimeLimit";
	public final static String PREF_NAME_GOOGLE_ACCOUNT = "googleAccount";
	public final static String PREF_NAME_DISPLAY_NAME = "displayName";
	/**
	 * Same key as AUTH_TOKEN_PREFERENCE_NAME, so both constants read and write one stored value.
	 */
	public final static String PREF_NAME_AUTH_TOKEN = "authToken";
	public final static String PREF_NAME_USERID = "userId";
	public final static String REGISTRATION_ID_PREFERENCE_NAME = "registrationId";
	public final static String SHOW_PUBLIC_LIBRARY_PREFERENCE_NAME = "showPublicLibrary";
	public final static String AUTH_TOKEN_PREFERENCE_NAME = "authToken";
	public final static String INTERSTITIAL_AD_INDEX_PREFERENCE_NAME = "interstitialAdIndex";
	public static final String EXP_BACKOFF_PREFERENCE_NAME = "expBackoff";
	public static final String PREFERRED_ADVERTISER_PREFERENCE_NAME = "preferredAdvertiser";
	public static final String UPGRADE_REQUIRED_PREFERENCE_NAME = "upgradeRequired";
	public static final String ACKNOWLEDGED_VERSION_CODE_PREFERENCE_NAME = "confirmedVersionCode";
	
	// PUBLIC SEARCH PREFERENCES
	public final static String PUBLIC_SEARCH_TITLE_PREFERENCE_NAME = "searchTitle";
	public final static String PUBLIC_SEARCH_GENRES_PREFERENCE_NAME = "searchGenres";
	public final static String PUBLIC_SEARCH_STORY_STATUS_PREFERENCE_NAME = "searchStoryStatusId";
	public final static String PUBLIC_SEARCH_MY_STORIES_PREFERENCE_NAME = "myStories";
	public final static String PUBLIC_SEARCH_SORT_TYPE_PREFERENCE_NAME = "sortType";
	public final static String PUBLIC_SEARCH_SORT_DIRECTION_PREFERENCE_NAME = "sortDirection";
	
	public final static String PREFS_USER_PROFILE = "UserProfile";
	
	// SERVICE MESSAGE TYPES
	public static final String MESSAGE_TYPE_FRIEND_INVITATION_NOTIFICATION = "friendInvitationNotification";
	public static final String MESSAGE_TYPE_FRIEND_INVITATION_REPLY_NOTIFICATION = "friendInvitationReplyNotification";
	public static final String MESSAGE_TYPE_STORY_INVITATION_NOTIFICATION = "storyInvitationNotification";
	public static final String MESSAGE_TYPE_SYNC_OBJECT_NOTIFICATION = "syncObjectNotification";
	
	public static final String SYNC_OBJECT_FRIENDS = "friends";
	public static final String SYNC_OBJECT_STORIES = "stories";
	public static final String SYNC_OBJECT_ENTRIES = "entries";
	public static final String SYNC_OBJECT_STORY_PARTICIPANTS = "storyParticipants";
	
	// SERVICE COMMANDS
	public static final String COMMAND_GET_ACTIVE_FRIEND_COUNT = "getActiveFriendCount";
	
	/**
	 * Request codes identify which dialog is replying, so each value must stay unique.
	 */
	public static final int DIALOG_STORY_OR_NOT_REQUEST = 0;
	public static final int DIALOG_ACCEPT_OR_DECLINE_REQUEST = 1;
	public static final int DIALOG_ACCEPT_OR_DECLINE_WITH_STORY_OPTION_REQUEST = 2;
	public static final int DIALOG_CONFIRM_OR_REJECT_FRIEND_REMOVAL = 3;
	public static final int DIALOG_SEND_FRIEND_CONNECTION_REQUEST = 4;
	public static final int DIALOG_ACCOUNTS = 5;
	public static final int DIALOG_NO_GOOGLE_ACCOUNTS = 6;
	public static final int DIALOG_LEAVE_STORY = 7;
	public static final int DIALOG_PICK_STORY_ACTION = 8;
	public static final int DIALOG_SHOW_DECLINE_REASON = 9;
	public static final int DIALOG_INFO_ONLY = 10;
	public static final int DIALOG_CHANGE_STORY_STATUS = 11;
	public static final int DIALOG_INCREASE_STORY_ENTRIES_CHOICE = 12;
	public static final int DIALOG_WARN_CANNOT_RESUME = 13;
	public static final int DIALOG_NEW_ENTRY_ARRIVAL = 14;
	public static final int DIALOG_NEW_ENTRY_FAILED = 15;
	public static final int DIALOG_CONFIRM_COMPLETE_STORY = 16;
	public static final int DIALOG_CONFIRM_TERMINATE_STORY = 17;
	public static final int DIALOG_JOIN_STORY_SUCCESSFUL = 18;
	public static final int DIALOG_RETRY_INTERNET_CONNECTION = 19;
	
	// Dialog Message Text
	public final static String TEXT_STORY_WELCOME = "Welcome to the story";
	
	public static final String TYPE_ENTRY_ACTIVITY_MODE_NEW = "new";
	public static final String TYPE_ENTRY_ACTIVITY_MODE_READ = "read";
	
	public static final String TYPE_ENTRY_LENGTH_CHAR = "char";
	public static final String TYPE_ENTRY_LENGTH_WORD = "word";
	
	public static final int READING_MODE_VERTICAL = 0;
	public static final int READING_MODE_SEEKBAR = 1;
	
	public final static String STORY_ACTION_READ_STORY = "Read Story";
	public final static String STORY_ACTION_RESUME = "Resume Story";
	public final static String STORY_ACTION_COMPLETE = "Complete Story";
	public final static String STORY_ACTION_TERMINATE = "Terminate Story";
	public final static String STORY_ACTION_CREATE_ENTRY = "Create Entry";
	public final static String STORY_ACTION_LIST_PLAYERS = "List Players";
	public final static String STORY_ACTION_LEAVE = "Leave Story";
	public final static String STORY_ACTION_SETTINGS = "Story Settings";
	
	public final static int STORY_MIN_WORDS = 3;
	public final static int STORY_MAX_WORDS = 500;
	public final static int STORY_CHARACTERS_FACTOR = 5;
	
	/**
	 * 24 hours times 60 minutes.
	 */
	public final static int MINUTES_PER_DAY = 1440;
	
	public final static String SORT_TYPE_PLAYERS_NUM = "playersNum";
	public final static String SORT_TYPE_ENTRIES_NUM = "entriesNum";
	public final static String SORT_TYPE_RECENTLY_ACTIVE = "recentlyActive";
	
	public final static String SORT_DIRECTION_ASCENDING = "ASC";
	public final static String SORT_DIRECTION_DESCENDING = "DESC";
	public final static String SORT_DIRECTION_NEW = "New";
	public final static String SORT_DIRECTION_OLD = "Old";
	public final static String SORT_DIRECTION_HIGH  = "High";
	public final static String SORT_DIRECTION_LOW  = "Low";
	
	public final static int PUBLIC_STORIES_LIST_OLD_MINUTES = 10;
	
	public final static float TEXT_SIZE_ENTRY_INTRO = 11;
	public final static float TEXT_SIZE_ENTRY_CONTENT = 14;

	private final static Pattern EMAIL_ADDRESS_PATTERN = Pattern
	.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
			 "\\@" +
			 "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
			 "(" +
			 "\\." +
			 "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
			 ")+");
	
	/**
	 * Only static members, so no instances are created.
	 */
	private UtilityFunctions() {}
	
	/**
	 * @param context
	 * @return boolean
	 */
	public static boolean isInternetOn(Context context) {

		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

		// True only when an active network reports connected; this does not prove a server is
		// reachable.
		return (netInfo != null && netInfo.isConnected() ? true : false);

	}
	
	 
	/**
	 * @param emailStr
	 * @return boolean
	 */
	public static boolean checkEmail(String emailStr) {

		// matches() requires the whole string to fit, so text around an address fails, as does a
		// domain with no dot such as "a@localhost".
		Matcher matcher = EMAIL_ADDRESS_PATTERN.matcher(emailStr);
		return matcher.matches();
	}
	
	public static boolean isServiceCallMatch(String methodName, String urlString) {
		
		// Plain substring test: ">0" needs the path after the start of the URL, and a method name
		// that is a prefix of another also matches.
		return urlString.indexOf("/StoryServices.svc/rest/" + methodName)>0;
		
	}
	
	private static boolean checkForNotifications(Context context) {
		
		// The helper is closed on both branches before returning.
		SQLiteAccess mDbHelper = new SQLiteAccess(context);
		mDbHelper.open();
		boolean result = mDbHelper.checkforNotifications();
		if (result) {
			mDbHelper.close();
			return true;
		} else {
			mDbHelper.close();
			return false;
		}
	    
	}
	
	private static void adjustButton(Context context, boolean notificationState) {
		
		// The context must be an Activity or the cast throws; a layout without notificationButton
		// is left alone.
		ImageButton notification = (ImageButton)((Activity)context).findViewById(R.id.notificationButton);
		
		if(notification != null) {
			if(notificationState) {
				notification.setImageResource(R.drawable.notifications_flag);
			} else {
				notification.setImageResource(R.drawable.notifications);
			}
		}
		
	}

	/**
	 * adjust the menu state based on the current shared preference for notifications.
	 *	@param activity whose notification button is adjusted.
	 */
	public static void adjustMenuState(Activity activity) {
		
		// Reads only the stored flag, never the database; false until setMenuState or
		// setNotificationExists has written it.
		boolean notificationState = activity.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE)
				.getBoolean(UtilityFunctions.NOTIFICATION_PREFERENCE_NAME, false);
		
		adjustButton(activity, notificationState);
		
	}

	/**
	 * check the database for notifications, store the result in the shared preferences
	 * and adjust the menu state.
	 *	@param context of current application
	 */
	public static void setMenuState(Context context) {
		
		// The database result is stored so adjustMenuState can restore the icon later without a
		// query.
		boolean notificationState = checkForNotifications(context.getApplicationContext());
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(UtilityFunctions.NOTIFICATION_PREFERENCE_NAME, notificationState);
		editor.commit();
		
		adjustButton(context, notificationState);
		
	}

	/**
	 * set shared preference for notifications to true.
	 *	@param context of current application
	 */
	public static void setNotificationExists(Context context) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(UtilityFunctions.NOTIFICATION_PREFERENCE_NAME, true);
		editor.commit();
		
	}
	
	/**
	 * Create and register a local broadcast receiver
	 * @param activityContext should be set to the context of the parent activity so that if necessary,
	 * the menu state can be updated.
	 * @return the receiver if you need to save it to unregister at a later time.
	 * The receiver handed in (from an earlier call) is unregistered first, so a caller holds one.
	 */
	public static BroadcastReceiver createLocalBroadcastReceiver(final Context activityContext, BroadcastReceiver broadcastReceiverObject) {
		
		if (broadcastReceiverObject != null)
			unregisterLocalBroadcastReceiver(activityContext, broadcastReceiverObject);
		BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		      @Override
		      public void onReceive(Context context, Intent intent) {

		    	  /*
		    	   * if the activity is the notification or friends activity, then simply refresh the page.
		    	   * if the current page is the library tab page, then refresh the whole activity
		    	   * otherwise, just update the menu button status
		    	   */
		    	  
		    	  	Activity visibleActivity = VisibleActivityApplication.getVisibleActivity();

		    	  	if(visibleActivity != null) {
		    	  		
	    	  			Class<? extends Activity> visibleActivityClass = visibleActivity.getClass();
			    	  	
	    	  			// Exact class equality, so subclasses of these activities fall through to
	    	  			// the menu update.
	    	  			if(visibleActivityClass.equals(NotificationActivity.class) || visibleActivityClass.equals(FriendsActivity.class)) {

			    	  		try {
			    	  	  		// Reopening with the activity's own intent and then finishing
			    	  	  		// reloads the page with fresh data.
			    	  	  		visibleActivity.startActivity(visibleActivity.getIntent());
			    	  	  		visibleActivity.finish();
			    	  		} catch(Exception ex) {
			    	  			Log.e("StoryWriters", "Error: activityContext: " + activityContext.toString());
			    	  		}
			    	  		
			    	  	} else if(visibleActivityClass.equals(StoriesLibraryFragment.class)) {
			    	  		
			    	  		try {
			    	  			StoriesLibraryTabActivity parentActivity = (StoriesLibraryTabActivity)StoriesLibraryTabActivity.mActivity;
			    	  			parentActivity.startActivity(parentActivity.getIntent());
			    	  			parentActivity.finish();
			    	  		
			    	  		} catch (Exception ex) {
			    	  			
			    	  		}
			    	  		
			    	  	} else {
			    	  		setMenuState(activityContext);
			    	  	}
			    	  	
		    	  	} else {
		    	  		
		    	  		setMenuState(activityContext);
		    	  		
		    	  	}
		    		  
		      }
		};
				   
		// Only intents with action "notificationEvent" sent through LocalBroadcastManager reach
		// this receiver; keep the returned object to unregister it.
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("notificationEvent"));
		return broadcastReceiver;
	}
	
	/**
	 * Unregister a local broadcast receiver
	 * @param activityContext context the receiver was registered with.
	 */
	public static void unregisterLocalBroadcastReceiver(Context activityContext, BroadcastReceiver broadcastReceiverObject) {
		
		// getInstance is keyed on the application context, so any context from the same app
		// reaches the manager that registered the receiver.
		LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(broadcastReceiverObject);
		
	}
	
	/**
	 * 
	 * converts a database date String in the format yyyy-MM-dd to the format: MMMM dd, yyyy
	 *
	 */
	public static String dbDateFormat(String datein) {
		
		// database format is 2012-07-05
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		
		String dateOutput = new String();
		
		try {
			// parse(String) ignores trailing text, so "2012-07-05 10:00:00" also works;
			// "2012-07-05" becomes "July 05, 2012" with the month name in the default locale.
			Date dateIn = formatter.parse(datein);
			SimpleDateFormat outFormatter = new SimpleDateFormat("MMMM dd, yyyy");
			dateOutput = outFormatter.format(dateIn);
			
		} catch (ParseException e) {
			
		}
			
		// Unparseable input yields an empty string, not null.
		return dateOutput;
	}
	
	/**
	 * 
	 * Converts a date object to a Unix timestamp in seconds.
	 *
	 */
	public static long getUnixTimeFromDate(Date date) {
		
		// Integer division truncates, so 1358892698564 ms becomes 1358892698 s.
		return date.getTime()/1000L;
		
	}
	
	public static Date getDateFromDB(String dateInput) {
		
		Date output = null;
		
		if(dateInput != null) {
			SimpleDateFormat inFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			try {
				output = inFormatter.parse(dateInput);
			} catch (ParseException e) {
				
			}
			
		}
		
		// Null for null input or text not matching "yyyy-MM-dd HH:mm:ss".
		return output;
		
	}
	
	public static boolean dbToBoolean(String dbBoolean) {
		// True for any text containing "true" in any case, or exactly "1"; null is false.
		return (dbBoolean != null && (dbBoolean.toLowerCase().indexOf("true") > -1 || dbBoolean.equals("1")));
	}
	
	/**
	 *
	 * Sets the retry policy for a volley Json object request to attempt 2 more times with no back off.
	 * With a 15 second timeout this tries to connect 3 times, over 45 seconds.
	 * 
	 */
	public static JsonObjectRequest setRetryPolicy(JsonObjectRequest jsonReq) {
		
		// A multiplier of 1.0 keeps every attempt at 15000 ms; the same request is returned so
		// calls can be chained.
		DefaultRetryPolicy currentRetry = new DefaultRetryPolicy(15000, 2, 1.0f);
		
		jsonReq.setRetryPolicy(currentRetry);
		return jsonReq;
	}
	
	
	/**
	 *
	 * Function to convert a JSON result for a boolean value into a boolean.
	 * All valid Booleans should equal either "false" or "true".
	 * if there is a possibility of trailing white space then this function should
	 * be adjusted to use String.Trim()
	 *
	 */
	public static boolean jsonToBoolean(String jsonBoolean) {
		
		// Case-sensitive exact match, so "TRUE" is false; a null argument throws.
		return jsonBoolean.equals("true");
			
		
	}
	/**
	 * 
	 * Convert a json date to a java date object
	 *
	 */
	public static Date jsonToDate(String inputDate) {
		
		return new Date(jsonToUnixTimestamp(inputDate));
		
	}
	
	/**
	 * 
	 * Convert a boolean to the internal representation
	 *
	 */
	public static String booleanToDB(boolean bool) {
		
		return bool ? "1" : "0";
		
	}
	
	/**
	 * 
	 * Determine if the database string is null
	 *
	 */
	public static boolean dbIsNull(String dbString) {
		
		// Null or any text containing "null" in any case, for example "NULL", counts as null.
		return ( (dbString == null) || (dbString.toLowerCase().indexOf("null") > -1));
		
	}
	
	/**
	 * 
	 * count the number of words in a string
	 *
	 */
	public static int wordCount(String stringToCount) {
		
		// remove anything that isn't a letter or an apostrophe/hyphen or a space
		for(int i = 0; i < stringToCount.length(); i++) {
			
			String currentChar = stringToCount.substring(i,i + 1);
			// Every occurrence of a non-letter is replaced, not just this one, so the length never
			// changes and the index stays valid.
			if(!checkChar(currentChar) && !checkApostrophesDashes(currentChar))
				stringToCount = stringToCount.replace(currentChar, " ");
			
		}
		
		String[] wordArray = stringToCount.split(" ");
		int wordCount = 0;
		
		for(int i = 0; i < wordArray.length; i++) {
			
			// A lone "'" or "-" token is not a word, so "don't stop - now!" counts 3 and "abc 123"
			// counts 1.
			if(!wordArray[i].equals("") && !checkApostrophesDashes(wordArray[i]))
				wordCount++;
				
		}
		
		return wordCount;
		
	}
	
	/**
	 * 
	 * Function to check characters during counting number of words
	 *
	 */
	private static boolean checkChar(String charToCheck) {
		
		// A character counts as a letter only if changing its case changes it, so digits and
		// caseless scripts become word separators.
		return !charToCheck.toUpperCase().equals(charToCheck)||
		(!charToCheck.toLowerCase().equals(charToCheck));
		
	}
	
	/**
	 * 
	 * Function to check for apostrophes & dashes
	 *
	 */
	private static boolean checkApostrophesDashes(String charToCheck) {
		
		return (charToCheck.equals("'") || charToCheck.equals("-"));
		
	}
	
	/**
	 * 
	 * Converts a json time for the format /Date(1358892698564+0000)/
	 * to a long
	 *
	 */
	public static long jsonToUnixTimestamp(String jsonDate) {
		
		long startValue = 0;
		
		// check to see if the date has an integer or alpha date format using a try - catch
		try {
			
			// A plain numeric string is taken as is; the value is in milliseconds, as jsonToDate
			// passes it straight to new Date(long).
			startValue = Long.parseLong(jsonDate);
			
		} catch (NumberFormatException e) {
		
			// The "/Date(ms+zone)/" form keeps only the digits between "(" and the zone's "+" or
			// "-" (or ")" when there is no zone), so "/Date(1358892698564+0000)/" gives
			// 1358892698564 and the zone offset is dropped.
			int startPos = jsonDate.indexOf("(") + 1;
			int endPos = jsonDate.indexOf("+");
			if (endPos < 0) endPos = jsonDate.indexOf("-", startPos + 1);
			if (endPos < 0) endPos = jsonDate.indexOf(")");
			
			if(startPos > 0 && endPos > startPos) {
				
				startValue = Long.valueOf(jsonDate.substring(startPos, endPos));
				
			}
		
		}

		return startValue;
		
	}
	
	
	
	/**
	 * encode a string which is to be displayed in a url
	 * @param encodeString is the input string
	 * @return the encoded string for inclusion in a url
	 */
	public static String URLEncode(String encodeString) {
		
		String encodedString = "";
		
		try {
			// Spaces become "+"; if encode throws NullPointerException the result is the empty
			// string.
			encodedString = URLEncoder.encode(encodeString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			encodedString = "";
		} catch (NullPointerException e) {
		}
		return encodedString;
	}
	
	public static ArrayList<Integer> splitCSVStringIntoInts(String csvString) {
		
		// split drops trailing empty tokens, so "1,2," gives [1,2]; spaces, inner empty tokens or
		// non-numeric text make Integer.valueOf throw.
		String[] tokens = csvString.split(",");
		
		ArrayList<Integer> intArray = new ArrayList<Integer>();
		
		for(int i = 0; i < tokens.length; i++) {
		
			intArray.add(Integer.valueOf(tokens[i]));
			
		}
		
		return intArray;
		
	}
	
}
