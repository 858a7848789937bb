/*
 * Plain mutable holder for one category, filled through its setters and read back through its
 * getters; no method checks or converts a value.
 */
package com.mellalio.android.sticker.models;

import java.util.ArrayList;

/**
 * A sticker category: a row of the "cats" table with its sticker links.
 */
public class Category {
    private int id;
    private String enName;
    private String faName;
    private String type;
    private String code;
    /**
     * Stays false until setBought is called.
     */
    private boolean bought;
    /**
     * Kept as the string it was set with; nothing here parses it.
     */
    private String lastUpdate;
    /**
     * Starts as an empty list, so getLinks gives a usable list before setLinks is called; getLinks
     * returns this same list, so adding to the result changes the category, and setLinks replaces
     * it with the caller's list.
     */
    private ArrayList<CategoryImage> links = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEnName() {
        return enName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public String getFaName() {
        return faName;
    }

    public void setFaName(String faName) {
        this.faName = faName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isBought() {
        return bought;
    }

    public void setBought(boolean bought) {
        this.bought = bought;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public ArrayList<CategoryImage> getLinks() {
        return links;
    }

    public void setLinks(ArrayList<CategoryImage> links) {
        this.links = links;
    }
}
