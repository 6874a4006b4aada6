/*
 * Plain record of a story participant with local and server ids. sync is cleared to an empty
 * string after the server confirms a removal.
 */
package au.com.zalnevio.packwriters.Shared;

public class StoryParticipant {

	public int storyParticipantId;
	public int participantUserId;
	public int storyId;
	public String participantName;
	public boolean inactive;
	public int serverStoryParticipantId;
	public String sync;
	public long lastUpdated;
	
}
