package com.ixlerel.apk.nuk_project.ALghazali.INS;

/**
 * Metadata of one track as the retriever reads it; a field it does not find is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;
    final String year;

    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
