/*
 * Stand-in for the Facebook SDK's Session, a sign-in service that is not rebuilt here. Only the
 * members that enTaxi calls. Nothing in the app opens a session, so none is ever active.
 */
package com.facebook;

public class Session {

    private static Session activeSession;

    public static Session getActiveSession() {
        return activeSession;
    }

    public void closeAndClearTokenInformation() {
        if (activeSession == this) activeSession = null;
    }
}
