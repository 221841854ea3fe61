/*
 * Adds a disclaimer template to a message body, at its top or bottom. The message is refused when
 * MimeProtectionHelper reports a protection kind, and also when the template id is unknown.
 * Otherwise a variables parser, a position finder and a TemplateInserter are combined into text
 * and HTML processors driven by TemplateProcessor. The rebuilt MimeMessage then replaces the one
 * held by the shared Message. Any exception is logged and gives false.
 */
package msh.app.lib.action;

import jakarta.mail.internet.MimeMessage;

import java.util.Optional;

import msh.app.lib.DisclaimerBottomPositionFinder;
import msh.app.lib.DisclaimerTopPositionFinder;
import msh.app.lib.Message;
import msh.app.lib.TemplateInserter;
import msh.app.lib.action.desc.AddDisclaimerActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.action.template.HtmlTemplateProcessor;
import msh.app.lib.action.template.TemplateProcessor;
import msh.app.lib.action.template.TextTemplateProcessor;
import msh.app.lib.helpers.MimeProtectionHelper;
import msh.app.lib.iface.ITemplatePositionFinder;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.variables.MessageSubjectVar;
import msh.app.lib.variables.MessageVar;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.iface.IContext;

public class AddDisclaimerAction extends ActionBase<AddDisclaimerActionDesc> {
  private Message message;
  private IContext context;
  private TemplateCollection templates;

  public AddDisclaimerAction(IContext context, Message message, TemplateCollection templates) {
    super(context);
    this.context = context;
    this.message = message;
    this.templates = templates;
  }

  @Override
  public boolean proceed(AddDisclaimerActionDesc action) {
    try {
      Optional<String> protection = MimeProtectionHelper.protection(message.getMimeMessage());

      if (protection.isPresent()) {
        info("Cannot add disclaimer to %s message.", protection.get());
        return false;
      }

      VariablesParser parser = new VariablesParser(context, message);

      parser.add(new MessageVar(context));
      parser.add(new MessageSubjectVar());
      parser.add(new MiscVar());

      Optional<Template> templateDesc = templates.findById(action.getTemplateId());

      if (templateDesc.isEmpty()) {
        info("Template does not exists.");
        return false;
      }

      Template template = templateDesc.get();

      ITemplatePositionFinder finder;

      // Only TOP selects the top finder; every other position type falls back to the bottom
      // finder.
      switch(action.getPositionType()) {
        case TOP:
          info("Top disclaimer.");
          finder = new DisclaimerTopPositionFinder();
          break;
        default:
          info("Bottom disclaimer.");
          finder = new DisclaimerBottomPositionFinder();
          break;
      }

      ITemplatePositionFinder templatePositionFinder = finder;
      // No TemplatePosition is passed, so the inserter never looks for a marker and always uses
      // the finder.
      TemplateInserter templateInserter = new TemplateInserter(context, templatePositionFinder);
      // Both processors share one inserter, and so one finder and one placement rule.
      TextTemplateProcessor textProcessor = new TextTemplateProcessor(template, templateInserter);
      HtmlTemplateProcessor htmlProcessor = new HtmlTemplateProcessor(template, templateInserter);
      TemplateProcessor templateProcessor = new TemplateProcessor(textProcessor, htmlProcessor, action.getEncodingType(), parser);
      MimeMessage finalMimeMessage = templateProcessor.proceed(message.getMimeMessage());

      // An exception thrown earlier in the try block skips this call, so the message keeps its
      // previous MimeMessage object.
      message.replaceMimeMessage(finalMimeMessage);

      return true;
    } catch (Exception e) {
      exception(e);
      return false;
    }
  }
}
