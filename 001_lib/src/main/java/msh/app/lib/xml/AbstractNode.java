package msh.app.lib.xml;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.w3c.dom.Element;

/**
 * Base of the wrappers of one element of the XML settings file.
 */
@Getter
@RequiredArgsConstructor
public abstract class AbstractNode
{
  /** The wrapped element. */
  private final Element node;
}
