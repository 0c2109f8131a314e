/*
 * Callbacks for snapshot save, load and list, each reporting success, failure or error;
 * GpgsActivity.init relays every one to Unity.
 */
package com.ixlerel.google;

public interface SnapshotCallback {

    void onSaveFailed(String message);

    void onSaveError(String message);

    void onSaveComplete();

    void onLoadFailed(String message);

    void onLoadError(String message);

    void onLoadComplete(byte[] data);

    void onListFailed(String message);

    void onListError(String message);

    void onListComplete(String message);
}
