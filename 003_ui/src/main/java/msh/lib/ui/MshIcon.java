/*
 * Builds the application's icons once, as public static constants created when the class is
 * initialised, each from a Material Design glyph drawn by Ikonli's FontIcon. The editor toolbar
 * group is drawn at 24 pixels. The rest go through the private of overloads, which fill in
 * DEFAULT_ICON_SIZE of 16 and optionally a tint colour. Each constant is one shared Icon object,
 * so changing its glyph, size or colour changes it wherever it is shown. A separate helper paints
 * a disabled Swing checkbox into an image icon.
 */
package msh.lib.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

import lombok.experimental.UtilityClass;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignH;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;
import org.kordamp.ikonli.materialdesign2.MaterialDesignK;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;
import org.kordamp.ikonli.materialdesign2.MaterialDesignM;
import org.kordamp.ikonli.materialdesign2.MaterialDesignN;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;
import org.kordamp.ikonli.materialdesign2.MaterialDesignR;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;
import org.kordamp.ikonli.materialdesign2.MaterialDesignU;
import org.kordamp.ikonli.swing.FontIcon;

/**
 * Icons resource manager
 * 
 */
@UtilityClass
public final class MshIcon {


    // icons
    public static final Icon FONT_FAMILY = of(MaterialDesignF.FORMAT_FONT, 24);
    /**
     * Toolbar icons pass their size explicitly, so they stay at 24 pixels even if
     * DEFAULT_ICON_SIZE changes.
     */
    public static final Icon UNDO = of(MaterialDesignU.UNDO, 24);
    public static final Icon REDO = of(MaterialDesignR.REDO, 24);
    public static final Icon FONT_LINK = of(MaterialDesignL.LINK, 24);
    public static final Icon FONT_UNDERLINE = of(MaterialDesignF.FORMAT_UNDERLINE, 24);
    public static final Icon FONT_SIZE = of(MaterialDesignF.FORMAT_SIZE, 24);
    public static final Icon FONT_ITALIC = of(MaterialDesignF.FORMAT_ITALIC, 24);
    public static final Icon FONT_COLOR = of(MaterialDesignF.FORMAT_COLOR_TEXT, 24);
    public static final Icon FONT_CLEAR_FORMATTING = of(MaterialDesignF.FORMAT_CLEAR, 24);
    public static final Icon FONT_BOLD = of(MaterialDesignF.FORMAT_BOLD, 24);
    public static final Icon CONVERT_TO_TEXT = of(MaterialDesignF.FORMAT_TEXT, 24);
    public static final Icon CONVERT_TO_HTML = of(MaterialDesignL.LANGUAGE_HTML5, 24);
    /**
     * This is a compile-time constant, so the compiler inlines its value. Fields declared after it
     * that call of(ikon) or of(ikon, color) therefore always see 16, whatever the declaration
     * order.
     */
    private static final int DEFAULT_ICON_SIZE = 16;
    public static final Icon GROUP_NOT_ACTIVE = of(MaterialDesignS.SQUARE_MEDIUM_OUTLINE);
    public static final Icon GROUP_ACTIVE = of(MaterialDesignS.SQUARE_MEDIUM);
    public static final Icon POLICY_RULES = of(MaterialDesignP.POLICE_BADGE_OUTLINE);
    public static final Icon DISCLAIMER_RULES = of(MaterialDesignD.DOCK_BOTTOM);
    public static final Icon SIGNATURE_RULES = of(MaterialDesignS.SIGNATURE);
    public static final Icon AUTORESPONDER_RULES = of(MaterialDesignM.MESSAGE_REPLY_TEXT_OUTLINE);
    public static final Icon INFO = of(MaterialDesignI.INFORMATION_OUTLINE);
    /**
     * ERROR uses the same alert glyph as WARNING. Only the red tint tells the two apart, so keep
     * them in different colours.
     */
    public static final Icon ERROR = of(MaterialDesignA.ALERT_OUTLINE, Color.RED);
    public static final Icon SIGNATURE_POSITION = of(MaterialDesignM.MAP_MARKER_OUTLINE);
    public static final Icon EVENTS_HISTORY = of(MaterialDesignH.HISTORY);
    /**
     * STOP and PLAY use explicit RGB values rather than the Color.RED and Color.GREEN constants.
     * The three 0..255 components pick a darker red and a mid green.
     */
    public static final Icon STOP = of(MaterialDesignS.STOP, new Color(200, 0, 0));
    public static final Icon COMPUTER = of(MaterialDesignS.SERVER);
    public static final Icon PLAY = of(MaterialDesignP.PLAY, new Color(0, 128, 0));
    public static final Icon ACCESS_CONTROL = of(MaterialDesignK.KEY_OUTLINE);
    /**
     * INFO_CIRCLE and INFO are built from the same glyph at the same size, but each call creates
     * its own Icon object.
     */
    public static final Icon INFO_CIRCLE = of(MaterialDesignI.INFORMATION_OUTLINE);
    public static final Icon GEAR = of(MaterialDesignC.COG_OUTLINE);
    public static final Icon CLEAR_FILTERING = of(MaterialDesignF.FILTER_REMOVE_OUTLINE);
    public static final Icon SERVERS = of(MaterialDesignL.LAN);
    public static final Icon DOMAINS = of(MaterialDesignD.DOMAIN);
    public static final Icon DOMAIN = of(MaterialDesignD.DOMAIN);
    public static final Icon SERVER = of(MaterialDesignS.SERVER);
    public static final Icon SAVE_ALL = of(MaterialDesignC.CONTENT_SAVE_ALL_OUTLINE);
    public static final Icon DIAGNOSTIC_LOGGING = of(MaterialDesignT.TOOLS);
    public static final Icon ARROW_DOWN_MENU = of(MaterialDesignC.CHEVRON_DOWN);
    public static final Icon LICENSE = of(MaterialDesignL.LICENSE);
    public static final Icon TEMPLATE = of(MaterialDesignC.CARD_TEXT_OUTLINE);
    public static final Icon TEMPLATES = of(MaterialDesignN.NOTEBOOK_OUTLINE);
    public static final Icon ATTACHMENTS = of(MaterialDesignP.PAPERCLIP);
    public static final Icon USER_ATTRIBUTES = of(MaterialDesignB.BADGE_ACCOUNT_HORIZONTAL_OUTLINE);
    public static final Icon WARNING = of(MaterialDesignA.ALERT_OUTLINE);
    public static final Icon USER = of(MaterialDesignA.ACCOUNT);
    public static final Icon DIRECTORY_SERVICE = of(MaterialDesignF.FOLDER_ACCOUNT_OUTLINE);
    public static final Icon GROUPS = of(MaterialDesignA.ACCOUNT_GROUP_OUTLINE);
    public static final Icon RULES_TESTER = of(MaterialDesignT.TEST_TUBE);
    public static final Icon RULES_PROCESSING = of(MaterialDesignP.PLAY_PAUSE);
    public static final Icon RULES_PROCESSING_SUSPENDED = of(MaterialDesignP.PAUSE_CIRCLE_OUTLINE, new Color(214, 120, 0));
    
