package dev.musicplayer.model;

/** Something that opens as a page of tracks: an artist, album, playlist or station. */
public record MusicEntity(Kind kind, String id, String title, String subtitle, String coverUrl) {

    public enum Kind { ARTIST, ALBUM, PLAYLIST, STATION }

    /** The user's own playlists. */
    public static final MusicEntity MINE = new MusicEntity(Kind.PLAYLIST, "mine", "", "", null);

    public boolean isMine() {
        return this.equals(MINE);
    }
}
