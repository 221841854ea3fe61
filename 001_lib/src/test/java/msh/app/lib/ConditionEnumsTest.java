/*
 * Checks that each condition and format enum reads its own stored text back as the same constant,
 * and that null or unknown texts give a fallback constant instead of failing.
 */
package msh.app.lib;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;

import msh.app.lib.format.TablesMode;
import msh.app.lib.format.TextAlignment;
import msh.app.lib.format.TextDirection;
import msh.app.lib.format.TextSource;

import org.junit.jupiter.api.Test;

class ConditionEnumsTest {

	@Test
	void storedTextsReadBackToTheSameConstantAndUnknownTextsFallBack() {
		// The second argument of AnyOrAllType.fromString is the fallback; null is passed here
		// because every stored text must be recognised without it.
		Arrays.stream(AnyOrAllType.values()).forEach(type ->
				assertThat(AnyOrAllType.fromString(type.toString(), null)).isEqualTo(type));
		Arrays.stream(ComparisonType.values()).forEach(type ->
				assertThat(ComparisonType.fromString(type.toString())).isEqualTo(type));
		// The lower-cased name is passed, so SizeUnit parsing is expected to ignore case.
		Arrays.stream(SizeUnit.values()).forEach(unit ->
				assertThat(SizeUnit.fromString(unit.toString().toLowerCase())).isEqualTo(unit));
		// TablesMode, TextDirection and TextSource round-trip through value(), while TextAlignment
		// round-trips through its constant name.
		Arrays.stream(TablesMode.values()).forEach(mode -> assertThat(TablesMode.fromValue(mode.value())).isEqualTo(mode));
		Arrays.stream(TextAlignment.values()).forEach(mode -> assertThat(TextAlignment.fromValue(mode.name())).isEqualTo(mode));
		Arrays.stream(TextDirection.values()).forEach(mode -> assertThat(TextDirection.fromValue(mode.value())).isEqualTo(mode));
		Arrays.stream(TextSource.values()).forEach(mode -> assertThat(TextSource.fromValue(mode.value())).isEqualTo(mode));

		// "some" is no stored text, so the ANY fallback comes back.
		assertThat(AnyOrAllType.fromString("some", AnyOrAllType.ANY)).isEqualTo(AnyOrAllType.ANY);
		// Null text gives the defaults: EQ here and EXISTING_TEXT_PART below.
		assertThat(ComparisonType.fromString(null)).isEqualTo(ComparisonType.EQ);
		assertThat(TextSource.fromValue(null)).isEqualTo(TextSource.EXISTING_TEXT_PART);
		assertThat(DisclaimerPositionType.fromString("top")).isEqualTo(DisclaimerPositionType.TOP);
		// "middle" has no constant of its own and is expected to fall to BOTTOM.
		assertThat(DisclaimerPositionType.fromString("middle")).isEqualTo(DisclaimerPositionType.BOTTOM);
		assertThat(TemplatePositionType.fromString("fixed", TemplatePositionType.REGEX)).isEqualTo(TemplatePositionType.FIXED);
		// Null text gives back the fallback passed in, REGEX here.
		assertThat(TemplatePositionType.fromString(null, TemplatePositionType.REGEX)).isEqualTo(TemplatePositionType.REGEX);
	}
}
