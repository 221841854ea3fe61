package msh.zr.web.help;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The documentation section of each rule kind; the pages of {@link ZrRulePage} are
 * resolved relative to it.
 */
@Getter
@RequiredArgsConstructor
public enum ZrRuleDocs {

    POLICY("rules/policy-rules"),
    SIGNATURE("rules/signature-rules"),
    DISCLAIMER("rules/disclaimer-rules"),
    AUTORESPONDER("rules/autoresponder-rules");

    /**
     * The path has no slashes at either end. OnlineHelpLinks inserts a '/' before the ZrRulePage
     * path.
     */
    private final String path;

}
