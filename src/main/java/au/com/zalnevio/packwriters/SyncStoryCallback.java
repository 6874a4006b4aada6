/*
 * The flow is one GetStory reply. onResponse first stores any upgrade flag. It then looks up the
 * local copy by server id and either removes that copy or saves the parsed story. Last, it chains
 * a participants sync whose result is forwarded to SyncStoryVolleyListener. That listener receives
 * this callback plus the status before and after saving. Only that listener reports success; this
 * class reports removal and failures itself.
 */
package au.com.zalnevio.packwriters;

import android.content.Context;
import android.util.Log;

import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryStatus;
import au.com.zalnevio.packwriters.Shared.VolleyServiceListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the GetStory reply of BusinessServices.syncStoryFromServer. It saves the story
 * (noting the status held before), loads its participants and finishes through
 * SyncStoryVolleyListener. A story gone from the server is removed here and the listener hears
 * volleyReturn(0, 0, 0, null, null); a failure reaches it as (0, 0, 0, error, jsonException).
 */
class SyncStoryCallback implements Response.Listener<JSONObject>, Response.ErrorListener {

	final BusinessServices businessServices;
	final Context context;
	final int serverStoryId;
	final boolean includeInfoOnlyNotifications;
	final VolleyServiceListener listener;
	final boolean blockNotifications;

	SyncStoryCallback(BusinessServices businessServices, Context context, int serverStoryId, boolean includeInfoOnlyNotifications,
			VolleyServiceListener listener, boolean blockNotifications) {
		this.businessServices = businessServices;
		this.context = context;
		this.serverStoryId = serverStoryId;
		this.includeInfoOnlyNotifications = includeInfoOnlyNotifications;
		this.listener = listener;
		this.blockNotifications = blockNotifications;
	}

	@Override
	public void onResponse(JSONObject json) {
		businessServices.storeUpgradeRequired(context, json);
		// A storyId of 0 on the result means no local copy exists for this server id.
		Story held = businessServices.getStory(context, 0, serverStoryId);
		if (json.has("Error")) {
			// GetStory answers an error only for a story the server no longer has.
			Log.i("StoryWriters", "syncStoryFromServer: story " + serverStoryId + " not on the server: " + json.optString("Error"));
			// Nothing to remove when the story was never stored locally.
			if (held.storyId != 0)
				businessServices.removeStory(context, held.storyId);
			if (listener != null)
				listener.volleyReturn(0, 0, 0, null, null);
			return;
		}
		// Null for a story new to this device, letting the listener tell a first download from a
		// status change.
		StoryStatus previousStoryStatus = held.storyId != 0 ? StoryStatus.reverseLookup(held.storyStatusId) : null;
		try {
			Story story = businessServices.storyFromJSON(json, held);
			int storyId = (int) businessServices.saveStory(context, story);
			// Reloaded by the local id that saveStory returned, so later steps see the row as
			// stored.
			story = businessServices.getStory(context, storyId, 0);
			StoryStatus currentStoryStatus = StoryStatus.reverseLookup(story.storyStatusId);
			final SyncStoryVolleyListener participantsLoadedListener = new SyncStoryVolleyListener(this, story, json,
					previousStoryStatus, currentStoryStatus);
			// The participants sync reports through this anonymous listener, which passes every
			// argument unchanged to the listener built above.
			businessServices.syncParticipantsFromServer(context, story, new VolleyServiceListener() {
				@Override
				public void volleyReturn(int storyId, int lastUpdated, int waitNumberOfVolleyReturns, VolleyError volleyError, JSONException jsonException) {
					participantsLoadedListener.volleyReturn(storyId, lastUpdated, waitNumberOfVolleyReturns, volleyError, jsonException);
				}
			});
		} catch (JSONException e) {
			// A reply that storyFromJSON cannot parse ends the sync here, with no participants
			// sync.
			if (listener != null)
				listener.volleyReturn(0, 0, 0, null, e);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Network and HTTP failures from Volley arrive here without the local story being touched.
		if (listener != null)
			listener.volleyReturn(0, 0, 0, error, null);
	}
}
