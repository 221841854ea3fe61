package msh.app.lib.xml.iface;

import msh.app.lib.action.iface.IActionDesc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads and writes the XML element of one action descriptor type.
 */
public interface IActionDescXml
{
  /** Name of the element. */
  String getNodeName();

  IActionDesc parse(Element el);

  /** The element of the descriptor, or null when the descriptor is of another type. */
  Element createElement(Document doc, IActionDesc action);
}
