/*
 * Writes and reads the settings file's root element, which carries the application version as an
 * attribute and one child element per settings section. createElement asks each section's XML node
 * class for its element and appends them in a fixed order. parse walks the root's children and
 * hands each one to the first node class whose is check accepts it, filling a fresh
 * PostfixMilterSettings. Templates and attachments get their directory paths in both directions,
 * and the directory configuration is the only section that goes through a JAXB DTO on write.
 */
package msh.app.lib.settings.xml;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;

import javax.xml.xpath.XPathExpressionException;

import msh.app.lib.ServerConfig;
import msh.app.lib.helpers.BufferedReadFileToString;
import msh.app.lib.policyrules.IPolicyRulesGroup;
import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.autoresponderrules.AutoresponderRulesXmlNode;
import msh.app.lib.settings.directoryservice.DirectoryConfigXml;
import msh.app.lib.settings.disclaimerrules.DisclaimerRulesXmlNode;
import msh.app.lib.settings.policyrules.PolicyRulesXmlNode;
import msh.app.lib.settings.signaturerules.SignatureRulesXmlNode;
import msh.app.lib.settings.signaturerules.SignatureSettingsXmlNode;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.xml.AbstractNode;
import msh.app.lib.xml.nodes.AccessControlXmlNode;
import msh.app.lib.xml.nodes.RulesProcessingXmlNode;
import msh.app.lib.xml.nodes.ServerConfigXmlNode;
import msh.lib.base.VersionInfo;
import msh.lib.base.ac.iface.IAccessControl;
import msh.lib.base.helpers.StringHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Root element of the settings file, plus the
 * parse/create dispatcher that recognises every supported
 * nested element under it.
 */
public class RootNode extends AbstractNode {

    /**
     * Tag name of the root, used both to write it and to recognise it; is matches it ignoring
     * case, so a differently cased root still parses.
     */
    private static final String NAME = "msh-postfix-milter";

    /* root version attribute */

    private static final String VERSION_ATTR = "version";


    public RootNode(final Element el) {
        super(el);
    }


    /**
     * Builds the root element and attaches every supported
     * child node in the order written to the file.
     */
    public static Element createElement(final Document document, final String applicationVersion, final IPostfixMilterSettings settings,
                                        final String templatesDirPath, final String attachmentsDirPath,
                                        final Path usersDirPath) throws Exception {
        // The root is created but not attached to the document here, which matters for how
        // toElement finds the marshalled directory element below.
        Element root = document.createElement(NAME);

        root.setAttribute(VERSION_ATTR, applicationVersion);

        root.appendChild(ServerConfigXmlNode.createElement(document, settings.getServerConfig()));

        root.appendChild(AccessControlXmlNode.createElement(document, settings.getAccessControl()));

        // Rules processing flags, a root-level sibling of the rule sets.
        root.appendChild(RulesProcessingXmlNode.createElement(document, settings.getRulesProcessingConfig()));

        root.appendChild(PolicyRulesXmlNode.createElement(document, settings.getPolicyRules()));

        root.appendChild(SignatureRulesXmlNode.createElement(document, settings.getSignatureRules()));

        root.appendChild(DisclaimerRulesXmlNode.createElement(document, settings.getDisclaimerRules()));

        root.appendChild(AutoresponderRulesXmlNode.createElement(document, settings.getAutoresponderRules()));

        root.appendChild(TemplatesXmlNode.createElement(templatesDirPath, document, settings.getTemplateDescCollection()));

        root.appendChild(AttachmentsXmlNode.createElement(attachmentsDirPath, document, settings.getAttachmentDescCollection()));

        root.appendChild(SignatureSettingsXmlNode.createElement(document, settings.getSignatureSettings()));

        root.appendChild(toElement(document, DirectoryConfigXml.fromDirectoryConfig(settings.getDirectoryConfig(), usersDirPath)));

        return root;
    }


    /** Identifies the {@code msh-postfix-milter} root element by tag name. */
    public static boolean is(Element elem) {
        return StringHelper.equalsIgnoreCase(elem.getNodeName(), NAME);
    }


