// Stand-in for ExoPlayer's MediaSource (media engine, not served): here only the media's Uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public class MediaSource {
    private final Uri mUri;

    public MediaSource(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
}
