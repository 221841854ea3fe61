/*
 * Adds a signature template to a message body, filling its variables from message data and from
 * the sender's directory attributes. Protected messages and unknown template ids are refused with
 * false. Otherwise proceedWithTemplate builds the variables parser, a SignaturePositionFinder and
 * a TemplateInserter that honours the action's position. It then replaces the Message's
 * MimeMessage with the processed one. Any exception on this path, including checked ones rethrown
 * through @SneakyThrows, reaches the catch in proceed, which logs it and returns false.
 */
package msh.app.lib.action;

import jakarta.mail.internet.MimeMessage;

import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;
import msh.app.lib.Message;
import msh.app.lib.SignaturePositionFinder;
import msh.app.lib.TemplateInserter;
import msh.app.lib.action.desc.AddSignatureActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.action.template.HtmlTemplateProcessor;
import msh.app.lib.action.template.TemplateProcessor;
import msh.app.lib.action.template.TextTemplateProcessor;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.helpers.MimeProtectionHelper;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.app.lib.variables.MessageSubjectVar;
import msh.app.lib.variables.MessageVar;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.app.lib.variables.iface.IVariable;
import msh.app.lib.variables.userattributes.UserAttributeVariablesBuilder;
import msh.lib.base.iface.IContext;

public class AddSignatureAction extends ActionBase<AddSignatureActionDesc> {
  private final Message message;
  private final IContext context;
  private final TemplateCollection templates;

  public AddSignatureAction(IContext context, Message message, TemplateCollection templates) {
    super(context);
    this.context = context;
    this.message = message;
    this.templates = templates;
  }

  @Override
  public boolean proceed(AddSignatureActionDesc action) {
    try {
      Optional<String> protection = MimeProtectionHelper.protection(message.getMimeMessage());

      if (protection.isPresent()) {
        info("Cannot add signature to %s message.", protection.get());
        return false;
      }

      // The found template goes to proceedWithTemplate. orElseGet runs proceedWithoutTemplate only
      // when the id is not found.
      return templates
              .findById(action.getTemplateId())
              .map(templateDesc -> proceedWithTemplate(templateDesc, action))
              .orElseGet(this::proceedWithoutTemplate);

    } catch (Exception e) {
      exception(e);
      return false;
    }
  }

  private boolean proceedWithoutTemplate() {
    info("Template does not exists.");
    return false;
  }

  @SneakyThrows
  private boolean proceedWithTemplate(Template template, AddSignatureActionDesc action) {
    VariablesParser variablesParser = new VariablesParser(context, message);

    variablesParser.add(new MessageVar(context));
    variablesParser.add(new MessageSubjectVar());
    variablesParser.add(new MiscVar());
    // The sender's address selects the directory entry. An empty attribute list adds no user
    // variables.
    variablesParser.add(prepareUserAttributes(message.getSender().getAddress()));

    SignaturePositionFinder finder = new SignaturePositionFinder(context);

    // Passing the action's position lets a FIXED marker in the body be replaced by the signature.
    // Without a usable marker, the finder decides where the signature goes.
    TemplateInserter templateInserter = new TemplateInserter(
            context,
            finder,
            action.getPosition()
    );

    TextTemplateProcessor textProcessor = new TextTemplateProcessor(template, templateInserter);
    HtmlTemplateProcessor htmlProcessor = new HtmlTemplateProcessor(template, templateInserter);
    TemplateProcessor templateProcessor = new TemplateProcessor(textProcessor, htmlProcessor, action.getEncodingType(), variablesParser);

    MimeMessage finalMessage = templateProcessor.proceed(message.getMimeMessage());

    message.replaceMimeMessage(finalMessage);

    return true;
  }

  private List<IVariable> prepareUserAttributes(String fromEmailAddress) {
    // The context must supply a DirectoryServiceCacheQueryService through getAs.
    DirectoryServiceCacheQueryService userAttributesQueryService = context.getAs(DirectoryServiceCacheQueryService.class);
    UsersAttributesList usersAttributesList = userAttributesQueryService.getUsersAttributesList();

    // Addresses that differ only in letter case match, and only the first matching entry is used.
    // When nothing matches, the result is an empty list.
    return usersAttributesList
            .stream()
            .filter(map -> map.email().equalsIgnoreCase(fromEmailAddress))
            .findFirst()
            .map(UserAttributeVariablesBuilder::from)
            .orElse(List.of());
  }
}
