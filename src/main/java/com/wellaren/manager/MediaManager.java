package com.wellaren.manager;

/** What the media player screen is to play. */
public final class MediaManager {
    public String url;
    public String title;
    public boolean isVideo;

    public void setMedia(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }
}
