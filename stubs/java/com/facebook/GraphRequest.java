// Stand-in for the Facebook SDK's GraphRequest: a me request answered from the current Profile, on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    /**
     * accessToken is ignored here. The SDK sends it with a request to the Graph API.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Without a current Profile the callback gets a null object and a response without JSON. */
    public void executeAsync() {
        // The profile is read at the call, not when the callback runs.
        final JSONObject me = me(Profile.getCurrentProfile());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }

    /** The profile's non-null fields, only those named in the "fields" parameter when it is set. */
    private JSONObject me(Profile profile) {
        if (profile == null) {
            return null;
        }
        String fields = parameters == null ? null : parameters.getString("fields");
        List<String> wanted = fields == null ? null : Arrays.asList(fields.replace(" ", "").split(","));
        JSONObject me = new JSONObject();
        try {
            put(me, wanted, "id", profile.getId());
            put(me, wanted, "first_name", profile.getFirstName());
            put(me, wanted, "last_name", profile.getLastName());
            put(me, wanted, "name", profile.getName());
            put(me, wanted, "email", profile.getEmail());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }

    private static void put(JSONObject me, List<String> wanted, String key, String value) throws JSONException {
        if (value != null && (wanted == null || wanted.contains(key))) {
            me.put(key, value);
        }
    }
}
