/*
 * Places a template into a message body string, either by replacing a fixed marker text or at an
 * index supplied by a position finder. addTemplate first tries the marker taken from the optional
 * TemplatePosition. When there is no marker, or it does not occur in the body, control falls to
 * useFinder, which picks the HTML or plain-text layout by format. The finder decides both the
 * split index and, through insertsAtTop, whether the template goes before or after the separator.
 * Progress messages go to the trace found in the context, if there is one.
 */
package msh.app.lib;

import java.util.Optional;

import msh.app.lib.iface.ITemplateInserter;
import msh.app.lib.iface.ITemplatePositionFinder;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.templates.ContentFormatType;
import msh.lib.base.iface.IContext;

public class TemplateInserter implements ITemplateInserter {

  private ITemplatePositionFinder finder = null;
  /**
   * Stays null when the two-argument constructor is used, which makes addTemplate always go to the
   * finder.
   */
  private TemplatePosition position = null;
  private IContext context;

  public TemplateInserter(IContext context, ITemplatePositionFinder finder) {
    this.context = context;
    this.finder = finder;
  }

  public TemplateInserter(IContext context, ITemplatePositionFinder finder, TemplatePosition position) {
    this.context = context;
    this.finder = finder;
    this.position = position;
  }

  @Override
  public String addTemplate(ContentFormatType format, String body, String template) {
    return marker()
            .map(marker -> replaceMarker(format,body,marker,template))
            .orElseGet(() -> useFinder(format,body,template));
  }

  /**
   * Yields a value only for a non-null position of type FIXED whose value is non-null and not
   * blank. A blank value such as "  " counts as no marker.
   */
  private Optional<String> marker() {
    return Optional.ofNullable(position)
            .filter(p -> p.getType() == TemplatePositionType.FIXED)
            .map(TemplatePosition::getValue)
            .filter(marker -> !marker.isBlank());
  }

  private String replaceMarker(ContentFormatType format, String body, String marker, String template) {
    this.info("Searching marker text [%s] (%s)...", marker, format);
    int index = body.indexOf(marker);

    if (index == -1) {
      this.info("Marker text not found, using the default positioning.");
      return useFinder(format,body,template);
    } else {
      this.info("Marker text found at %d, replacing it with the template...", index);
      // Only the first occurrence is replaced: body "A[S]B[S]" with marker "[S]" and template "T"
      // gives "ATB[S]".
      return body.substring(0, index) + template + body.substring(index + marker.length());
    }
  }

  private String useFinder(ContentFormatType format, String body, String template) {
    switch (format) {
      case HTML:
        return insertHtml(body, template);
      case TEXT:
        return insertText(body, template);
      // Formats other than HTML and TEXT return the body unchanged.
      default:
        return body;
    }
  }

  private String insertHtml(String body, String template) {
    this.info("Inserting html template...");
    // The returned index must lie between 0 and body.length(), otherwise substring throws.
    int indexOfSignaturePlacement = finder.proceed(body, ContentFormatType.HTML);
    String top = body.substring(0, indexOfSignaturePlacement);
    String separator = "<br><br>";
    String block = "<div>" + template + "</div>";
    String bottom = body.substring(indexOfSignaturePlacement, body.length());
    StringBuilder builder = new StringBuilder();

    builder.append(top);

    // With index 5 on body "Hello", a top insert gives "Hello<div>T</div><br><br>", otherwise
    // "Hello<br><br><div>T</div>".
    if (finder.insertsAtTop()) {
      builder.append(block);
      builder.append(separator);
    } else {
      builder.append(separator);
      builder.append(block);
    }

    builder.append(bottom);

    return builder.toString();
  }

  private String insertText(String body, String template) {
    this.info("Inserting text template...");
    int indexOfSignaturePlacement = finder.proceed(body, ContentFormatType.TEXT);
    String top = body.substring(0, indexOfSignaturePlacement);
    String separator = "\n\n";
    String bottom = body.substring(indexOfSignaturePlacement, body.length());
    String signature = template;
    StringBuilder builder = new StringBuilder();

    builder.append(top);

    // The trailing separator is always written. A bottom insert into "Hi" at index 2 yields
    // "Hi\n\nT\n\n", while a top insert at index 0 yields "T\n\nHi".
    if (finder.insertsAtTop() == false) {
      builder.append(separator);
    }

    builder.append(signature);
    builder.append(separator);
    builder.append(bottom);

    return builder.toString();
  }

  /**
   * Does nothing when the context is null or holds no trace. Arguments are applied with
   * String.formatted, so the placeholders must match them.
   */
  protected void info(String format, Object ...arguments) {
    Optional.ofNullable(context)
            .map(c -> c.get(IMessageProcessingTrace.class))
            .map(IMessageProcessingTrace.class::cast)
            .ifPresent(trace -> trace.info(format.formatted(arguments)));
  }
}
