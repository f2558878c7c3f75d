/*
 * Stand-in for the Facebook SDK's AccessToken (a hosted sign-in service that can't be had here).
 * A token is issued for the device's Facebook account when LoginButton signs it in; the current
 * token is static, and changing it notifies every live AccessTokenTracker.
 */
package com.facebook;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AccessToken {
    private static final Map<String, AccessToken> ISSUED = new HashMap<>();
    private static AccessToken current;
    static final List<AccessTokenTracker> TRACKERS = new ArrayList<>();

    private final String token;
    private final String userId;
    private final JSONObject profile;

    private AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.userId = profile.optString("id");
        this.profile = profile;
    }

    /** Issues a new token for an account whose profile holds its "id". */
    public static synchronized AccessToken issue(JSONObject profile) {
        AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), profile);
        ISSUED.put(accessToken.token, accessToken);
        return accessToken;
    }

    /** The token issued under this string, or null when this stand-in issued none. */
    public static synchronized AccessToken forToken(String token) {
        return ISSUED.get(token);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        List<AccessTokenTracker> trackers;
        synchronized (AccessToken.class) {
            old = current;
            current = accessToken;
            trackers = new ArrayList<>(TRACKERS);
        }
        if (old != accessToken) {
            for (AccessTokenTracker tracker : trackers) {
                tracker.onCurrentAccessTokenChanged(old, accessToken);
            }
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    JSONObject getProfile() {
        return profile;
    }

    @Override
    public String toString() {
        return "AccessToken{userId=" + userId + "}";
    }
}
