/*
 * Feeds a URL image source from an in-memory byte stream, choosing a JPEG or GIF decoder by the
 * jpeg flag, so both are set before decoding starts.
 */
package com.melrolin;

import java.io.ByteArrayInputStream;
import java.net.URL;

import sun.awt.image.GifImageDecoder;
import sun.awt.image.ImageDecoder;
import sun.awt.image.JPEGImageDecoder;
import sun.awt.image.URLImageSource;

public class ImProd extends URLImageSource
{
    ByteArrayInputStream stream;
    boolean jpeg;

    public ImProd(URL url)
    {
        super(url);
    }

    protected ImageDecoder getDecoder()
    {
        return jpeg ? new JPEGImageDecoder(this, stream) : new GifImageDecoder(this, stream);
    }
}
