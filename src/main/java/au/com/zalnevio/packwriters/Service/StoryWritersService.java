package au.com.zalnevio.packwriters.Service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import au.com.zalnevio.packwriters.BusinessServices;
import au.com.zalnevio.packwriters.Shared.PendingNetworkCall;
import au.com.zalnevio.packwriters.Shared.Story;
import au.com.zalnevio.packwriters.Shared.StoryParticipant;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works through the pending network call queue one call at a time; a call stays queued until it
 * succeeds or fails with a non-retryable error.
 */
public class StoryWritersService extends IntentService {

	public StoryWritersService() {
		super("StoryWritersService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		BusinessServices bs = new BusinessServices();
		PendingNetworkCall pnc;
		boolean refreshObjectDataOnly = false;
		// Null means the queue is empty, so the service ends without doing anything.
		pnc = bs.getNextServerCall(this);

		if (pnc != null) {

			do {

				// check if call is just syncing call
				boolean syncingCall = false;
				Uri uri = null;

				// "stories" and "friends" name sync requests rather than URLs; every other queued
				// call is parsed as a URL.
				if ((pnc.URL.equals("stories")) || (pnc.URL.equals("friends"))) {
					syncingCall = true;

					// a call for a new object has a localRefId of 0
					refreshObjectDataOnly = pnc.localRefId > 0;

				}
				else {
					uri = Uri.parse(pnc.URL);

					String strFromUserId = uri.getQueryParameter("fromUserId");
					if (strFromUserId != null) {
						if (!strFromUserId.equals(""))
							Integer.valueOf(strFromUserId);
					}
				}


				// With no connection the call stays queued and this worker thread sleeps 60 s
				// before trying again.
				if (UtilityFunctions.isInternetOn(this)) {

				    try {

				    	if (syncingCall) {
							bs.syncObjects(this, pnc.URL, true, refreshObjectDataOnly, "called from StoryWritersService");

							if (pnc.URL.equals("friends")) {
								Intent i = new Intent(Intent.ACTION_MAIN).putExtra("command", "getActiveFriendCount");
								// broadcast requests intent is received by friends list to refresh the active friends related controls
								sendBroadcast(i);
							}

							// The call is removed only after the sync has completed without
							// throwing.
							bs.deletePendingNetworkCall(this, pnc.pendingNetworkCallId);

							// other types of error are caught in the exception handler
							bs.initBackoff(this);
						}
				    	else {

							JSONParser JParser = new JSONParser();
							JSONObject json = JParser.getJSONFromUrl(pnc.URL);
							// errors in the json response are reflected in the JSONException below

							bs.throwJSONErrors(json);

							bs.deletePendingNetworkCall(this, pnc.pendingNetworkCallId);

							// clear the backoff values
							bs.initBackoff(this);

							// now check if need to carry out any callbacks to set info from the server
							// on the application objects that were originally created locally without a server id
							String path = uri.getPath();
							// Calls that created or changed a local object copy the server's
							// result back; localRefId identifies that local row.
							if (path.contains("CreateUpdateStory")) {
								int storyId = pnc.localRefId;
								int ServerStoryId = json.getInt("StoryId");
								Story story = bs.getStory(this, storyId, 0);
								// The server id is written only while the local story has none, so
								// a repeated create reply never overwrites it.
								if (story.serverStoryId == 0) {
				    				story.serverStoryId = ServerStoryId;
				    				story.sync = "";
				    				story.lastUpdated = UtilityFunctions.jsonToUnixTimestamp(json.getString("UpdatedDate"));
				            		bs.saveStory(this, story);
								}
								// check for any entries and participants that have not been synced to the server
								bs.checkUnsyncedStoryObjects(this, story);
							}
							else if (path.contains("RemoveStoryParticipant")) {
								int storyParticipantId = pnc.localRefId;
								// A localRefId of 0 is a withdrawn invitation: no participant row to mark.
								if (storyParticipantId > 0) {
									StoryParticipant sp = bs.getStoryParticipant(this, storyParticipantId, 0);
									sp.sync = "";
								    bs.saveStoryParticipant(this, sp);
								}
							}
							else if (path.contains("InviteFriend") && !(path.contains("InviteFriendReply"))) {
								// invite friend call has completed successfully so now mark the StoryInvitation as synced
								int storyInvitationId = pnc.localRefId;
								// A localRefId of 0 means there is no local invitation to mark.
								if (storyInvitationId > 0)
									bs.markStoryInvitationSynced(this, storyInvitationId);
							}
							else if (path.contains("InviteFriendReply") && "1".equals(uri.getQueryParameter("accept"))) {
								// Friends synced after an acceptance: a sync queued before it stored the state from before it.
								bs.syncObjects(this, UtilityFunctions.SYNC_OBJECT_FRIENDS, true, false, "invitation answered");
							}

						}
				    }
				    catch (JSONException e) {
				    	// if the json contains bad data e.g. text instead of number / where truncation causes an error etc.
				        // then remove the errant record from the server call queue
				        bs.deletePendingNetworkCall(this, pnc.pendingNetworkCallId);
				    }
					catch (ConnectTimeoutException ex) {
						// connecting to API failed, so start a delayed service call
						bs.startServiceDelayed(this);
						// Timeouts and an unreachable host leave the call queued and end this run,
						// and the delayed start retries it later.
						return;
					}
					catch (SocketTimeoutException ex) {
						// receiving response from API failed, so start a delayed service call
						bs.startServiceDelayed(this);
						return;
					}
					catch (HttpHostConnectException ex) {
						// web server not accessible, so start a delayed service call
						bs.startServiceDelayed(this);
						return;
					}
					catch (Exception e) {
				    	// handle all other types of exception
						e.printStackTrace();
						String errMsg = "Exception on Service call error: " + e.getClass().toString() + " " + e.getMessage();
						errMsg += "Call: " + pnc.URL;
						errMsg += " localRefId: " + pnc.localRefId;
						
						// remove call otherwise it will just generate the same error every future service call and continue to be retried
				        bs.deletePendingNetworkCall(this, pnc.pendingNetworkCallId);
					}
					finally {
			    		// Fetches the next call for the loop test, including after a call was
			    		// deleted.
			    		pnc = bs.getNextServerCall(this);
					}
				}
				else {
	
					// internet not available
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				
				}


			} while (pnc != null);
		}

	}

}
