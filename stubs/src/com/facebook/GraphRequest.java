// Stand-in for the Facebook SDK's GraphRequest: answers, on the main thread, the two Graph
// calls the app makes, from FacebookAccount: GET me (the asked-for fields the account has, email
// only when granted; id,name when no fields are asked) and DELETE me/permissions ({"success":true}).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account is read and answer() is built only when the posted runnable runs on the main looper,
 * so an unserved path throws at delivery, not in executeAsync.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = new GraphResponse(answer());
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject answer() {
        String path = graphPath.replaceAll("^/+|/+$", "");
        JSONObject object = new JSONObject();
        try {
            if (httpMethod == HttpMethod.DELETE && path.equals("me/permissions")) {
                object.put("success", true);
            } else if (httpMethod == HttpMethod.GET && path.equals("me")) {
                Properties account = FacebookAccount.get();
                String fields = parameters == null ? "id,name" : parameters.getString("fields", "id,name");
                for (String field : fields.split(",")) {
                    String value = account.getProperty(field.trim());
                    if (value != null && (!field.trim().equals("email")
                            || accessToken.getPermissions().contains("email"))) {
                        object.put(field.trim(), value);
                    }
                }
            } else {
                // The real SDK would send this request to the server and report a failure in the
                // response's error rather than throw; here the exception escapes the posted
                // runnable.
                throw new FacebookException("Not served by the stand-in: " + httpMethod + " " + graphPath);
            }
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
        return object;
    }
}
