package msh.app.lib.iface;

import java.io.Serializable;
import java.util.List;

/**
 * Regular expressions that find where the quoted reply starts, in plain text and in HTML bodies;
 * the signature goes above that point.
 */
public interface ISignatureSettings extends Serializable, Cloneable {
	List<String> getPlainItems();

	void setPlainItems(List<String> plainItems);

	List<String> getHtmlItems();

	void setHtmlItems(List<String> htmlItems);

	ISignatureSettings clone();
}
