/*
 * Plain record of a friend connection, holding its ids, email, name, request date and update time.
 */
package au.com.zalnevio.packwriters.Shared;

import java.util.Date;

public class Friend {
 
	public int friendId;
	public int userId;
    public String email;
	public boolean active;
	public String friendName;
	public Date connectRequestDate;
	public long lastUpdated;
}
