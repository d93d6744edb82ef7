package dev.musicplayer.model;

import java.util.List;

/** An opened entity: its tracks, or the entities it lists (e.g. the user's playlists). */
public record Page(MusicEntity source, List<Track> tracks, List<MusicEntity> entities) {
}
