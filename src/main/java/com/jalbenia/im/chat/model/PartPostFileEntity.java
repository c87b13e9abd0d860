package com.jalbenia.im.chat.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to the start of a chunked upload:
 * {"data":{"hasNext":true,"resourceUrl":"...","uploadedChunks":[1,2]}}. hasNext is false once the
 * server holds every chunk, and resourceUrl is then the finished file.
 */
public class PartPostFileEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private boolean hasNext;
        private String resourceUrl;
        /** Numbers (from 1) of the chunks the server already holds. */
        private List<Integer> uploadedChunks = new ArrayList<Integer>();

        public boolean isHasNext() {
            return hasNext;
        }

        public String getResourceUrl() {
            return resourceUrl;
        }

        public List<Integer> getUploadedChunks() {
            return uploadedChunks;
        }
    }
}
