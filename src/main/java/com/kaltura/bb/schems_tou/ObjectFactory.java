/*
 * JAXB registry for this package: it returns new, empty instances of TouMetadata, its nested
 * SharedRepository entry, TextType and DateType for the context to fill while unmarshalling.
 */
package com.kaltura.bb.schems_tou;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public TouMetadata createMetadata() {
        return new TouMetadata();
    }

    public TouMetadata.SharedRepository createMetadataSharedRepository() {
        return new TouMetadata.SharedRepository();
    }

    public TextType createTextType() {
        return new TextType();
    }

    public DateType createDateType() {
        return new DateType();
    }

}
