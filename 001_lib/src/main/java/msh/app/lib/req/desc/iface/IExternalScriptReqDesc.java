/*
 * Read-only settings for an external-script request: script path, arguments and message input,
 * what to match on, exit-code comparison and codes, an output pattern and its type, a timeout,
 * error handling and a result name.
 */
package msh.app.lib.req.desc.iface;

import msh.app.lib.ComparisonType;
import msh.app.lib.external.MessageInput;
import msh.app.lib.external.ScriptMatchOn;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

public interface IExternalScriptReqDesc extends IReqDesc
{

  String getScriptPath();

  String getArguments();

  MessageInput getMessageInput();

  ScriptMatchOn getMatchOn();

  ComparisonType getExitComparison();

  String getExitCodes();

  String getOutputPattern();

  SearchPatternType getOutputPatternType();

  boolean isOutputFirstLineOnly();

  int getTimeoutSeconds();

  boolean isMatchOnError();

  String getResultName();

}
