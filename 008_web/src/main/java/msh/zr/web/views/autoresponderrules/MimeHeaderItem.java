package msh.zr.web.views.autoresponderrules;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One header that an auto reply carries. Equality and hash code use only id, so a header is
 * found in the grid while its name or value is edited in place.
 */
@Data
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
public class MimeHeaderItem {

	private String id;
	private String name;
	private String value;
}
