// Stand-in for org.mediasoup.droid.MediasoupClient of the mediasoup client library (native code,
// can't run on the JVM): nothing native is loaded here.
package org.mediasoup.droid;

import android.content.Context;

public class MediasoupClient {
    public static void initialize(Context context) {
    }
}
