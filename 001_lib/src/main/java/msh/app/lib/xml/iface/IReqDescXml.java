package msh.app.lib.xml.iface;

import msh.app.lib.req.iface.IReqDesc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads and writes the XML element of one condition descriptor type.
 */
public interface IReqDescXml
{
  /** Name of the element. */
  String getNodeName();

  IReqDesc parse(Element el);

  /** The element of the descriptor, or null when the descriptor is of another type. */
  Element createElement(Document doc, IReqDesc req);
}
