/*
 * Describes one storage row in a list: its storage string, display text, icon resource id and
 * whether it is expanded. Equality is decided by the storage string alone.
 */
package com.ts.dvdplayer.bean;

public class StorageItem {
    private String storage;
    private String displayStorage;
    private int iconId;
    private boolean isExpand;

    public StorageItem() {
    }

    public StorageItem(String storage) {
        this.storage = storage;
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }

    public String getDisplayStorage() {
        return displayStorage;
    }

    public void setDisplayStorage(String displayStorage) {
        this.displayStorage = displayStorage;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is already false for null, so the null test is redundant but harmless.
        if (obj == null || !(obj instanceof StorageItem)) {
            return false;
        }

        String compareAddress = ((StorageItem) obj).getStorage();
        // A null storage on either side means unequal, so an item with null storage is not equal
        // even to itself.
        if (this.storage == null || compareAddress == null) {
            return false;
        }

        // The reference check only shortcuts the common case of the same String instance; equals
        // gives the same answer.
        return this.storage == compareAddress ? true : this.storage.equals(compareAddress);
    }

    @Override
    public String toString() {
        return "StorageItem{" +
                "storage='" + storage + '\'' +
                ", isExpand=" + isExpand +
                '}';
    }
}
