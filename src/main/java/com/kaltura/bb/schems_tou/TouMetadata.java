/*
 * JAXB root class for a metadata document made of repeated sharedRepository entries, each holding
 * a user id, a category id and a time in that element order.
 */
package com.kaltura.bb.schems_tou;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sharedRepository"
})
@XmlRootElement(name = "metadata")
public class TouMetadata {

    // Has no @XmlElement, so the element name defaults to the field name, sharedRepository.
    protected List<SharedRepository> sharedRepository;

    // Creates the list lazily and returns it live, so entries are added to it directly; never
    // null.
    public List<SharedRepository> getSharedRepository() {
        if (sharedRepository == null) {
            sharedRepository = new ArrayList<SharedRepository>();
        }
        return this.sharedRepository;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "userId",
        "categoryId",
        "time"
    })
    public static class SharedRepository {

        // Each child is optional and stays null until it is set or read from XML.
        protected TextType userId;
        protected TextType categoryId;
        protected DateType time;

        public TextType getUserId() {
            return userId;
        }

        public void setUserId(TextType value) {
            this.userId = value;
        }

        public TextType getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(TextType value) {
            this.categoryId = value;
        }

        public DateType getTime() {
            return time;
        }

        public void setTime(DateType value) {
            this.time = value;
        }

    }

}
