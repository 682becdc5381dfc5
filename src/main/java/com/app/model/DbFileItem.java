/*
 * One row of the file table: a database file with its name, its size in KB and a selected flag
 * that the checkbox column binds to and the export filters on.
 */
package com.app.model;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class DbFileItem {
    private final File file;
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    public DbFileItem(File file) {
        this.file = file;
    }

    public File getFile() { return file; }
    public String getName() { return file.getName(); }
    public Long getSizeKb() { return file.length() / 1024; }

    public BooleanProperty selectedProperty() { return selected; }
    public boolean isSelected() { return selected.get(); }
    public void setSelected(boolean value) { selected.set(value); }
}
