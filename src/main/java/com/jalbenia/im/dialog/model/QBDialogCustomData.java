package com.jalbenia.im.dialog.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The custom "data" object of a dialog: the name of its class and its other fields by name.
 */
public class QBDialogCustomData implements Serializable {

    @SerializedName("class_name")
    private String className;

    private HashMap<String, Object> fields = new HashMap<String, Object>();

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * The live map of fields; a put changes this object.
     */
    public Map<String, Object> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return "QBDialogCustomData{class_name=" + className + ", fields=" + fields + "}";
    }
}
