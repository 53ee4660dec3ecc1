/*
 * Groups the callback type that MetadataFetchTask reports through; it has no other members.
 */
package com.lantavel.postmalonebestsong;

/**
 * Holds the listener a stream metadata lookup (MetadataFetchTask) reports to.
 */
interface MetadataLoader {

    interface AudioItemMetadataListener {
        /**
         * The status page of the stream, or null when the lookup failed.
         */
        void onLoaded(LoadResult result);

        /**
         * Called before onLoaded(null) with the stream url the lookup was given and one of the
         * MetadataFetchTask.ERROR_* codes.
         */
        void onError(String url, int code);
    }
}
