/*
 * JAXB registry for this package; createMetadata builds an EntryClipperOptionsMetadata for the
 * metadata root element, and each other method returns a new, empty instance.
 */
package com.kaltura.bb.schema_clipping;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public EntryClipperOptionsMetadata createMetadata() {
        return new EntryClipperOptionsMetadata();
    }

    public TextType createTextType() {
        return new TextType();
    }

    public DateType createDateType() {
        return new DateType();
    }

    public ObjectType createObjectType() {
        return new ObjectType();
    }

}
