/*
 * Describes who wrote an entry. The constructor sets userId 0, name "unknown" and all three flags
 * false until the caller fills them in.
 */
package au.com.zalnevio.packwriters.Shared;

public class EntryAuthor {

	public int userId;
	public String name;
	public boolean isFriend;
	public boolean isStoryLeader;
	public boolean isMe;

    public EntryAuthor () {
        userId = 0;
        name = "unknown";
        isFriend = false;
        isStoryLeader = false;
        isMe = false;
    }

}