    /**
     * Default-size, untinted variant used by most constants below.
     */
    private static Icon of(final Ikon ikon) {
    	return FontIcon.of(ikon, DEFAULT_ICON_SIZE);
    }

    private static Icon of(final Ikon ikon, final int size) {
    	return FontIcon.of(ikon, size);
    }

    /**
     * Tinted variant at the default size of 16; the colour applies to the whole glyph.
     */
    private static Icon of(final Ikon ikon, final Color color) {
    	return FontIcon.of(ikon, DEFAULT_ICON_SIZE, color);
    }

    /**
     * Returns whatever Resource.createPinkIcon gives, with no glyph or size of its own.
     */
    private static Icon of() {
    	return Resource.createPinkIcon();
    }

    /**
     * Snapshots the look of a checkbox in the current look and feel as a static image. The box is
     * disabled, so the picture shows the greyed-out rendering.
     */
    private static Icon getCheckBoxIcon(boolean selected) {
    	JCheckBox checkBox = new JCheckBox();
    	checkBox.setSelected(selected);
    	checkBox.setEnabled(false);
    	// A new component has size 0x0. Without this step the BufferedImage below would get zero
    	// width and height, and its constructor would throw IllegalArgumentException.
    	checkBox.setSize(checkBox.getPreferredSize());
    	// ARGB keeps the pixels that the checkbox does not paint transparent, so the icon blends
    	// with any background.
    	BufferedImage image = new BufferedImage(checkBox.getWidth(), checkBox.getHeight(), BufferedImage.TYPE_INT_ARGB);
    	Graphics g = image.getGraphics();
    	checkBox.paint(g);
    	// Releases the graphics context once painting is done. The image keeps the pixels already
    	// drawn.
    	g.dispose();
    	return new ImageIcon(image);
    }
 }
