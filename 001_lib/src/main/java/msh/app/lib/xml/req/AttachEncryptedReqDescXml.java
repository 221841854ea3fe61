/*
 * Maps an AttachEncryptedReqDesc to and from an "attach-encrypted" element holding four
 * attributes, with defaults filled in by parse and every attribute written by createElement.
 */
package msh.app.lib.xml.req;

import msh.app.lib.SizeUnit;
import msh.app.lib.req.desc.AttachEncryptedReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.app.lib.xml.iface.IReqDescXml;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AttachEncryptedReqDescXml implements IReqDescXml
{
  private static final String NODE = "attach-encrypted";
  private static final String NESTED_ATTR = "nested";
  private static final String UNREADABLE_AS_ENCRYPTED_ATTR = "unreadable-as-encrypted";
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
    // A blank nested attribute means inspect nested content; unreadable-as-encrypted defaults
    // false; a missing or non-numeric max-size gives 20, e.g. "ten" becomes 20.
    String nested = el.getAttribute(NESTED_ATTR);
    return new AttachEncryptedReqDesc(
      nested.isBlank() || Boolean.parseBoolean(nested),
      Boolean.parseBoolean(el.getAttribute(UNREADABLE_AS_ENCRYPTED_ATTR)),
      NumberUtils.toLong(el.getAttribute(MAX_SIZE_ATTR), 20),
      el.hasAttribute(MAX_SIZE_UNIT_ATTR) ? SizeUnit.fromString(el.getAttribute(MAX_SIZE_UNIT_ATTR)) : AttachEncryptedReqDesc.DEFAULT_MAX_SIZE_UNIT
    );
  }

  @Override
  public Element createElement(Document doc, IReqDesc req)
  {
    // Returns null for any other description type.
    if (req instanceof AttachEncryptedReqDesc rd)
    {
      Element el = doc.createElement(NODE);

      el.setAttribute(NESTED_ATTR, Boolean.toString(rd.isInspectNested()));
      el.setAttribute(UNREADABLE_AS_ENCRYPTED_ATTR, Boolean.toString(rd.isUnreadableAsEncrypted()));
      el.setAttribute(MAX_SIZE_ATTR, Long.toString(rd.getMaxSize()));
      el.setAttribute(MAX_SIZE_UNIT_ATTR, rd.getMaxSizeUnit().toString());

      return el;
    }
    return null;
  }
}
