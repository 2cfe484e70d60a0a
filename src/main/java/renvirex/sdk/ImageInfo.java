package renvirex.sdk;

/** Describes the image p2ptransdk.updateimage is given. */
public class ImageInfo {
}
