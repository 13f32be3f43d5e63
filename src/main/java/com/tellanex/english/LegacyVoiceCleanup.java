package com.tellanex.english;

import java.io.File;

/**
 * Removes voice audio that the current cache can no longer reach: in files/audio, speech is kept
 * only as "<sha256>.mp3" files (CloudClient.path) of more than 64 bytes, so files of older voice
 * caches under other names, and unusable short ones, are deleted.
 */
final class LegacyVoiceCleanup {
    private LegacyVoiceCleanup() {}

    static void run(LumaApp app) {
        File[] files = new File(app.getFilesDir(), "audio").listFiles();
        if (files == null) return;
        // AtomicFile's ".new"/".bak" companions of a current file may belong to a write in progress.
        for (File file : files)
            if (!file.getName().matches("[0-9a-f]{64}\\.mp3(\\.new|\\.bak)?")
                    || file.getName().endsWith(".mp3") && file.length() <= 64) file.delete();
    }
}
