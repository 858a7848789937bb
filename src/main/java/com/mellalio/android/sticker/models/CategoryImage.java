package com.mellalio.android.sticker.models;

/**
 * One sticker of a category: a row of the "links" table, tied to its category by code.
 */
public class CategoryImage {
    private int id;
    /**
     * Equals the owning Category's code; this is how a link row is matched to its category.
     */
    private String code;
    private String url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
