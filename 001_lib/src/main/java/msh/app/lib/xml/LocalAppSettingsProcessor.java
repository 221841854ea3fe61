/*
 * Saves a collection of server descriptions to an XML settings file and reads them back. save
 * builds a DOM whose root element is named after the application, with a version attribute and a
 * servers element that holds one server element per description, then writes it indented to the
 * settings file. load parses that file and hands the first servers element to parseServerNodes,
 * which rebuilds ServerDesc or ServerDescTest objects. Both directions find the file through
 * getFilePath, which needs an IEnvContext in the context and creates the settings directory when
 * it is absent. Attribute and node names are shared constants, so what save writes is what
 * parseServerNodes reads.
 */
package msh.app.lib.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import msh.app.lib.ServerDescTest;
import msh.lib.base.ServerDesc;
import msh.lib.base.ServerDescCollection;
import msh.lib.base.UserCredentials;
import msh.lib.base.helpers.FsUtils;
import msh.lib.base.helpers.GuidHelper;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.ICloneable;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;
import msh.lib.base.iface.IServerDesc;
import msh.lib.base.iface.IServerDescCollection;
import msh.lib.base.iface.IUserCredentials;
import msh.lib.base.iface.IVersionInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>Класс, обеспечивающий переиспользование кода сохранения и загрузки конфигурации (параметров)
 * серверов</p>
 * <p><i>В качестве параметров класс принимает ссылку на объект контекста</i>
 * {@link msh.lib.base.iface.IContext Контекст}
 * , от которого достает {@link msh.lib.base.iface.IEnvContext Контекст окружения}</p>
 * <p>Имя приложения, его версия и имя файла с настройками читаются из контекста окружения,
 * каталог файла передаётся в конструкторе</p>
 *
 */
public class LocalAppSettingsProcessor {
	
	/**
	 * These names are the contract between save and parseServerNodes; renaming one stops files
	 * that were already written from being read the same way.
	 */
	private static final String ID_ATTR = "id";
	private static final String TEST_ATTR = "test";
	private static final String PASSWORD_ATTR = "password";
	private static final String LOGIN_ATTR = "login";
	private static final String CREDENTIALS_NODE_NAME = "credentials";
	private static final String ANON_ATTR = "anon";
	private static final String PORT_ATTR = "port";
	private static final String ADDRESS_ATTR = "address";
	private static final String SERVER_NODE_NAME = "server";
	private static final String SERVERS_NODE_NAME = "servers";
	private static final String CONNECTED_ATTR = "connected";
	/**
	 * Booleans are written as these literals and read back by comparing with "true" ignoring case,
	 * so any other value, including a missing attribute (getAttribute returns an empty string),
	 * reads as false.
	 */
	private static final String XML_BOOL_TRUE = "true";
	private static final String XML_BOOL_FALSE = "false";
	
	private final IContext ctx;
	/**
	 * Only the directory is fixed here; the file name is taken from the environment context on
	 * each call to getFilePath.
	 */
	private String settingsDirPath;
	
	/**
	 * 
	 * @param ctx	контекст приложения для получения контекста окружения
	 * @param settingsPath путь к каталогу с настроечным файлом приложения 
	 */
	public LocalAppSettingsProcessor(IContext ctx, String settingsPath) {
		this.ctx = ctx;
		this.settingsDirPath = settingsPath;
	}
	
