/*
 * Declares a saved location entry with a read-only id, a name, a directory path, file extensions
 * and a MIME type. The annotations sit on the setters, not the getters, and give each field a
 * label resource and a position from 1 to 4. Name and location are marked as the two list item
 * texts, and location uses FileChooserFragment as its lookup.
 */
package com.telvonia.download.dao;

import com.telvonia.db.annotation.Label;
import com.telvonia.db.annotation.ListItemText1;
import com.telvonia.db.annotation.ListItemText2;
import com.telvonia.db.annotation.Lookup;
import com.telvonia.db.annotation.Order;
import com.telvonia.filechooser.FileChooserFragment;

public interface LocationsDAO {

    long getId();

    String getName();
    @ListItemText1
    @Label(2131099745) @Order(1)
    public void setName(String name);

    public String getLocation();

    @ListItemText2
    @Label(2131099746) @Order(2)
    @Lookup(FileChooserFragment.class)
    public void setLocation(String location);

    String getExtensions();
    @Label(2131099743) @Order(3)
    public void setExtensions(String value);

    String getMimeType();
    @Label(2131099744) @Order(4)
    public void setMimeType(String type);

}
