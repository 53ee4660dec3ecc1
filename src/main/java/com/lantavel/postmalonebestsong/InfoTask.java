/*
 * Lets a screen keep whichever lookup is running in one field and cancel it without knowing its
 * class.
 */
package com.lantavel.postmalonebestsong;

/**
 * A running track-info lookup (MetadataFetchTask, AssetInfoTask or LocalInfoTask), kept by the
 * audio screens so they can cancel it. AsyncTask.cancel implements it.
 */
interface InfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