	/**
	 * Replaces the whole file content; an empty collection still produces a root with an empty
	 * servers element. It needs an IEnvContext in the context, because env is used here before
	 * getFilePath makes its own check.
	 */
	public void save(IServerDescCollection servers) throws ParserConfigurationException, TransformerException {		
		IEnvContext env = ctx.get(IEnvContext.class);
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();

		// The root name is the app name in lower case, with each whitespace character and each
		// ampersand replaced by a hyphen: "My App & Co" becomes "my-app-&-co" and then
		// "my-app---co". load ignores the root name and only looks at its children.
		String rootName = env.getAppName();
		rootName = rootName.toLowerCase();
		rootName = rootName.replaceAll("\\s", "-");
		rootName = rootName.replaceAll("&", "-");
		Element root = doc.createElement(rootName);
		IVersionInfo versionInfo = env.getAppVersion();
		root.setAttribute("version", versionInfo.toString(3));
		doc.appendChild(root);
		
		Element serversElem = doc.createElement(SERVERS_NODE_NAME);
		
		for (IServerDesc desc : servers) {
			Element serverElem = doc.createElement(SERVER_NODE_NAME);
			serverElem.setAttribute(ADDRESS_ATTR, desc.getAddress());
			serverElem.setAttribute(PORT_ATTR, String.format("%d", desc.getPort()));
			
			IUserCredentials credentials = desc.getUserCredentials();
			// anon records whether credentials were absent; on load it alone decides whether
			// credentials are built, even if a credentials element is present.
			serverElem.setAttribute(ANON_ATTR, credentials==null ? 
					XML_BOOL_TRUE : XML_BOOL_FALSE);
			
			if (credentials != null) {
				Element credentialsElem = doc.createElement(CREDENTIALS_NODE_NAME);
				credentialsElem.setAttribute(LOGIN_ATTR, credentials.getLogin());
				credentialsElem.setAttribute(PASSWORD_ATTR, credentials.getPassword());
				serverElem.appendChild(credentialsElem);
			}
			
			// The test flag comes from the runtime class, so load can recreate a ServerDescTest
			// rather than a plain ServerDesc.
			boolean isTest = desc instanceof ServerDescTest;
			serverElem.setAttribute(ID_ATTR, desc.getId());
			serverElem.setAttribute(TEST_ATTR, 
					isTest? XML_BOOL_TRUE : XML_BOOL_FALSE);
			
			// The custom value is cast to Boolean, so a non-null value of another type throws
			// ClassCastException here; when it is null the connected attribute is left out and
			// load reads it as false.
			Boolean isConnected = (Boolean)desc.getCustomValue();
			if (isConnected != null) 
				serverElem.setAttribute(CONNECTED_ATTR, 
						isConnected ? XML_BOOL_TRUE : XML_BOOL_FALSE);
			
			serversElem.appendChild(serverElem);
		}
		
		root.appendChild(serversElem);
		
		//persist
		TransformerFactory trFactory = TransformerFactory.newInstance();
		Transformer tr = trFactory.newTransformer();
		tr.setOutputProperty(OutputKeys.INDENT,"yes");
		tr.setOutputProperty(OutputKeys.METHOD,"xml");
		// Sets the indent width to four spaces through the Apache processor's output property key,
		// because OutputKeys.INDENT alone does not fix the width.
		tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
				"4");
		DOMSource source = new DOMSource(doc);
		File file = new File(getFilePath());
		StreamResult result = new StreamResult(file);	
		tr.transform(source, result);		
	}
	
	/**
	 * Returns an empty collection when the file does not exist or has no servers element;
	 * malformed XML propagates as SAXException.
	 */
	public IServerDescCollection load()	throws ParserConfigurationException, SAXException, IOException {

		IServerDescCollection servers = new ServerDescCollection();
		
		File file = new File(getFilePath());
		if (!file.exists()) 
			return servers;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// the settings file never contains a DOCTYPE; rejecting it blocks external entities
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(file);
		
		Element rootEl = doc.getDocumentElement();
		NodeList children = rootEl.getChildNodes();
		
		// Only the first child element named servers (ignoring case) is parsed; any later servers
		// element is never read. Text and comment nodes are passed over by the instanceof check.
		for (int index = 0 ; index < children.getLength(); index++) {

			Node child = children.item(index);

			if (child instanceof Element) {
				Element serversElem = (Element) child;
				String serverNodeName = serversElem.getNodeName();
				if (StringHelper.equalsIgnoreCase(serverNodeName, SERVERS_NODE_NAME)) {
					return parseServerNodes(serversElem);
				}
			} 

		}
		
		return servers;
	}
	
	/**
	 * Парсит дочерние ноды узла servers настроечного файла приложения.<br>
	 * Разбор прекращается на первом дочернем элементе, не являющемся нодой server.
	 * @param serverElements узел servers
	 * @return	{@link IServerDescCollection} коллекция серверов
	 */
	private IServerDescCollection parseServerNodes(Element serverElements) {

		ServerDescCollection servers = new ServerDescCollection();
		
		NodeList children = serverElements.getChildNodes();
		
		// Text nodes between elements are skipped by continue; at the first element not named
		// server the loop returns the servers gathered so far, dropping the rest.
		for (int index = 0 ; index < children.getLength(); index++) {

			Node child = children.item(index);
			
			if (child instanceof Element) {
				Element serverElement = (Element) child;
				String serverNodeName = serverElement.getNodeName();
				if (!StringHelper.equalsIgnoreCase(serverNodeName, SERVER_NODE_NAME))
					return servers;
			} else continue;
			
			Element serverElement = (Element)child;
			String address = serverElement.getAttribute(ADDRESS_ATTR);
			String portAttr = serverElement.getAttribute(PORT_ATTR);
			// A missing or non-numeric port throws NumberFormatException, which aborts the whole
			// load rather than skipping one server.
			int port = Integer.parseInt(portAttr);
			String anonAttr = serverElement.getAttribute(ANON_ATTR);
			boolean isAnon = StringHelper.equalsIgnoreCase(anonAttr, XML_BOOL_TRUE);
			String testAttr = serverElement.getAttribute(TEST_ATTR);
			boolean isTest = StringHelper.equalsIgnoreCase(testAttr, XML_BOOL_TRUE);
			// A non-anonymous server without a credentials element ends up with an empty login and
			// password.
			String login = "";
			String password = "";
			
			String connectedAttr = serverElement.getAttribute(CONNECTED_ATTR);
			boolean isConnected = StringHelper.equalsIgnoreCase(connectedAttr, XML_BOOL_TRUE);
			
			// A server without an id attribute gets a new random id on every load, so its id stays
			// the same only after the file has been saved again.
			String id = GuidHelper.random12();
			if (serverElement.hasAttribute(ID_ATTR)) 
				id = serverElement.getAttribute(ID_ATTR);
			
			NodeList serverChildNodes = serverElement.getChildNodes();
			
			for (int j = 0 ; j < serverChildNodes.getLength(); j++) {
			
				Node serverChildNode = serverChildNodes.item(j);
				
				if (serverChildNode instanceof Element) {
				
					Element serverChildElement = (Element) serverChildNode;
					String serverChildNodeName = serverChildElement.getNodeName();
					// The inner if belongs to this name check: credentials are read only for
					// non-anonymous servers, and when there are several credentials elements the
					// last one wins.
					if (StringHelper.equalsIgnoreCase(serverChildNodeName, 
							CREDENTIALS_NODE_NAME)) 
						if (!isAnon) {
							login = serverChildElement.getAttribute(LOGIN_ATTR);
							password = serverChildElement.getAttribute(PASSWORD_ATTR);
					}
				}
				
			}
			
			IUserCredentials credentials = null;
			
			if (!isAnon) 
				credentials = new UserCredentials(login, password);
			
			IServerDesc desc = null;
			
			if (isTest) 
				desc = new ServerDescTest(address, port, credentials, isConnected);
			else 
				desc = new ServerDesc(address, port, credentials, isConnected);
			
			desc.setId(id);
			
			// Both created types must implement ICloneable, or this cast fails at runtime.
			servers.add((ICloneable)desc);
		}
		
		return servers;
	}

	/**
	 * Combines the settings directory with the environment's settings file name, creating the
	 * directory first if it is missing; the result of mkdirs is not used, so a directory that
	 * could not be created shows up only when the file is opened.
	 */
	private String getFilePath() {
		IEnvContext env = ctx.get(IEnvContext.class);
		if (env == null) 
			throw new UnsupportedOperationException("PROVIDE VALID IENVCONTEXT!");
		File file = new File(settingsDirPath);
		if (!file.exists()) 
			file.mkdirs();
		return FsUtils.combinePath(settingsDirPath, 
				env.getAppSettingsFileName());
	}

}
