/*
 * JAXB registry for this package; each method returns a new, empty instance of one bound type,
 * with Metadata standing for the metadata root element.
 */
package com.kaltura.bb.schema;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public ObjectType createObjectType() {
        return new ObjectType();
    }

    public DateType createDateType() {
        return new DateType();
    }

    public TextType createTextType() {
        return new TextType();
    }

    public Metadata createMetadata() {
        return new Metadata();
    }

}
