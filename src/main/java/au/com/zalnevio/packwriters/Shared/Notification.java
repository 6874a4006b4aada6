/*
 * Plain record of one notification. notificationTypeId holds a number that
 * NotificationTypes.reverseLookup can map back to a constant.
 */
package au.com.zalnevio.packwriters.Shared;

import java.util.Date;

public class Notification {

	public int notificationId;
	public Date date;
	public String message;
	public String reason;
	public int notificationTypeId;
	public int fromUserId;
	public String fromName;
	public int serverStoryId;
	public int serverRecommendationId;
	public boolean read;
	
}
