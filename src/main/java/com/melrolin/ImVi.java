/*
 * Declares the media controls an applet must supply: duration, volume, seek, playing state,
 * opening.
 */
package com.melrolin;

import java.applet.Applet;
import java.net.URL;

abstract class ImVi extends Applet
{
	abstract int getDuration();
	abstract void setVolume(int value);
	abstract void seek(int position);
	abstract boolean isPlaying();
	abstract boolean open(URL url, String path);
}
