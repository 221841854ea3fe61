/*
 * Maps an ExternalScriptReqDesc to and from an "external-script" element. parse builds a fresh
 * description and sets each field from one attribute, applying defaults for exit codes,
 * first-line-only and timeout. createElement writes all twelve attributes, so re-reading a saved
 * element never relies on those defaults. Message input and match-on are written with value() to
 * line up with the fromValue lookups in parse.
 */
package msh.app.lib.xml.req;

import msh.app.lib.ComparisonType;
import msh.app.lib.external.MessageInput;
import msh.app.lib.external.ScriptMatchOn;
import msh.app.lib.req.desc.ExternalScriptReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.app.lib.xml.iface.IReqDescXml;
import msh.lib.base.SearchPatternType;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExternalScriptReqDescXml implements IReqDescXml
{
  private static final String NODE = "external-script";
  private static final String PATH_ATTR = "path";
  private static final String ARGUMENTS_ATTR = "arguments";
  private static final String MESSAGE_INPUT_ATTR = "message-input";
  private static final String MATCH_ON_ATTR = "match-on";
  private static final String EXIT_COMPARISON_ATTR = "exit-comparison";
  private static final String EXIT_CODES_ATTR = "exit-codes";
  private static final String OUTPUT_PATTERN_ATTR = "output-pattern";
  private static final String OUTPUT_PATTERN_TYPE_ATTR = "output-pattern-type";
  private static final String OUTPUT_FIRST_LINE_ATTR = "output-first-line";
  private static final String TIMEOUT_ATTR = "timeout";
  private static final String MATCH_ON_ERROR_ATTR = "match-on-error";
  private static final String RESULT_NAME_ATTR = "result-name";

  @Override
  public String getNodeName()
  {
    return NODE;
  }

  @Override
  public IReqDesc parse(Element el)
  {
    ExternalScriptReqDesc desc = new ExternalScriptReqDesc();
    // Path, arguments, output pattern and result name are copied as text; DOM returns "" when the
    // attribute is missing.
    desc.setScriptPath(el.getAttribute(PATH_ATTR));
    desc.setArguments(el.getAttribute(ARGUMENTS_ATTR));
    desc.setMessageInput(MessageInput.fromValue(el.getAttribute(MESSAGE_INPUT_ATTR)));
    desc.setMatchOn(ScriptMatchOn.fromValue(el.getAttribute(MATCH_ON_ATTR)));
    desc.setExitComparison(ComparisonType.fromString(el.getAttribute(EXIT_COMPARISON_ATTR)));
    // Only an absent attribute defaults to "0"; a present but empty one stays "". The codes remain
    // a string and are not parsed here.
    desc.setExitCodes(el.hasAttribute(EXIT_CODES_ATTR) ? el.getAttribute(EXIT_CODES_ATTR) : "0");
    desc.setOutputPattern(el.getAttribute(OUTPUT_PATTERN_ATTR));
    desc.setOutputPatternType(SearchPatternType.fromString(el.getAttribute(OUTPUT_PATTERN_TYPE_ATTR)));

    String firstLine = el.getAttribute(OUTPUT_FIRST_LINE_ATTR);
    // Output is limited to the first line unless the attribute says anything other than "true".
    desc.setOutputFirstLineOnly(firstLine.isBlank() || Boolean.parseBoolean(firstLine));
    // A missing or non-integer timeout, such as "30s", falls back to DEFAULT_TIMEOUT_SECONDS.
    desc.setTimeoutSeconds(NumberUtils.toInt(el.getAttribute(TIMEOUT_ATTR), ExternalScriptReqDesc.DEFAULT_TIMEOUT_SECONDS));
    // Boolean.parseBoolean ignores case, so "TRUE" also turns match-on-error on.
    desc.setMatchOnError(Boolean.parseBoolean(el.getAttribute(MATCH_ON_ERROR_ATTR)));
    desc.setResultName(el.getAttribute(RESULT_NAME_ATTR));
    return desc;
  }

  @Override
  public Element createElement(Document doc, IReqDesc req)
  {
    if (req instanceof ExternalScriptReqDesc desc)
    {
      Element el = doc.createElement(NODE);
      el.setAttribute(PATH_ATTR, desc.getScriptPath());
      el.setAttribute(ARGUMENTS_ATTR, desc.getArguments());
      el.setAttribute(MESSAGE_INPUT_ATTR, desc.getMessageInput().value());
      el.setAttribute(MATCH_ON_ATTR, desc.getMatchOn().value());
      el.setAttribute(EXIT_COMPARISON_ATTR, desc.getExitComparison().toString());
      el.setAttribute(EXIT_CODES_ATTR, desc.getExitCodes());
      el.setAttribute(OUTPUT_PATTERN_ATTR, desc.getOutputPattern());
      el.setAttribute(OUTPUT_PATTERN_TYPE_ATTR, desc.getOutputPatternType().toString());
      el.setAttribute(OUTPUT_FIRST_LINE_ATTR, Boolean.toString(desc.isOutputFirstLineOnly()));
      el.setAttribute(TIMEOUT_ATTR, Integer.toString(desc.getTimeoutSeconds()));
      el.setAttribute(MATCH_ON_ERROR_ATTR, Boolean.toString(desc.isMatchOnError()));
      el.setAttribute(RESULT_NAME_ATTR, desc.getResultName());
      return el;
    }
    // Returns null for any other description type.
    return null;
  }
}
