/*
 * Specializes ActionProcessor for rule matching: requirements are checked with a ReqMatcher, and
 * disclaimer rules get an extra duplicate check. A rule goes through that check only when its
 * first action adds a disclaimer. The template id from that action and the rule's no-duplicates
 * settings are then handed to DisclaimerNoDuplicatesReq, and its answer is returned. Every other
 * action, and every rule with a null action collection, yields false.
 */
package msh.app.lib.action;

import msh.app.lib.Message;
import msh.app.lib.action.desc.AddDisclaimerActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.action.iface.IActionDescCollection;
import msh.app.lib.action.processor.ActionProcessor;
import msh.app.lib.disclaimerrules.IDisclaimerRule;
import msh.app.lib.req.DisclaimerNoDuplicatesReq;
import msh.app.lib.req.ReqMatcher;
import msh.app.lib.req.desc.DisclaimerNoDuplicatesDesc;
import msh.app.lib.req.iface.IReqProcessor;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

public class ActionCollector extends ActionProcessor {

  public ActionCollector(IContext context, Message message) {
    super(context, message);
  }

  @Override
  protected IReqProcessor getReqProcessorInstance() {
    return new ReqMatcher(context, message);
  }

  @Override
  protected boolean checkCustomExceptions(IActionDesc action) {
    if (action instanceof IDisclaimerRule rule) {
      IActionDescCollection actions = rule.getActions();

      if (actions == null) {
        return false;
      }

      IActionDesc first = actions.getFirst();

      if (first instanceof AddDisclaimerActionDesc addDisclaimerDesc) {
        info("> Checking disclaimer duplicate.");

        String templateId = addDisclaimerDesc.getTemplateId();

        info("TemplateID: %s", templateId);

        // The environment is fetched only so the call fails early with
        // UnsupportedOperationException when the context lacks it. It is not used further here.
        IEnvContext env = context.get(IEnvContext.class);

        if (env == null) {
          throw new UnsupportedOperationException("PROVIDE VALID IENVCONTEXT!");
        }

        TemplateCollection templates = context.get(TemplateCollection.class);

        if (templates == null) {
          throw new UnsupportedOperationException("PROVIDE VALID TEMPLATES!");
        }

        DisclaimerNoDuplicatesReq disclaimerNoDuplicatesReq = new DisclaimerNoDuplicatesReq(context, message, templates, templateId);
        DisclaimerNoDuplicatesDesc noDuplicatesDesc = rule.getDisclaimerNoDuplicates();

        // The result comes entirely from the requirement check built from this message, the
        // template collection and the template id.
        return disclaimerNoDuplicatesReq.proceed(noDuplicatesDesc);
      }

      return false;
    }

    return false;
  }
}
