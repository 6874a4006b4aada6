package au.com.zalnevio.packwriters.Shared;

/**
 * Interface to allow activity to inspect the number of active volley requests
 */
public interface VolleyCountListener {
    /**
     * Notify whether volley has requests in progress
     */
    void volleyActivity(boolean requestCountPositive);
}
