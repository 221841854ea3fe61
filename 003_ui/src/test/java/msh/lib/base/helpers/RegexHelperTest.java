/*
 * Pins down how RegexHelper treats its three pattern kinds. matchWithStartEnd must cover the whole
 * value and ignores case. match needs only a part of the text and is case-sensitive unless its
 * fourth argument is true. search returns the start index of the first match, or -1.
 */
package msh.lib.base.helpers;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import msh.lib.base.SearchPatternType;

class RegexHelperTest {

	@Test
	void matchWithStartEndCoversTheWholeValueIgnoringCase() {
		assertThat(RegexHelper.matchWithStartEnd(SearchPatternType.EXACT, "John@Example.com", "john@example.com")).isTrue();
		// The trailing .pl makes it fail, so the exact pattern is anchored at the end.
		assertThat(RegexHelper.matchWithStartEnd(SearchPatternType.EXACT, "john@example.com.pl", "john@example.com")).isFalse();
		assertThat(RegexHelper.matchWithStartEnd(SearchPatternType.WILDCARDS, "Report.PDF", "*.pdf")).isTrue();
		assertThat(RegexHelper.matchWithStartEnd(SearchPatternType.WILDCARDS, "report.pdf.exe", "*.pdf")).isFalse();
		// In WILDCARDS mode the + is taken literally, while ? matches the single character b.
		assertThat(RegexHelper.matchWithStartEnd(SearchPatternType.WILDCARDS, "a+b.txt", "a+?.txt")).isTrue();
		assertThat(RegexHelper.matchWithStartEnd(SearchPatternType.REGEX, "bob@example.com", "b.b@.*")).isTrue();
		// The leading x makes it fail, so a REGEX pattern is anchored at the start as well.
		assertThat(RegexHelper.matchWithStartEnd(SearchPatternType.REGEX, "xbob@example.com", "b.b@.*")).isFalse();
	}

	@Test
	void matchFindsAPartOfTheText() {
		assertThat(RegexHelper.match(SearchPatternType.EXACT, "result: SPAM found", "SPAM")).isTrue();
		// Upper-case SPAM does not match lower-case text by default; the next line passes true so
		// that MSH matches msh.
		assertThat(RegexHelper.match(SearchPatternType.EXACT, "result: spam found", "SPAM")).isFalse();
		assertThat(RegexHelper.match(SearchPatternType.EXACT, "Re: msh test", "MSH", true)).isTrue();
		assertThat(RegexHelper.match(SearchPatternType.WILDCARDS, "score 7 of 10", "score ? of")).isTrue();
		assertThat(RegexHelper.match(SearchPatternType.REGEX, "score 7", "\\d+")).isTrue();
	}

	@Test
	void searchGivesTheFirstIndexOrMinusOne() {
		// Index 3 is where the dashes begin, after H, i and the line feed; the lazy \s*? lets the
		// pattern span that line break.
		assertThat(RegexHelper.search("Hi\n-----Original Message-----", "-----\\s*?Original")).isEqualTo(3);
		assertThat(RegexHelper.search("Hi", "-----")).isEqualTo(-1);
	}
}
