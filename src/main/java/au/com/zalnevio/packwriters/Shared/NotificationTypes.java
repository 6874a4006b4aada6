/*
 * Notification kinds. Each one carries an explicit Integer id from 1 to 14, passed through its
 * constructor, instead of overriding toString as the other code enums do.
 */
package au.com.zalnevio.packwriters.Shared;

public enum NotificationTypes {

	FriendInvitation			(1),
	FriendAccepted				(2),
	FriendDeclined  			(3),
	RemovedFromStory			(4),
	Message						(5),
	PlayerLeftStory				(6),
	NewEntryFailed				(7),
	StoryInvitation				(8),
	NewEntry					(9),
	StoryComplete				(10),
	StoryTerminated				(11),
	StoryResumed				(12),
	Upgrade						(13),
	PlayerJoined				(14);

    private Integer notificationTypeId;

    NotificationTypes(Integer notificationTypeId) {
        this.notificationTypeId = notificationTypeId;
    }

    public Integer notificationTypeId() {
        return notificationTypeId;
    }

    public static NotificationTypes reverseLookup(int id) {
        for (NotificationTypes type : values()) {
            // notificationTypeId() returns an Integer, which unboxes before the == so the
            // comparison is by value. An id with no match, such as 0, returns null.
            if (type.notificationTypeId() == id) {
                return type;
            }
        }
        return null;
    }

}
