package msh.app.lib.variables.handlebars;

import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.helper.ConditionalHelpers;

import lombok.experimental.UtilityClass;

/**
 * The helpers that translated template constructs call, shared by the mail rendering and the
 * previews of the web admin.
 */
@UtilityClass
public class HandlebarsHelpers {

	/**
	 * Adds the condition helpers ({@code and}, {@code or}, {@code not}, {@code eq}, {@code neq},
	 * {@code gt}, {@code gte}, {@code lt}, {@code lte}) that {@code {#if and a b}} translates to.
	 *
	 * @return the same engine
	 */
	public static Handlebars register(Handlebars handlebars) {
		handlebars.registerHelpers(ConditionalHelpers.class);
		return handlebars;
	}
}
