/*
 * Keeps threshold entries in one XML file through Jackson's XmlMapper. save copies each entry's
 * id, count, interval unit type and values into XML beans and writes them indented, replacing the
 * whole file. load rebuilds entries from those same four fields.
 */
package msh.app.lib.protector;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.protector.dto.ThresholdEntries;
import msh.app.lib.protector.dto.ThresholdEntry;
import msh.app.lib.protector.xml.ThresholdEntriesXml;
import msh.app.lib.protector.xml.ThresholdEntryXml;

@RequiredArgsConstructor
@Slf4j
public class ThresholdXmlFileStorage implements ThresholdStorage {

    /**
     * load reads this file and save overwrites it; the file need not exist yet.
     */
    private final File thresholdFile;

    private static ThresholdEntriesXml map (ThresholdEntries thresholdEntries) {
        ThresholdEntriesXml result = new ThresholdEntriesXml();
        thresholdEntries.forEach(thresholdEntry -> result.add(
                new ThresholdEntryXml(thresholdEntry.getId(), thresholdEntry.getCount(),
                    thresholdEntry.getIntervalUnitType(), thresholdEntry.getValues())
            )
        );
        return result;
    }

    @Override
    public void save (ThresholdEntries thresholdEntries) {
        try {
            File parent = thresholdFile.getParentFile();
            // A bare file name has no parent, so no directory is created for it.
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            XmlMapper xmlMapper = new XmlMapper();
            xmlMapper.enable(SerializationFeature.INDENT_OUTPUT);
            String xmlString = xmlMapper.writeValueAsString(map(thresholdEntries));
            // try-with-resources closes the writer even if writing fails. Any failure of the save,
            // including creating directories, is rethrown unchecked so the caller sees it.
            try (var bufferedWriter = new BufferedWriter(new FileWriter(thresholdFile))) {
                bufferedWriter.write(xmlString);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public ThresholdEntries load () {
        ThresholdEntries thresholdEntries = new ThresholdEntries();
        try {
            // A missing file is treated as having no entries yet, not as an error.
            if (!this.thresholdFile.exists()) {
                return thresholdEntries;
            }
            XmlMapper xmlMapper = new XmlMapper();
            ThresholdEntriesXml thresholdEntriesXml = xmlMapper.readValue(this.thresholdFile, ThresholdEntriesXml.class);
            thresholdEntriesXml.getThresholdEntryXmlList().forEach(thresholdEntryXml ->
                thresholdEntries.add(
                    ThresholdEntry
                        .builder()
                        .id(thresholdEntryXml.getId())
                        .count(thresholdEntryXml.getCount())
                        .intervalUnitType(thresholdEntryXml.getIntervalUnitType())
                        .values(thresholdEntryXml.getValues())
                        .build()
                )
            );
        } catch (Exception ex) {
            // Read or parse failures are only logged, so load then returns the entries added
            // before the failure. That is none when the file cannot be parsed at all.
            log.error(ex.getMessage(), ex);
        }
        return thresholdEntries;
    }

}
