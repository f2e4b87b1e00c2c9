// Stand-in for Firebase Performance's FirebasePerfUrlConnection: firebase-perf isn't served; no network traces are taken, so the connection is handed back as it is.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
