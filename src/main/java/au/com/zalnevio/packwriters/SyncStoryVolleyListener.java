package au.com.zalnevio.packwriters;

import android.os.Bundle;
import android.util.Log;

import au.com.zalnevio.packwriters.Shared.NotificationTypes;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryStatus;
import au.com.zalnevio.packwriters.Shared.UserProfile;
import au.com.zalnevio.packwriters.Shared.VolleyServiceListener;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finishes a story sync once its participants have loaded. It syncs entries if they are outdated,
 * writes status-change notifications and then reports to callback.listener.
 */
class SyncStoryVolleyListener implements VolleyServiceListener {

	final SyncStoryCallback callback;
	final Story story;
	final JSONObject jsonObject;

	final StoryStatus previousStoryStatus;
	final StoryStatus currentStoryStatus;

	private Story lStory;

	SyncStoryVolleyListener(SyncStoryCallback callback, Story story, JSONObject jsonObject, StoryStatus previousStoryStatus, StoryStatus currentStoryStatus) {
		this.callback = callback;
		this.story = story;
		this.jsonObject = jsonObject;
		this.previousStoryStatus = previousStoryStatus;
		this.currentStoryStatus = currentStoryStatus;
		
		// lStory starts as the same story and is replaced only for non-participants. It is used
		// only for logging.
		lStory = story;
	}

	public void volleyReturn(int storyId, int lastUpdate, int waitNumberOfVolleyReturns, VolleyError volleyError, JSONException jsonException) {

		// A mismatched id is only logged. Processing continues with this.story.
		if (lStory.storyId != storyId) {
			Log.i("StoryWriters", "participantsLoadedListener.volleyReturn problem - lStory.storyId:" + lStory.storyId + ", != storyId:" + storyId + ",");
		}

			// On an error nothing further runs; callback.listener hears (0, 0, 0, error) as a failed sync.
			if (volleyError != null) { 
				Log.i("StoryWriters", "participantsLoadedListener.volleyReturn: " + "storyId:" + storyId + ", Server communications error: " + volleyError);
				if (callback.listener != null) callback.listener.volleyReturn(0, 0, 0, volleyError, jsonException);
			} else if (jsonException != null) { 
				Log.i("StoryWriters", "participantsLoadedListener.volleyReturn: " + "storyId:" + storyId + ", JSONException: " + jsonException.getMessage());
				if (callback.listener != null) callback.listener.volleyReturn(0, 0, 0, volleyError, jsonException);
			} else { Log.d("StoryWriters", "syncStoryFromServer.participantsLoadedListener.volleyReturn: " + "storyId:" + storyId + ", Got participants");

			boolean userIsParticipating = callback.businessServices.isStoryParticipant(callback.context, story);
			if (!userIsParticipating) {
				lStory = callback.businessServices.getStory(callback.context, 0, callback.serverStoryId);
				Log.d("StoryWriters", "User is not a participant in story " + lStory.title + ", storyId:" + storyId + ",");
			}

			// user is allowed to see story so update/sync content
			boolean completedStorySync = true; // keeps track if story sync finished (entries sync will make this false)
			
			// Reads as (storyId != 0 && publicView) || userIsParticipating.
			if (story.storyId != 0 && story.publicView || userIsParticipating) {
				try {
					String entryUpdatedDate = jsonObject.getString("EntryUpdatedDate");
					//entries
					if (!callback.businessServices.haveLatestStoryObject(callback.context, "Entry", story.storyId, UtilityFunctions.jsonToUnixTimestamp(entryUpdatedDate))) {
						// download the latest entries on this story
						Log.d("StoryWriters", "Syncing entries for storyId:" + story.storyId + ",");
						// The entry sync receives callback.listener and this method does not call it,
						// so the listener is notified once.
						completedStorySync = false;
							callback.businessServices.syncEntriesFromServer(callback.context, story.storyId, callback.serverStoryId, 0, callback.includeInfoOnlyNotifications, story.totalEntries, 
								callback.listener);
					} else {
						Log.d("StoryWriters", "NOT Syncing entries for storyId:" + storyId + ", already have latest.");
					}

				} catch (JSONException e) {
					// A missing or bad EntryUpdatedDate skips the entry sync, but the story still
					// counts as completed.
					e.printStackTrace();
				}

				// Write Notifications
				if (!callback.blockNotifications && previousStoryStatus != null) {
					// prepare notification text etc. ...

					// do not notify for stories created by the user
					if (story.ownerUserId != UserProfile.getInstance(callback.context).getUserId()) {
						Bundle bundle = new Bundle();
						bundle.putString("title", story.title);
						bundle.putInt("storyId", story.storyId);
						bundle.putInt("serverStoryId", story.serverStoryId);

						// Story Terminated
						if (previousStoryStatus.equals(StoryStatus.Live) && currentStoryStatus.equals(StoryStatus.Terminated)) {
							// Only Live to Terminated counts as terminated. Any change from
							// non-Live to Live, including from Completed, counts as resumed.
							callback.businessServices.createNotification(callback.context, NotificationTypes.StoryTerminated, bundle);
						} else 
							// Story Resumed
							if (!previousStoryStatus.equals(StoryStatus.Live) && currentStoryStatus.equals(StoryStatus.Live)) {
								callback.businessServices.createNotification(callback.context, NotificationTypes.StoryResumed, bundle);
							}
					}
				}

				// Write Notifications
				if (!callback.blockNotifications && previousStoryStatus != null) {
					// Story Completed (will apply even if you are the author)
					if (previousStoryStatus.equals(StoryStatus.Live) && currentStoryStatus.equals(StoryStatus.Completed)) {
						// prepare notification text etc. ...
						Bundle bundle = new Bundle();
						// Unlike the other notifications, this bundle carries no local storyId.
						bundle.putString("title", story.title);
						bundle.putInt("serverStoryId", story.serverStoryId);

						callback.businessServices.createNotification(callback.context, NotificationTypes.StoryComplete, bundle);
					}
				}
			}

			Log.i("StoryWriters", "syncStoryFromServer: no error on response");

			if (completedStorySync) {
				if (callback.listener != null) {
					// Reached only without errors, so both error arguments are null here.
					callback.listener.volleyReturn(story.storyId, 0, 0, volleyError, jsonException);
				}
			}
		}
	}
}
