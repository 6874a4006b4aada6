/*
 * Plain record of a story on the device. storyId is the local id and serverStoryId the server's,
 * which stays 0 until the server reply for a created story fills it in.
 */
package au.com.zalnevio.packwriters.Shared;

import java.util.Date;

public class Story {

	public int storyId;
	public int serverStoryId;
	public String title;
	public String unsubmittedEntry;
	public int genreId;
	public boolean publicView;
	public int entriesLimit;
	public String entryLengthType;
	public int entryLengthValue;
	public int totalEntries;
	public int participantCount;
	public String instructions;
	public String ownerDisplayName;
	public int ownerUserId;
	public int lastEntryUserId;
	public int storyStatusId;
	public boolean cancelNotifications;
	public Date dateCommenced;
	public Date dateCompleted;
	public long lastUpdated;
	/**
	 * StoryWritersService clears this to an empty string once the server has confirmed the story.
	 */
	public String sync;				// local variable to denote that save isn't complete
	
}
