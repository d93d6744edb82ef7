package dev.musicplayer.util;

import dev.musicplayer.MusicPlayerMod;

import java.awt.Desktop;
import java.net.URI;

/** Opens a link in the user's browser. */
public final class Browser {
    private Browser() {}

    /** The system browser through {@link Desktop}, else {@code xdg-open}; a failure is only logged. */
    public static void open(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            } else {
                new ProcessBuilder("xdg-open", url).inheritIO().start();
            }
        } catch (Exception e) {
            MusicPlayerMod.LOGGER.warn("Could not open the browser for {}", url, e);
        }
    }
}
