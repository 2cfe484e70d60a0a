package com.dormenix.other;

import java.util.ArrayList;
import java.util.List;

/**
 * Video modes of the camera. The capability word has one bit per mode of MODES (bit 0 = first);
 * parseCapability keeps the modes the camera supports, and the other methods index that list.
 */
public class PreviewModeParseUtils {
    /** resolution code (0 = 640x360, 1 = 1280x720, 2 = 1920x1080), fps, bitrate in kbit/s */
    static final int[][] MODES = {{0, 15, 1024}, {0, 25, 1536}, {1, 15, 2048}, {1, 25, 4096}, {2, 15, 4096}, {2, 25, 8192}};
    static final String[] SIZES = {"640x360", "1280x720", "1920x1080"};
    private final List<int[]> modes = new ArrayList<>();

    /** type 0 = preview modes, 1 = record modes; both come from the same table. */
    public void parseCapability(int capability, int type) {
        modes.clear();
        for (int i = 0; i < MODES.length; i++) {
            // Example: capability 10 (binary 1010) keeps MODES[1] and MODES[3]: 640x360 at 25 fps
            // and 1280x720 at 25 fps.
            if ((capability & (1 << i)) != 0) modes.add(MODES[i]);
        }
    }

    public String[] getShowArray() {
        String[] show = new String[modes.size()];
        // Entries like "1280x720 25fps", in the same order as the indexes the getters take.
        for (int i = 0; i < show.length; i++) show[i] = SIZES[modes.get(i)[0]] + " " + modes.get(i)[1] + "fps";
        return show;
    }

    /** Index of the mode with this resolution and fps (the nearest bitrate among them), 0 if none. */
    public int getShowArrayPosition(int resolution, int fps, int bitrate) {
        // Also 0 when no mode is kept; the getters then throw IndexOutOfBoundsException.
        int best = 0;
        for (int i = 0; i < modes.size(); i++) {
            int[] m = modes.get(i);
            // The first match replaces the default 0; later matches replace it only with a
            // strictly closer bitrate, so ties keep the earlier mode.
            if (m[0] == resolution && m[1] == fps && (modes.get(best)[0] != resolution || modes.get(best)[1] != fps
                    || Math.abs(m[2] - bitrate) < Math.abs(modes.get(best)[2] - bitrate))) best = i;
        }
        return best;
    }

    public int getResolution(int index) {
        return modes.get(index)[0];
    }

    public int getFPS(int index) {
        return modes.get(index)[1];
    }

    public int getBitrate(int index) {
        return modes.get(index)[2];
    }
}
