package com.ixlerel.apk.nuk_project.ALghazali.INS;

/**
 * One track of a playlist: its location is a file path or a URL.
 */
public class AudioItem {
    final String title;
    final String location;
    final String description;
    final String type;

    AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
