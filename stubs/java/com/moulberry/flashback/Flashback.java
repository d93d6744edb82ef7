package com.moulberry.flashback;

// Stand-in for the Flashback replay mod (not available here): whether a replay plays or exports.
public final class Flashback {
    private Flashback() {}

    /** Set while a recording is replayed (or exported). */
    public static volatile boolean replaying, exporting;

    public static boolean isInReplay() { return replaying; }

    public static boolean isExporting() { return exporting; }
}
