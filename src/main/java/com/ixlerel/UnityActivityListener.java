package com.ixlerel;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base of every module's listener. The Unity host activity creates the listeners and feeds them
 * its lifecycle; each method does nothing unless a module overrides it.
 */
public class UnityActivityListener {

    /**
     * icicle is the saved state the host activity passes on, null on a fresh start.
     */
    public void onCreate(Bundle icicle) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * Every module gets every result, so an override checks requestCode itself.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
