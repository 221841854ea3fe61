/*
 * Wraps a ContentPanelState in a value object; the constructor is private, so the static factory
 * is the only way to create one.
 */
package msh.lib.ui;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The state of a content panel
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ContentPanelInfo
{
	private final ContentPanelState state;

	public static ContentPanelInfo of(ContentPanelState state)
	{
		return new ContentPanelInfo(state);
	}
}
