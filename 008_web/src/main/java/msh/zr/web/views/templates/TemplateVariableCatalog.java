/*
 * Defines the variables a template author can insert as a fixed tree of named groups, where each
 * variable carries a display label, the token written into the template and a sample value.
 * groups() rebuilds the tree from the constant lists on each call. sampleValues() flattens that
 * tree depth-first into an ordered token-to-sample map for previews, and sampleLists() supplies
 * row data for list placeholders. The constant lists never change, and each call returns fresh
 * collections.
 */
package msh.zr.web.views.templates;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

/** 
 * Catalog of the template variables with sample values for the preview.
 */
@UtilityClass
public final class TemplateVariableCatalog {

    /** 
     * Parameters:
     * <ol>
     * <li>Variable label.</li>
     * <li>Variable token inserted into the template.</li>
     * <li>Variable sample value, used in the template text and html preview.</li>
     * </ol> */
    public record Variable(String label, String token, String sampleValue) {}

    /** 
     * Named group of the catalog tree.
     * @param variables Variables
     * @param groups Sub Groups */
    public record Group(String name, List<Variable> variables, List<Group> groups) {

        /**
         * This is the leaf-group constructor; its empty sub-group list ends the recursion in
         * collectSamples for that branch.
         */
        public Group(String name, List<Variable> variables) {
            this(name, variables, List.of());
        }
    }

    /**
     * Both the Photo and the Photo (sized) samples use this data URI. The first tag fixes width
     * and height at 100, and the second fixes only the width.
     */
    private static final String SAMPLE_PHOTO_URI = "data:image/svg+xml;base64,PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciIHdpZHRoPSIxMDAiIGhlaWdodD0iMTAwIiB2aWV3Qm94PSIwIDAgMTAwIDEwMCI+PHJlY3Qgd2lkdGg9IjEwMCIgaGVpZ2h0PSIxMDAiIHJ4PSI4IiBmaWxsPSIjZTRlNGU5Ii8+PGNpcmNsZSBjeD0iNTAiIGN5PSIzOCIgcj0iMTYiIGZpbGw9IiNhOWE5YjIiLz48cGF0aCBkPSJNMTggOTRjMC0xOCAxNC0yOCAzMi0yOHMzMiAxMCAzMiAyOHoiIGZpbGw9IiNhOWE5YjIiLz48L3N2Zz4=";

    /** Sender */
    private static final List<Variable> USER = sortedByLabel(
            new Variable("Id", "{id}", "1001"),
            new Variable("Mail", "{mail}", "john.smith@example.com"),
            new Variable("First Name", "{firstName}", "John"),
            new Variable("Last Name", "{lastName}", "Smith"),
            new Variable("Display Name", "{displayName}", "John Smith"),
            new Variable("Photo", "{photo}",
                    "<img src=\"" + SAMPLE_PHOTO_URI + "\" width=\"100\" height=\"100\" alt=\"Photo\">"),
            new Variable("Photo (sized)", "{photo:100}",
                    "<img src=\"" + SAMPLE_PHOTO_URI + "\" width=\"100\" alt=\"Photo\">"),
            new Variable("Photo Data", "{photoData}", "data:image/svg+xml;base64,PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciIHdpZHRoPSIxMDAiIGhlaWdodD0iMTAwIiB2aWV3Qm94PSIwIDAgMTAwIDEwMCI+PHJlY3Qgd2lkdGg9IjEwMCIgaGVpZ2h0PSIxMDAiIHJ4PSI4IiBmaWxsPSIjZTRlNGU5Ii8+PGNpcmNsZSBjeD0iNTAiIGN5PSIzOCIgcj0iMTYiIGZpbGw9IiNhOWE5YjIiLz48cGF0aCBkPSJNMTggOTRjMC0xOCAxNC0yOCAzMi0yOHMzMiAxMCAzMiAyOHoiIGZpbGw9IiNhOWE5YjIiLz48L3N2Zz4="),
            new Variable("Notes", "{notes}", ""),
            new Variable("Phone Number", "{phoneNumber}", "+1 202 555 0100"),
            new Variable("Mobile Number", "{mobileNumber}", "+1 202 555 0142"),
            new Variable("Street Address", "{streetAddress}", "1 Example Street"),
            new Variable("City", "{city}", "New York"),
            new Variable("Postal Code", "{postalCode}", "10001"),
            new Variable("Country", "{country}", "United States"),
            new Variable("Job Title", "{jobTitle}", "Sales Manager"),
            new Variable("Department", "{department}", "Sales"),
            new Variable("Company", "{company}", "Example Inc."),
            new Variable("Middle Initial", "{middleInitial}", "Q"),
            new Variable("Description", "{description}", "Handles key accounts"),
            new Variable("Home Phone", "{homePhone}", "+1 202 555 0163"),
            new Variable("Pager", "{pager}", "+1 202 555 0177"),
            new Variable("Fax Number", "{faxNumber}", "+1 202 555 0188"),
            new Variable("Office", "{office}", "Building C, Room 210"),
            new Variable("State", "{state}", "New York"));

    /** Message -> General */
    private static final List<Variable> MESSAGE_GENERAL = List.of(
            new Variable("Id", "{message:id}", "msh-0001"),
            new Variable("Subject", "{message:subject}", "Quarterly update"));

