package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder (JDK 6 and before, removed since):
 * only the member SimpleImage calls.
 */
public interface JPEGImageEncoder {
	void encode(BufferedImage image) throws IOException;
}
