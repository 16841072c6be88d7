/*
 * Round-trips XML through JAXB for three metadata classes, checking both the parsed values and the
 * text written back. Each test parses a small document, reads fields off the result, then checks
 * that marshalling the same object again gives the same element sequence.
 */
package com.kaltura.bb.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kaltura.bb.schema_clipping.EntryClipperOptionsMetadata;
import com.kaltura.bb.schems_tou.TouMetadata;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

class MetadataBindingTest {

    /**
     * The unmarshaller returns Object, so the cast to T is unchecked; the marshalled text goes to
     * out so the caller can inspect it.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(Class<T> type, String xml, StringWriter out) throws Exception {
        JAXBContext context = JAXBContext.newInstance(type);
        T value = (T) context.createUnmarshaller().unmarshal(new StringReader(xml));
        // Marshals the parsed object itself, so one call tests both directions.
        context.createMarshaller().marshal(value, out);
        return value;
    }

    @Test
    void metadataUnmarshalsAndMarshalsBack() throws Exception {
        StringWriter out = new StringWriter();
        // Repeated CourseVisibility elements become a list in document order, so index 1 holds
        // _2_1.
        Metadata metadata = roundTrip(Metadata.class, "<metadata><CourseVisibility>_1_1</CourseVisibility>"
                + "<CourseVisibility>_2_1</CourseVisibility><Clippable>Yes</Clippable></metadata>", out);
        assertEquals("_2_1", metadata.getCourseVisibility().get(1).getValue());
        assertEquals("Yes", metadata.getClippable().getValue());
        // A substring check, since the marshaller also writes an XML declaration and the root
        // element around this sequence.
        assertTrue(out.toString().contains("<CourseVisibility>_1_1</CourseVisibility><CourseVisibility>_2_1</CourseVisibility><Clippable>Yes</Clippable>"));
    }

    @Test
    void touMetadataUnmarshalsAndMarshalsBack() throws Exception {
        StringWriter out = new StringWriter();
        TouMetadata metadata = roundTrip(TouMetadata.class, "<metadata><sharedRepository><userId>ann</userId>"
                + "<categoryId>12</categoryId><time>1700000000</time></sharedRepository></metadata>", out);
        TouMetadata.SharedRepository repository = metadata.getSharedRepository().get(0);
        assertEquals("ann", repository.getUserId().getValue());
        assertEquals(1700000000L, repository.getTime().getValue());
        assertTrue(out.toString().contains("<userId>ann</userId><categoryId>12</categoryId><time>1700000000</time>"));
    }

    @Test
    void clipperMetadataUnmarshalsAndMarshalsBack() throws Exception {
        StringWriter out = new StringWriter();
        EntryClipperOptionsMetadata metadata = roundTrip(EntryClipperOptionsMetadata.class,
                "<metadata><ClipPermission>Owner</ClipPermission><ClipPermission>Everyone</ClipPermission></metadata>", out);
        // Both repeated ClipPermission elements are kept.
        assertEquals(2, metadata.getClipPermission().size());
        assertTrue(out.toString().contains("<ClipPermission>Owner</ClipPermission><ClipPermission>Everyone</ClipPermission>"));
    }
}
