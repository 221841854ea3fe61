/*
 * Read-only settings for an archive-content request: name patterns with their pattern type and
 * any/all match mode, content-detection, nesting and unreadable-file flags, and a size limit.
 */
package msh.app.lib.req.desc.iface;

import java.util.List;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.SizeUnit;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

public interface IAttachArchiveContentReqDesc extends IReqDesc
{

  List<String> getPatterns();

  SearchPatternType getSearchPattern();

  AnyOrAllType getMatchMode();

  boolean isDetectByContent();

  boolean isInspectNested();

  boolean isUnreadableAsMatch();

  long getMaxSize();
  SizeUnit getMaxSizeUnit();
  long maxBytes();

}
