package com.wm.monitor.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageUtil
{
    // The {height, width} of the image that the stream holds
    public static int[] getDimensions(InputStream stream) throws IOException
    {
        // ImageIO.read returns null when no reader knows the format, so getHeight then throws
        // NullPointerException.
        BufferedImage image = ImageIO.read(stream);
        return new int[] {image.getHeight(), image.getWidth()};
    }
}
