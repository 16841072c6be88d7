/*
 * JAXB root class for a metadata document made of repeated ClipPermission elements held as plain
 * strings. The getter creates the list lazily and returns the field itself, so callers add
 * permissions to it directly.
 */
package com.kaltura.bb.schema_clipping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "clipPermission"
})
@XmlRootElement(name = "metadata")
public class EntryClipperOptionsMetadata {

    @XmlElement(name = "ClipPermission")
    protected List<String> clipPermission;

    public List<String> getClipPermission() {
        if (clipPermission == null) {
            clipPermission = new ArrayList<String>();
        }
        return this.clipPermission;
    }

}
