package dev.musicplayer.lunify;

import dev.musicplayer.MusicPlayerMod;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/** Which servers count as a Lunify radio.
 *
 *  A server matches when:
 *
 *    1. its host is the main domain or a subdomain of it, or
 *    2. its host is one of the player's extra servers in the config, or
 *    3. its host resolves to an address of the main host or of one of those extra servers. */
public final class LunifyServers {
    public static final String MAIN_HOST = "play.musichub.example";
    private static final String DOMAIN = "musichub.example";

    private LunifyServers() {}

    // ---- is THIS game a Lunify server ----

    /** True or false when known; null while the address lookup for this host is still pending. */
    public static Boolean current() {
        if (Boolean.getBoolean("lunify.test.anyServer")) return true;
        ServerData data = Minecraft.getInstance().getCurrentServer();
        if (data == null || data.ip == null) return false; // no remote server
        String host = host(data.ip);
        if (byName(host)) return true; // settled locally, instantly
        // Otherwise compare resolved addresses on a background thread and remember the result per host.
        if (!host.equals(checkedHost)) {
            checkedHost = host;
            checkedResult = null;
            Thread t = new Thread(() -> {
                boolean same = sameAddress(host);
                if (host.equals(checkedHost))
                    checkedResult = same;
            }, "lunifymusic-dns");
            t.setDaemon(true);
            t.start();
        }
        return checkedResult;
    }

    private static volatile String checkedHost;
    private static volatile Boolean checkedResult;

    /** Settled from the host string alone, without ever touching DNS. */
    private static boolean byName(String host) {
        if (host.equals(DOMAIN) || host.endsWith("." + DOMAIN)) return true;
        for (String server : LunifyConfig.get().servers)
            if (host.equalsIgnoreCase(host(server))) return true;
        return false;
    }

    /** True when the host resolves to an address of the main host or of one of the configured servers. */
    private static boolean sameAddress(String host) {
        try {
            Set<String> ours = new HashSet<>();
            for (InetAddress a : InetAddress.getAllByName(MAIN_HOST))
                ours.add(a.getHostAddress());
            for (String server : LunifyConfig.get().servers) { // plus every name the player trusts
                try {
                    for (InetAddress a : InetAddress.getAllByName(host(server)))
                        ours.add(a.getHostAddress());
                } catch (Exception ignored) {}
            }
            return Arrays.stream(InetAddress.getAllByName(host))
                    .anyMatch(a -> ours.contains(a.getHostAddress()));
        } catch (Exception e) {
            MusicPlayerMod.LOGGER.debug("Lunify radio: cannot resolve {}", host, e);
            return false;
        }
    }

    /** Just the host: no port, no IPv6 brackets, no trailing dot, lower case. */
    static String host(String address) {
        String a = address.trim().toLowerCase(Locale.ROOT);
        if (a.startsWith("[")) { // [::1]:25565
            int end = a.indexOf(']');
            return end > 0 ? a.substring(1, end) : a;
        }
        int colon = a.lastIndexOf(':');
        if (colon > 0 && a.indexOf(':') == colon) a = a.substring(0, colon); // one colon: host:port
        if (a.endsWith(".")) a = a.substring(0, a.length() - 1);
        return a;
    }
}