    /** Message -> Size */
    private static final List<Variable> MESSAGE_SIZE = List.of(
            new Variable("In Bytes (B)", "{message:size:b}", String.valueOf(12 * 1024)),
            new Variable("In Kilobytes (kB)", "{message:size:kb}", String.valueOf(12)),
            new Variable("In Megabytes (MB)", "{message:size:mb}", String.valueOf(1)));

    /** Message -> Headers */
    private static final List<Variable> MESSAGE_HEADERS = List.of(
            new Variable("Count", "{message:headers:count}", "3"),
            new Variable("Header Name", "{message:header:PUT_HERE_HEADER_NAME}", "header value"));

    /** Message -> Attachments */
    private static final List<Variable> MESSAGE_ATTACHMENTS = List.of(
            new Variable("Attachments Count", "{message:attachments:count}", "1"),
            new Variable("Attachments Size In Bytes (B)", "{message:attachments:size:b}", String.valueOf(20 * 1024)),
            new Variable("Attachments Size In Kilobytes (kB)", "{message:attachments:size:kb}", String.valueOf(20)),
            new Variable("Attachments Size In Megabytes (MB)", "{message:attachments:size:mb}", String.valueOf(1)),
            new Variable("Attachments Filenames", "{message:attachments:filenames}", "report.pdf"),
            new Variable("Attachments Filenames Perline", "{message:attachments:filenames_perline:PREFIX}", ""));

    /** Misc */
    private static final List<Variable> MISC = List.of(
            new Variable("Random Guid", "{misc:guid}", "3f1c9a2e-0000-4a11-9b22-abcdef012345"),
            new Variable("Random MIN-MAX", "{misc:random:MIN-MAX}", "5"),
            new Variable("Random Values", "{misc:random:RED,GREEN,BLUE}", "RED"),
            new Variable("Current Date Time", "{misc:date:dd/MM/yyyy HH:mm:ss}", "07/07/2026 09:30:00"));

    /**
     * Sorts by label with upper and lower case ranked alike, and a label that is a prefix of
     * another comes first. For example, Photo, Photo (sized) and Photo Data end up in that order
     * because the opening parenthesis sorts before the letter d.
     */
    private static List<Variable> sortedByLabel(Variable... variables) {
        // Stream.toList returns an unmodifiable list, like the List.of constants used for the
        // other groups.
        return Stream.of(variables)
                .sorted(Comparator.comparing(
                        Variable::label, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /** 
     * Variable tree groups — (Sender, Message, Misc) */
    public static List<Group> groups() {
        // Message has no variables of its own, only sub-groups, so sampleValues takes its tokens
        // solely from those sub-groups. The size samples agree with each other: 12 * 1024 = 12288
        // bytes is 12 kB.
        return List.of(
                new Group("Sender", USER),
                new Group("Message", List.of(), List.of(
                        new Group("General", MESSAGE_GENERAL),
                        new Group("Size", MESSAGE_SIZE),
                        new Group("Headers", MESSAGE_HEADERS),
                        new Group("Attachments", MESSAGE_ATTACHMENTS))),
                new Group("Misc", MISC));
    }

    /** Flat token, sample value map used by the template preview. */
    public static Map<String, String> sampleValues() {
        // The LinkedHashMap keeps tree order: the sorted Sender tokens, then Message General,
        // Size, Headers and Attachments, then Misc. Any caller iterating the map for literal
        // replacement sees the tokens in that order.
        LinkedHashMap<String, String> samples = new LinkedHashMap<>();
        // A new map is built on each call, so a caller may change it without affecting later
        // calls.
        collectSamples(groups(), samples);
        return samples;
    }

    /**
     * Pre-order walk: a group's own variables are added before those of its sub-groups.
     */
    private static void collectSamples(List<Group> groups, Map<String, String> samples) {
        for (Group group : groups) {
            // putIfAbsent keeps the first sample met for a token, so if two groups shared a token,
            // the earlier group in tree order would win. Keys keep their braces, so for example
            // {firstName} maps to John.
            group.variables().forEach(variable ->
                    samples.putIfAbsent(variable.token(), variable.sampleValue()));
            collectSamples(group.groups(), samples);
        }
    }

    /** 
     * Example items for the "list" helper, keyed by list name. */
    public static Map<String, List<Map<String, String>>> sampleLists() {
        // Each row is a flat name-to-value map. The size 20480 on report.pdf equals the 20 * 1024
        // used for the attachments size sample.
        List<Map<String, String>> attachments = List.of(
                Map.of("fileName", "report.pdf", "size", "20480", "contentType", "application/pdf", "type", "attachment"),
                Map.of("fileName", "logo.png", "size", "4096", "contentType", "image/png", "type", "inline"));
        List<Map<String, String>> headers = List.of(
                Map.of("name", "Subject", "value", "Quarterly update"),
                Map.of("name", "From", "value", "john.smith@example.com"),
                Map.of("name", "To", "value", "recipient@example.com"));
        // One recipients list backs both recipient keys below, so both lists render the same two
        // rows.
        List<Map<String, String>> recipients = List.of(
                Map.of("email", "recipient@example.com", "type", "TO"),
                Map.of("email", "copy@example.com", "type", "CC"));
        // The keys are the names the list helper looks up; in TemplatePreview, a name missing from
        // this map yields null from get. Map.of rejects duplicate keys and returns an immutable
        // map, which is rebuilt on each call.
        return Map.of(
                "message:attachments", attachments,
                "message:headers", headers,
                "message:recipients", recipients,
                "message:envelope:recipients", recipients);
    }
}
