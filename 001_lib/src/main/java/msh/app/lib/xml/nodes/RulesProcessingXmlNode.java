/*
 * Converts a RulesProcessingConfig to and from a "rules-processing" DOM element. createElement
 * writes five boolean switches, two timestamps, a changed-by attribute and an optional "note"
 * child element, and parse reads them back through the config builder. Callers can use is to check
 * an element's name before handing it to parse. Parsing is lenient: a switch is off only for the
 * literal "false", empty attributes become null, and an unparseable timestamp is logged and
 * treated as absent instead of failing the whole parse.
 */
package msh.app.lib.xml.nodes;

import com.google.common.base.Strings;

import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.settings.RulesProcessingConfig;
import msh.app.lib.xml.AbstractNode;
import msh.lib.base.helpers.StringHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Slf4j
public class RulesProcessingXmlNode extends AbstractNode
{
  /**
   * Element and attribute names shared by createElement and parse; is and parseNote compare the
   * element names through StringHelper.equalsIgnoreCase.
   */
  static String NODE_NAME = "rules-processing";
  static String ENABLED_ATTR = "enabled";
  static String POLICY_ATTR = "policy";
  static String AUTORESPONDER_ATTR = "autoresponder";
  static String SIGNATURE_ATTR = "signature";
  static String DISCLAIMER_ATTR = "disclaimer";
  static String SUSPENDED_UNTIL_ATTR = "suspended-until";
  static String CHANGED_BY_ATTR = "changed-by";
  static String CHANGED_AT_ATTR = "changed-at";
  static String NOTE_NODE_NAME = "note";

  public RulesProcessingXmlNode(Element node)
  {
    super(node);
  }

  /**
   * All five switches are always written, so a saved element never falls back to the enabled
   * default. Absent dates and changed-by are written as empty attributes, which parse reads back
   * as absent.
   */
  public static Element createElement(Document doc, RulesProcessingConfig config)
  {
    Element elem = doc.createElement(NODE_NAME);
    elem.setAttribute(ENABLED_ATTR, Boolean.toString(config.isEnabled()));
    elem.setAttribute(POLICY_ATTR, Boolean.toString(config.isPolicyRulesEnabled()));
    elem.setAttribute(AUTORESPONDER_ATTR, Boolean.toString(config.isAutoresponderRulesEnabled()));
    elem.setAttribute(SIGNATURE_ATTR, Boolean.toString(config.isSignatureRulesEnabled()));
    elem.setAttribute(DISCLAIMER_ATTR, Boolean.toString(config.isDisclaimerRulesEnabled()));
    // ZonedDateTime.toString gives ISO-8601 text with offset, plus the bracketed zone id for
    // region zones, which ZonedDateTime.parse in parseDateTime accepts again.
    elem.setAttribute(SUSPENDED_UNTIL_ATTR, config.getSuspendedUntil().map(ZonedDateTime::toString).orElse(""));
    elem.setAttribute(CHANGED_BY_ATTR, config.getChangedBy().orElse(""));
    elem.setAttribute(CHANGED_AT_ATTR, config.getChangedAt().map(ZonedDateTime::toString).orElse(""));

    // A blank note is still written here, but parseNote filters blank text out, so it comes back
    // as no note.
    config.getNote().ifPresent(s ->
    {
      var noteElem = doc.createElement(NOTE_NODE_NAME);
      noteElem.setTextContent(s);
      elem.appendChild(noteElem);
    });

    return elem;
  }

  /**
   * DOM getAttribute returns "" for a missing attribute, so an element without attributes parses
   * to all switches on and every optional field null.
   */
  public static RulesProcessingConfig parse(Element element)
  {
    return RulesProcessingConfig.builder()
      .enabled(parseSwitch(element, ENABLED_ATTR))
      .policyRulesEnabled(parseSwitch(element, POLICY_ATTR))
      .autoresponderRulesEnabled(parseSwitch(element, AUTORESPONDER_ATTR))
      .signatureRulesEnabled(parseSwitch(element, SIGNATURE_ATTR))
      .disclaimerRulesEnabled(parseSwitch(element, DISCLAIMER_ATTR))
      .suspendedUntil(parseDateTime(element, SUSPENDED_UNTIL_ATTR).orElse(null))
      .changedBy(Strings.emptyToNull(element.getAttribute(CHANGED_BY_ATTR)))
      .changedAt(parseDateTime(element, CHANGED_AT_ATTR).orElse(null))
      .note(parseNote(element).orElse(null))
      .build();
  }

  /**
   * Tests only the element's own name against NODE_NAME, not its attributes or children.
   */
  public static boolean is(Element element)
  {
    return StringHelper.equalsIgnoreCase(element.getNodeName(), NODE_NAME);
  }

  /**
   * Example: " FALSE " is trimmed to "FALSE", matches "false" ignoring case, and gives false;
   * "no", "0" or any other text gives true.
   */
  private static boolean parseSwitch(Element element, String attribute)
  {
    // Missing/blank attributes mean "enabled".
    return !Boolean.FALSE.toString().equalsIgnoreCase(element.getAttribute(attribute).trim());
  }

  private static Optional<ZonedDateTime> parseDateTime(Element element, String attribute)
  {
    // Trimming first lets a whitespace-only value count as absent rather than reaching the parser
    // and being logged.
    String value = element.getAttribute(attribute).trim();
    if (value.isEmpty())
      return Optional.empty();

    try
    {
      return Optional.of(ZonedDateTime.parse(value));
    }
    catch (DateTimeParseException ex)
    {
      // The bad value is dropped so one broken timestamp does not make the whole element
      // unreadable.
      log.warn("Ignoring invalid {} value '{}' of {}", attribute, value, NODE_NAME);
      return Optional.empty();
    }
  }

  private static Optional<String> parseNote(Element element)
  {
    NodeList children = element.getChildNodes();
    // Scans direct children only, unlike getElementsByTagName; the first matching element wins and
    // any later note is ignored.
    for (int i = 0; i < children.getLength(); i++)
    {
      Node node = children.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE &&
        StringHelper.equalsIgnoreCase(node.getNodeName(), NOTE_NODE_NAME))
      {
        // getTextContent joins all nested text, and whitespace-only text yields an empty Optional.
        return Optional.of(node.getTextContent())
          .filter(s -> !s.isBlank());
      }
    }
    return Optional.empty();
  }
}
