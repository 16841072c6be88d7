/*
 * JAXB root class for a metadata document, written in propOrder: three repeatable elements kept as
 * lists of TextType, then one optional Clippable element. The lists have no setters, so callers
 * fill the list that each getter returns.
 */
package com.kaltura.bb.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "courseVisibility",
    "courseFeatured",
    "displayembedpercourse",
    "clippable"
})
@XmlRootElement(name = "metadata")
public class Metadata {

    @XmlElement(name = "CourseVisibility")
    protected List<TextType> courseVisibility;
    @XmlElement(name = "CourseFeatured")
    protected List<TextType> courseFeatured;
    @XmlElement(name = "Displayembedpercourse")
    protected List<TextType> displayembedpercourse;
    // Single element, unlike the three lists; it stays null until set.
    @XmlElement(name = "Clippable")
    protected TextType clippable;

    // Creates the list on first call and returns the field itself, so the caller's changes are
    // what gets marshalled; the result is never null. The other two list getters work the same
    // way.
    public List<TextType> getCourseVisibility() {
        if (courseVisibility == null) {
            courseVisibility = new ArrayList<TextType>();
        }
        return this.courseVisibility;
    }

    public List<TextType> getCourseFeatured() {
        if (courseFeatured == null) {
            courseFeatured = new ArrayList<TextType>();
        }
        return this.courseFeatured;
    }

    public List<TextType> getDisplayembedpercourse() {
        if (displayembedpercourse == null) {
            displayembedpercourse = new ArrayList<TextType>();
        }
        return this.displayembedpercourse;
    }

    public TextType getClippable() {
        return clippable;
    }

    public void setClippable(TextType value) {
        this.clippable = value;
    }

}
