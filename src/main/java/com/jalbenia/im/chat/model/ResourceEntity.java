package com.jalbenia.im.chat.model;

/**
 * Reply to a file upload (a whole file or one chunk): {"data":{"resourceUrl":"..."}}.
 */
public class ResourceEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        /** Where the uploaded file can be fetched from. */
        private String resourceUrl;

        public String getResourceUrl() {
            return resourceUrl;
        }
    }
}
