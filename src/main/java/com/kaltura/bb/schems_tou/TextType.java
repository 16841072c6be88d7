/*
 * JAXB binding for the textType in the schems_tou package. Under field access, the one @XmlValue
 * field holds the element's text, read and written through the accessors.
 */
package com.kaltura.bb.schems_tou;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Maps the element's text content directly to a string.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "textType", propOrder = {
    "value"
})
public class TextType {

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
