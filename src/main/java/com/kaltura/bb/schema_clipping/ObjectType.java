/*
 * JAXB binding for the clipping schema's objectType. Under field access, its single @XmlValue
 * field holds the element's whole text, read and written through the plain accessors.
 */
package com.kaltura.bb.schema_clipping;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Maps the element's text content directly to a string.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectType", propOrder = {
    "value"
})
public class ObjectType {

    // No other field is bound, so the type carries text and nothing else.
    @XmlValue
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
