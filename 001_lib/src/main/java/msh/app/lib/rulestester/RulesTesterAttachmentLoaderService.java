package msh.app.lib.rulestester;

import msh.app.lib.action.AttachmentLoaderService;

/**
 * The attachment loader of the rules tester, which reads the files as the milter does.
 */
public class RulesTesterAttachmentLoaderService extends AttachmentLoaderService {
}