    /**
     * Walks every child of the root and dispatches to the
     * matching static {@code parse} / {@code is} pair.
     * Unknown child elements are silently ignored.
     */
    public static IPostfixMilterSettings parse(final BufferedReadFileToString bufferedReader, final String templatesDirPath, final String attachmentsDirPath, Element el, Document document, Path usersDirPath) throws ParseException, IOException, XPathExpressionException {
        PostfixMilterSettings settings = new PostfixMilterSettings();

        // DOM's getAttribute returns an empty string rather than null when the attribute is
        // missing, and that value is passed to VersionInfo as is.
        String version = el.getAttribute(VERSION_ATTR);

        settings.setVersion(new VersionInfo(version));

        NodeList children = el.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            
            // Whitespace text, comments and other non-element nodes between the section elements
            // are skipped before any is check runs.
            if (!(child instanceof Element)) {
                continue;
            }

            Element ch = (Element) child;

            // Only the first matching branch runs for each child; if a section element appears
            // twice, the later setter call replaces the earlier value, and an element that no
            // branch matches leaves settings untouched.
            if (PolicyRulesXmlNode.is(ch)) {
                IPolicyRulesGroup policyRules = PolicyRulesXmlNode.parse(ch);

                settings.setPolicyRules(policyRules);

            } else if (SignatureRulesXmlNode.is(ch)) {
                settings.setSignatureRules(SignatureRulesXmlNode.parse(ch));

            } else if (DisclaimerRulesXmlNode.is(ch)) {
                settings.setDisclaimerRules(DisclaimerRulesXmlNode.parse(ch));

            } else if (AutoresponderRulesXmlNode.is(ch)) {
                settings.setAutoresponderRules(AutoresponderRulesXmlNode.parse(ch));

            } else if (TemplatesXmlNode.is(ch)) {
                // Templates also need the file reader and the templates directory, whereas the
                // rule sets are parsed from the element alone.
                TemplateCollection templates = TemplatesXmlNode.parse(bufferedReader, templatesDirPath, ch);

                settings.setTemplatesDescCollection(templates);

            } else if (AttachmentsXmlNode.is(ch)) {
                settings.setAttachmentsDescCollection(AttachmentsXmlNode.parse(attachmentsDirPath, ch));

            } else if (ServerConfigXmlNode.is(ch)) {
                ServerConfig serverConfig = ServerConfigXmlNode.parse(ch);

                settings.setServerConfig(serverConfig);

            } else if (RulesProcessingXmlNode.is(ch)) {
                settings.setRulesProcessingConfig(RulesProcessingXmlNode.parse(ch));

            } else if (AccessControlXmlNode.is(ch)) {
                IAccessControl ac = AccessControlXmlNode.parse(ch);

                settings.setAccessControl(ac);

            } else if (SignatureSettingsXmlNode.is(ch)) {
                // This branch passes the whole document, not the child element ch, to the parser.
                settings.setSignatureSettings(SignatureSettingsXmlNode.parse(document));

            } else if (DirectoryConfigXml.is(ch)) {
                DirectoryConfigXml directoryConfigXml = DirectoryConfigXml.parse(ch);

                settings.setDirectoryConfig(directoryConfigXml.toDomain(usersDirPath));
            }
        }

        return settings;
    }


    private static Element toElement(Document targetDoc, Object dto) {
        try {
            // A new JAXBContext is built on every call, bound to the DTO's runtime class.
            JAXBContext ctx = JAXBContext.newInstance(dto.getClass());
            Marshaller marshaller = ctx.createMarshaller();

            // Fragment mode makes the marshaller skip document-level output such as the XML
            // declaration.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

            marshaller.marshal(dto, targetDoc);

            // Marshalling into a Document node appends the DTO's element directly to the document,
            // so it is read back as the document element; this holds only while the document has
            // no other root, and the caller's appendChild then moves the element under root.
            return targetDoc.getDocumentElement();

        } catch (JAXBException ex) {
            // The checked JAXBException is wrapped in an unchecked exception, so a marshalling
            // failure reaches createElement's callers as a RuntimeException.
            throw new RuntimeException("Cannot convert to XML element!", ex);
        }
    }

}
