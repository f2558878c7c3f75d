/*
 * Stand-in for the Facebook SDK's AccessTokenTracker: tracking starts when it is made, and until
 * stopTracking() it is told of every change of the current AccessToken.
 */
package com.facebook;

public abstract class AccessTokenTracker {

    public AccessTokenTracker() {
        synchronized (AccessToken.class) {
            AccessToken.TRACKERS.add(this);
        }
    }

    public void stopTracking() {
        synchronized (AccessToken.class) {
            AccessToken.TRACKERS.remove(this);
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
