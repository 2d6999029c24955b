/*
 * Stand-in for LibVLC's IMedia: only the video track's description that players read.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    class VideoTrack {
        public int width;
        public int height;
        public int bitrate;
        public String codec;
    }
}
