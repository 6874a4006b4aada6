/*
 * Invitation states, each rendering as the code "1" to "4". reverseLookup parses each code and
 * returns the match, so 3 gives Declined and 0 gives null.
 */
package au.com.zalnevio.packwriters.Shared;

public enum InvitationStatus {
	
	Invited				{public String toString() {return "1";}},
	Accepted			{public String toString() {return "2";}},
	Declined			{public String toString() {return "3";}},
	Removed				{public String toString() {return "4";}};
	
	public static InvitationStatus reverseLookup(int id) {
	    for (InvitationStatus type : values()) {
	        if (Integer.valueOf(type.toString()) == id) {
	            return type;
	        }
	    }
	    return null;
	}

}
