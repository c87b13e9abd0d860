// Stand-in for small-video-record2 (com.mabeijianxi.smallvideorecord2, not served by any registry): recording settings.
package com.mabeijianxi.smallvideorecord2.model;

import java.io.Serializable;

/**
 * Settings of one short-video recording, made with the builder.
 */
public class MediaRecorderConfig implements Serializable {

    private final boolean fullScreen;
    private final int recordTimeMax;
    private final int recordTimeMin;
    private final int maxFrameRate;
    private final int videoBitrate;
    private final int smallVideoHeight;
    private final int captureThumbnailsTime;

    /**
     * Only the minimum record time and the video height can be read back from this stub; the other
     * settings are stored and never read, whereas the library's recorder records with them.
     */
    private MediaRecorderConfig(Buidler builder) {
        fullScreen = builder.fullScreen;
        recordTimeMax = builder.recordTimeMax;
        recordTimeMin = builder.recordTimeMin;
        maxFrameRate = builder.maxFrameRate;
        videoBitrate = builder.videoBitrate;
        smallVideoHeight = builder.smallVideoHeight;
        captureThumbnailsTime = builder.captureThumbnailsTime;
    }

    /**
     * @return milliseconds
     */
    public int getRecordTimeMin() {
        return recordTimeMin;
    }

    public int getSmallVideoHeight() {
        return smallVideoHeight;
    }

    public static class Buidler {

        private boolean fullScreen;
        private int recordTimeMax;
        private int recordTimeMin;
        private int maxFrameRate;
        private int videoBitrate;
        private int smallVideoHeight;
        private int captureThumbnailsTime;

        public Buidler fullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        /**
         * @param recordTimeMax milliseconds
         */
        public Buidler recordTimeMax(int recordTimeMax) {
            this.recordTimeMax = recordTimeMax;
            return this;
        }

        /**
         * @param recordTimeMin milliseconds
         */
        public Buidler recordTimeMin(int recordTimeMin) {
            this.recordTimeMin = recordTimeMin;
            return this;
        }

        public Buidler maxFrameRate(int maxFrameRate) {
            this.maxFrameRate = maxFrameRate;
            return this;
        }

        public Buidler videoBitrate(int videoBitrate) {
            this.videoBitrate = videoBitrate;
            return this;
        }

        public Buidler smallVideoHeight(int smallVideoHeight) {
            this.smallVideoHeight = smallVideoHeight;
            return this;
        }

        public Buidler captureThumbnailsTime(int captureThumbnailsTime) {
            this.captureThumbnailsTime = captureThumbnailsTime;
            return this;
        }

        public MediaRecorderConfig build() {
            return new MediaRecorderConfig(this);
        }
    }
}
