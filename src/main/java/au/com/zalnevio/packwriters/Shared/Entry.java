/*
 * Plain record of one story entry: its local and server ids, the owning story and user, its
 * content and EntryStatus, and a lastUpdated time.
 */
package au.com.zalnevio.packwriters.Shared;

public class Entry {

	public int entryId;
	public int serverEntryId;
	public int storyId;
	public int userId;
	public String entryContent;
	public EntryStatus entryStatus;
	public long lastUpdated;
	public boolean friendActive;
	public String sync;
	public boolean inactive;

}
