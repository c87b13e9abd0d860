package com.jalbenia.im.server.auth.model;

/**
 * The reply to a version check: whether a newer version exists, must be installed, and where its
 * package is.
 */
public class NewVersionInfoRespModel extends SimpleResponseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private boolean update;
        private boolean constraint;
        private int versionCode;
        private String newVersion;
        private String apkFileUrl;

        public boolean isUpdate() {
            return update;
        }

        public boolean isConstraint() {
            return constraint;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getNewVersion() {
            return newVersion;
        }

        public String getApkFileUrl() {
            return apkFileUrl;
        }
    }
}
