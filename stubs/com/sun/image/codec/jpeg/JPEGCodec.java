package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec (JDK 6 and before, removed since):
 * the encoder hands the image on to javax.imageio.
 */
public class JPEGCodec {
	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return	image -> {
			// JPEG holds no alpha channel
			if	(image.getColorModel().hasAlpha()) {
				BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.createGraphics().drawImage(image, 0, 0, null);
				image = rgb;
			}
			if	(!ImageIO.write(image, "jpeg", out))
				throw new IOException("no jpeg writer");
		};
	}
}
