package dev.musicplayer.model;

/**
 * One playable track of any platform. {@code provider} is the platform id
 * ({@link Platform#id}); null means Yandex Music.
 */
public record Track(String id, String title, String artist, String album, long durationMs,
                    String coverUrl, String provider) {
}
