package au.com.zalnevio.packwriters.Shared;

import com.android.volley.VolleyError;

import org.json.JSONException;

/**
 * Interface to application fragments which need to obtain Volley responses
 */
public interface VolleyServiceListener {
    /**
     * Individual RequestType values are totally specific to the consumer ... the consumer should
     * interpret the values
     */
    void volleyReturn(
            int requestType,
            int volleyStatus,
            int entityReference,
            VolleyError volleyError,
            JSONException jsonException
    );
}
