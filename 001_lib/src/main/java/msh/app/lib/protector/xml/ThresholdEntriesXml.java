/*
 * Gives the threshold entries a shape for Jackson XML: a thresholdEntries root element whose
 * entries are filled in through add, one ThresholdEntryXml per entry.
 */
package msh.app.lib.protector.xml;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import lombok.Getter;

/**
 * XML form of the threshold entries: the root element holds one thresholdEntry element an entry.
 */
@Getter
@JacksonXmlRootElement(localName = "thresholdEntries")
public class ThresholdEntriesXml {

    /**
     * Without wrapping, each entry is written as a thresholdEntry element straight under the root
     * instead of inside an extra list element.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "thresholdEntry")
    private final List<ThresholdEntryXml> thresholdEntryXmlList = new ArrayList<>();

    public void add(ThresholdEntryXml entry) {
        thresholdEntryXmlList.add(entry);
    }
}
