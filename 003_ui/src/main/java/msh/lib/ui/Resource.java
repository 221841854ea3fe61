package msh.lib.ui;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import lombok.experimental.UtilityClass;

/**
 * Images made in code
 */
@UtilityClass
public class Resource
{
	private static final int SIZE = 16;

	/**
	 * A plain pink square, drawn where no icon is given
	 */
	public static Icon createPinkIcon()
	{
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		var graphics = image.getGraphics();
		graphics.setColor(Color.PINK);
		graphics.fillRect(0, 0, SIZE, SIZE);
		graphics.dispose();
		return new ImageIcon(image);
	}
}
