// Stand-in for the Umeng push SDK (not served by any registry): a received push message.
package com.umeng.message.entity;

public class UMessage {
    public String title;
    public String text;
    public String custom;

    @Override
    public String toString() {
        return "UMessage{title=" + title + ", text=" + text + ", custom=" + custom + "}";
    }
}
