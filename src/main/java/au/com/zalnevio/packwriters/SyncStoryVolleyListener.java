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
 * writes status-change notifications and then reports to outer.listener.
 */
class SyncStoryVolleyListener implements VolleyServiceListener {

	final SyncStoryCallback outer;
	final Story story;
	final JSONObject jsonObject;

	final StoryStatus previousStoryStatus;
	final StoryStatus currentStoryStatus;

	private Story lStory;

	SyncStoryVolleyListener(SyncStoryCallback o, Story story, JSONObject jsonObject, StoryStatus previousStoryStatus, StoryStatus currentStoryStatus) {
		outer = o;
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

			// On an error nothing further runs; outer.listener hears (0, 0, 0, error) as a failed sync.
			if (volleyError != null) { 
				Log.i("StoryWriters", "participantsLoadedListener.volleyReturn: " + "storyId:" + storyId + ", Server communications error: " + volleyError);
				if (outer.listener != null) outer.listener.volleyReturn(0, 0, 0, volleyError, jsonException);
			} else if (jsonException != null) { 
				Log.i("StoryWriters", "participantsLoadedListener.volleyReturn: " + "storyId:" + storyId + ", JSONException: " + jsonException.getMessage());
				if (outer.listener != null) outer.listener.volleyReturn(0, 0, 0, volleyError, jsonException);
			} else { Log.d("StoryWriters", "syncStoryFromServer.participantsLoadedListener.volleyReturn: " + "storyId:" + storyId + ", Got participants");

			boolean userIsParticipating = outer.businessServices.isStoryParticipant(outer.context, story);
			if (!userIsParticipating) {
				lStory = outer.businessServices.getStory(outer.context, 0, outer.serverStoryId);
				Log.d("StoryWriters", "User is not a participant in story " + lStory.title + ", storyId:" + storyId + ",");
			}

			// user is allowed to see story so update/sync content
			boolean completedStorySync = true; // keeps track if story sync finished (entries sync will make this false)
			
			// Reads as (storyId != 0 && publicView) || userIsParticipating.
			if (story.storyId != 0 && story.publicView || userIsParticipating) {
				try {
					String entryUpdatedDate = jsonObject.getString("EntryUpdatedDate");
					//entries
					if (!outer.businessServices.haveLatestStoryObject(outer.context, "Entry", story.storyId, UtilityFunctions.jsonToUnixTimestamp(entryUpdatedDate))) {
						// download the latest entries on this story
						Log.d("StoryWriters", "Syncing entries for storyId:" + story.storyId + ",");
						// The entry sync receives outer.listener and this method does not call it,
						// so the listener is notified once.
						completedStorySync = false;
							outer.businessServices.syncEntriesFromServer(outer.context, story.storyId, outer.serverStoryId, 0, outer.includeInfoOnlyNotifications, story.totalEntries, 
								outer.listener);
					} else {
						Log.d("StoryWriters", "NOT Syncing entries for storyId:" + storyId + ", already have latest.");
					}

				} catch (JSONException e) {
					// A missing or bad EntryUpdatedDate skips the entry sync, but the story still
					// counts as completed.
					e.printStackTrace();
				}

				// Write Notifications
				if (!outer.blockNotifications && previousStoryStatus != null) {
					// prepare notification text etc. ...

					// do not notify for stories created by the user
					if (story.ownerUserId != UserProfile.getInstance(outer.context).getUserId()) {
						Bundle bundle = new Bundle();
						bundle.putString("title", story.title);
						bundle.putInt("storyId", story.storyId);
						bundle.putInt("serverStoryId", story.serverStoryId);

						// Story Terminated
						if (previousStoryStatus.equals(StoryStatus.Live) && currentStoryStatus.equals(StoryStatus.Terminated)) {
							// Only Live to Terminated counts as terminated. Any change from
							// non-Live to Live, including from Completed, counts as resumed.
							outer.businessServices.createNotification(outer.context, NotificationTypes.StoryTerminated, bundle);
						} else 
							// Story Resumed
							if (!previousStoryStatus.equals(StoryStatus.Live) && currentStoryStatus.equals(StoryStatus.Live)) {
								outer.businessServices.createNotification(outer.context, NotificationTypes.StoryResumed, bundle);
							}
					}
				}

				// Write Notifications
				if (!outer.blockNotifications && previousStoryStatus != null) {
					// Story Completed (will apply even if you are the author)
					if (previousStoryStatus.equals(StoryStatus.Live) && currentStoryStatus.equals(StoryStatus.Completed)) {
						// prepare notification text etc. ...
						Bundle bundle = new Bundle();
						// Unlike the other notifications, this bundle carries no local storyId.
						bundle.putString("title", story.title);
						bundle.putInt("serverStoryId", story.serverStoryId);

						outer.businessServices.createNotification(outer.context, NotificationTypes.StoryComplete, bundle);
					}
				}
			}

			Log.i("StoryWriters", "syncStoryFromServer: no error on response");

			if (completedStorySync) {
				if (outer.listener != null) {
					// Reached only without errors, so both error arguments are null here.
					outer.listener.volleyReturn(story.storyId, 0, 0, volleyError, jsonException);
				}
			}
		}
	}
}
