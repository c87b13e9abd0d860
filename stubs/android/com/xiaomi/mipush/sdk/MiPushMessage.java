// Stand-in for the Xiaomi MiPush SDK (not served by any registry): a received push message.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
    /**
     * Unlike the SDK class, this stub has no setter for content or notified, so they stay null and
     * false.
     */
    private String content;
    private String description;
    private boolean notified;
    private final HashMap<String, String> extra = new HashMap<String, String>();

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isNotified() {
        return notified;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return "MiPushMessage{description=" + description + ", content=" + content + ", notified=" + notified
                + ", extra=" + extra + "}";
    }
}
