/*
 * Stand-in for the native library (libffmpeg_mediametadataretriever_jni) behind the served
 * FFmpegMediaMetadataRetriever AAR, which is built for Android only. The AAR's Java class stays; under
 * Robolectric (registered in robolectric.properties) its System.loadLibrary is a no-op, and this
 * shadow answers the native calls the media list makes from the app's own AviDecoder.
 */
package wseemann.media;

import com.belveza.yeeplane.activity.fpvHT.util.AviDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(FFmpegMediaMetadataRetriever.class)
public class ShadowFFmpegMediaMetadataRetriever {
    private AviDecoder decoder;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        if (decoder != null)
            decoder.release();
        decoder = new AviDecoder(null);
        decoder.setDataSource(path);
        decoder.prepare();
    }

    @Implementation
    protected String extractMetadata(String key) {
        // Other keys give null here; the library also reports, say, video width.
        return FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION.equals(key) ? decoder.getDuration() : null;
    }

    // The app asks only for a representative frame (time -1): the first one serves.
    @Implementation
    protected byte[] _getFrameAtTime(long timeUs, int option) throws IOException {
        return decoder.readFrame(0);
    }
}
