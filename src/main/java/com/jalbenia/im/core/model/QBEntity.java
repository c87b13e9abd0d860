package com.jalbenia.im.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the server entities: a String id and the creation and update times in milliseconds.
 */
public class QBEntity implements Serializable {

    protected String id;

    @SerializedName("created_at")
    protected long createdAt;

    @SerializedName("updated_at")
    protected long updatedAt;

    public QBEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * The creation time as "yyyy-MM-dd HH:mm:ss", or null when it was never set.
     */
    public String getFCreatedAt() {
        return format(createdAt);
    }

    /**
     * The update time as "yyyy-MM-dd HH:mm:ss", or null when it was never set.
     */
    public String getFUpdatedAt() {
        return format(updatedAt);
    }

    /**
     * Copies the id and both times onto the other entity.
     */
    public void copyFieldsTo(QBEntity entity) {
        entity.setId(id);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
    }

    /**
     * Entities of one class are equal when their ids are (a user in two lists, the caller among the opponents).
     */
    @Override
    public boolean equals(Object o) {
        return this == o || o != null && o.getClass() == getClass() && id != null && id.equals(((QBEntity) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    private static String format(long time) {
        if (time == 0) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }
}
