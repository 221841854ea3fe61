/*
 * Holds two lists of regular-expression sources, one for plain-text bodies and one for HTML
 * bodies, that match the lines or elements introducing quoted or forwarded text. A new instance
 * starts from the built-in defaults. The copy constructor and clone give an instance with its own
 * list objects, while the getters and setters pass lists by reference.
 */
package msh.app.lib.settings.signaturerules;

import java.util.ArrayList;
import java.util.List;

import msh.app.lib.iface.ISignatureSettings;

public class SignatureSettings implements ISignatureSettings
{
	private static final long serialVersionUID = -2868459162983316300L;

	
	/**
	 * Each call builds fresh default lists, so two default instances never share a list.
	 */
	public SignatureSettings()
	{
		this.plainItems = SignatureSettings.createPlainDefaults();
		this.htmlItems = SignatureSettings.createHtmlDefaults();
	}
	
	/**
	 * Copies both of oth's lists into new ArrayLists; the String elements are shared but cannot
	 * change. If oth returns a null list, the ArrayList constructor throws NullPointerException.
	 */
	public SignatureSettings(ISignatureSettings oth)
	{
		this.plainItems = new ArrayList<String>(oth.getPlainItems());
		this.htmlItems = new ArrayList<String>(oth.getHtmlItems());
	}
	
	/**
	 * Returns a new mutable list on each call, so a caller can edit the result without affecting
	 * later defaults. The entries are Java string literals, so \\s in the source is \s in the
	 * pattern, and most quantifiers are reluctant (+?, *?).
	 */
	public static List<String> createHtmlDefaults()
	{
		List<String> result = new ArrayList<String>();
		
		result.add("<hr\\s+?id=\"zwchr\"\\s+?data-marker=\"__DIVIDER__\"\\s*?>\\s*?<div\\s+?data-marker=\"__HEADERS__\"\\s*?>");
		result.add("<div\\s+?class=\"gmail_quote\">");
		result.add("<hr\\s+?tabIndex=-1\\s*?>");
		result.add("<BLOCKQUOTE\\s+?dir=ltr\\s*?>");
		result.add("<div\\s+?style=['\"]border:none;\\s*?border-top:solid\\s+?#B5C4DF\\s+?1.0pt;.*?>");
		result.add("<div\\s+?style=['\"]border:none;\\s*?border-top:solid\\s+?#E1E1E1\\s+?1.0pt;.*?>");
		// Same as the fourth plain-text pattern except that it ends with [^\\w], which requires a
		// non-word character right after the colon.
		result.add("(On|Le|Op|Am|El|Em|Den|Il)\\s+?(.{2,18})\\s+?(.{0,5})(\\d{1,2})(:|\\.)(\\d{1,2})(.{0,4})\\s+?(\"|\")?(.{0,40})(\"|\")?((<|<){1,2})?(a href=\"mailto:(.{2,30})@(.{2,30}).(.{2,6})\">)?((.{2,30})@(.{2,30}).(.{2,6}))?(>|>)?(.{0,25})?:[^\\w]");
		result.add("<HR\\s+id=\"?zwchr\"?>");
		result.add("<div\\s+?class=[\"']moz-cite-prefix[\"']\\s*?>");
		result.add("<br>\\s*-{5}Ursprüngliche\\sNachricht-{5}\\s*<br>");
		result.add("<p[^>]*?>\\s*(<strong>|<b>)\\s*<span[^>]+?>\\s*From:\\s*</span>\\s*(</strong>|</b>)\\s*<span[^>]+?>.{2,45}?@.{2,45}?<br>\\s*(<strong>|<b>)\\s*Sent:");		
		result.add("<div\\s+?class=[\"']moz-forward-container[\"']\\s*?>");
		result.add("<br>\\s*?---\\s+?Treść\\s+?przekazanej\\s+?wiadomości\\s+?---");
		result.add("<div\\s+?id=[\"']OLK_SRC_BODY_SECTION[\"']\\s*?>");
		result.add("<p\\s+?id=[\"']?reply-intro[\"']?[^>]*?>");
				
		return result;		
	}
	
	/**
	 * Also returns a new list on each call. The entries match dash-delimited separator lines and
	 * reply-introduction lines. For example, the last pattern needs a time such as 10:15, matched
	 * by \d{1,2}:\d{2}.
	 */
	public static List<String> createPlainDefaults()
	{
		List<String> result = new ArrayList<String>();
		
		result.add("-----\\s*?Original\\s+?Message\\s*?-----");
		result.add("-----\\s*?Forwarded\\s+?Message\\s*?-----");
		result.add("-----\\s*?Reply\\s+?Message\\s*?-----");
		result.add("(On|Le|Op|Am|El|Em|Den|Il)\\s+?(.{2,18})\\s+?(.{0,5})(\\d{1,2})(:|\\.)(\\d{1,2})(.{0,4})\\s+?(\"|\")?(.{0,40})(\"|\")?((<|<){1,2})?(a href=\"mailto:(.{2,30})@(.{2,30}).(.{2,6})\">)?((.{2,30})@(.{2,30}).(.{2,6}))?(>|>)?(.{0,25})?:");
		result.add("----\\sOryginalna\\swiadomość\\s----");
		result.add("---\\s+?Treść\\s+?przekazanej\\s+?wiadomości\\s+?---");
		result.add("W\\s+?dniu\\s+?.{2,30}?\\d{1,2}:\\d{2}.{0,120}?napisał(\\(a\\))?:");	
		
		return result;
	}
	
	private List<String> plainItems;
	/**
	 * Returns the stored list itself, so edits made by the caller change this instance.
	 */
	@Override
	public List<String> getPlainItems()
	{
		return plainItems;
	}
	/**
	 * Stores the given list without copying, so later changes by the caller show through here.
	 * Null is accepted and kept.
	 */
	@Override
	public void setPlainItems(List<String> plainItems)
	{
		this.plainItems = plainItems;
	}
	
	private List<String> htmlItems;
	@Override
	public List<String> getHtmlItems()
	{
		return htmlItems;
	}
	/**
	 * Like setPlainItems, this keeps the caller's list reference as is.
	 */
	@Override
	public void setHtmlItems(List<String> htmlItems)
	{
		this.htmlItems = htmlItems;
	}
	
	/**
	 * Builds the copy through the copy constructor rather than Object.clone, so the result has its
	 * own lists and no CloneNotSupportedException can arise. It throws NullPointerException if
	 * either list has been set to null.
	 */
	@Override
	public SignatureSettings clone()
	{
		return new SignatureSettings(this);
	}
}
