package msh.zr.web.views;

import com.vaadin.flow.component.html.Div;

/** Shared styling for full-width callout notices — an amber box
 * with a 2px amber border */
public final class NoticeStyle {

	/**
	 * Throws even when the constructor is reached by reflection.
	 */
	private NoticeStyle () {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

	/** Styles the given (full-width) notice element as an amber callout
	 * with a prominent amber border */
	public static void amber (Div notice) {
		// border-box keeps the 2px border and padding inside width 100%, so the box does not
		// overflow its container by 4px plus padding.
		notice.getStyle()
				.set("box-sizing", "border-box")
				.set("width", "100%")
				.set("padding", "var(--aura-space-m, 12px) var(--aura-space-l, 16px)")
				.set("border", "2px solid #f0b400")
				.set("border-radius", "var(--aura-radius-m, 4px)")
				.set("background", "#fff8dc")
				.set("color", "#5c4400")
				.set("font-size", "var(--aura-font-size-s, 13px)")
				.set("line-height", "1.4");
	}

}
