// Stand-in for EA's SDK MIDlet base class, which is not available; only the members the game calls.
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

public abstract class SDKMIDlet extends MIDlet {
    private static SDKMIDlet instance;

    protected SDKMIDlet() {
        instance = this;
    }

    // Application property from the JAD/manifest, "" when missing.
    public static String a(String key) {
        String value = instance.getAppProperty(key);
        return value == null ? "" : value;
    }

    // Ends the application: the game is released after the current frame, then notifyDestroyed().
    public static void c() {
        instance.exitGame();
    }

    // Called on the game thread from inside an update: stop the loop, release, notifyDestroyed.
    protected abstract void exitGame();
}
