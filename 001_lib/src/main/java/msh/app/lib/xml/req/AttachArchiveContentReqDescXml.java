/*
 * Maps an AttachArchiveContentReqDesc to and from an "attach-archive-content" element as one
 * IReqDescXml implementation, identified by getNodeName. File-name patterns are stored as
 * "file-pattern" child elements carrying a value attribute, and every other setting is an
 * attribute on the element itself. parse supplies defaults for missing attributes, while
 * createElement writes every attribute, so a saved element does not depend on those defaults when
 * read back.
 */
package msh.app.lib.xml.req;

import java.util.ArrayList;
import java.util.Objects;
import java.util.stream.IntStream;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.SizeUnit;
import msh.app.lib.req.desc.AttachArchiveContentReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.app.lib.xml.iface.IReqDescXml;
import msh.lib.base.SearchPatternType;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AttachArchiveContentReqDescXml implements IReqDescXml
{
  private static final String NODE = "attach-archive-content";
  private static final String PATTERN_NODE = "file-pattern";
  private static final String VALUE_ATTR = "value";
  private static final String SEARCH_PATTERN_ATTR = "pattern";
  private static final String MATCH_ATTR = "match";
  private static final String DETECT_BY_CONTENT_ATTR = "detect-by-content";
  private static final String NESTED_ATTR = "nested";
  private static final String UNREADABLE_AS_MATCH_ATTR = "unreadable-as-match";
  private static final String MAX_SIZE_ATTR = "max-size";
  private static final String MAX_SIZE_UNIT_ATTR = "max-size-unit";

  @Override
  public String getNodeName()
  {
    return NODE;
  }

  @Override
  public IReqDesc parse(Element el)
  {
    var patterns = new ArrayList<String>();
    // getElementsByTagName searches all descendants in document order and returns only elements,
    // so the cast to Element holds.
    NodeList children = el.getElementsByTagName(PATTERN_NODE);
    IntStream.range(0, children.getLength())
      .mapToObj(children::item)
      .map(Element.class::cast)
      .map(e -> e.getAttribute(VALUE_ATTR))
      .filter(v -> !v.isBlank())
      .forEach(patterns::add);

    String nested = el.getAttribute(NESTED_ATTR);

    // The search pattern falls back to WILDCARDS only when the attribute is absent; a present but
    // empty value still goes to fromString.
    return new AttachArchiveContentReqDesc(patterns,
      el.hasAttribute(SEARCH_PATTERN_ATTR) ? SearchPatternType.fromString(el.getAttribute(SEARCH_PATTERN_ATTR)) : SearchPatternType.WILDCARDS,
      AnyOrAllType.fromString(el.getAttribute(MATCH_ATTR), AnyOrAllType.ANY),
      Boolean.parseBoolean(el.getAttribute(DETECT_BY_CONTENT_ATTR)),
      nested.isBlank() || Boolean.parseBoolean(nested),
      Boolean.parseBoolean(el.getAttribute(UNREADABLE_AS_MATCH_ATTR)),
      NumberUtils.toLong(el.getAttribute(MAX_SIZE_ATTR), 20),
      el.hasAttribute(MAX_SIZE_UNIT_ATTR) ? SizeUnit.fromString(el.getAttribute(MAX_SIZE_UNIT_ATTR)) : AttachArchiveContentReqDesc.DEFAULT_MAX_SIZE_UNIT
    );
  }

  @Override
  public Element createElement(Document doc, IReqDesc req)
  {
    // Any other IReqDesc type yields null, so callers must pair each description with its own
    // converter.
    if (req instanceof AttachArchiveContentReqDesc rd)
    {
      Element el = doc.createElement(NODE);

      el.setAttribute(SEARCH_PATTERN_ATTR, rd.getSearchPattern().toString());
      el.setAttribute(MATCH_ATTR, rd.getMatchMode().toString());

      el.setAttribute(DETECT_BY_CONTENT_ATTR, Boolean.toString(rd.isDetectByContent()));
      el.setAttribute(NESTED_ATTR, Boolean.toString(rd.isInspectNested()));
      el.setAttribute(UNREADABLE_AS_MATCH_ATTR, Boolean.toString(rd.isUnreadableAsMatch()));
      el.setAttribute(MAX_SIZE_ATTR, Long.toString(rd.getMaxSize()));
      el.setAttribute(MAX_SIZE_UNIT_ATTR, rd.getMaxSizeUnit().toString());

      // Null and blank patterns are skipped, mirroring the blank filter in parse, so a round trip
      // keeps the same non-blank list.
      rd.getPatterns().stream()
        .filter(p -> Objects.nonNull(p) && !p.isBlank())
        .forEach(p ->
        {
          Element pe = doc.createElement(PATTERN_NODE);
          pe.setAttribute(VALUE_ATTR, p);
          el.appendChild(pe);
        });

      return el;
    }
    return null;
  }
}
