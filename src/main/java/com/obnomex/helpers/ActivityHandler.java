/*
 * Callback a list fragment invokes on its host once a load is done.
 */
package com.obnomex.helpers;

/**
 * Told by a list fragment when a load has finished.
 */
public interface ActivityHandler {
    void onLoadFinished();
}
