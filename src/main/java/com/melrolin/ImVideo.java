/*
 * Wraps one Java Media Framework player in a panel. open closes and removes any earlier player,
 * builds a realized one from a path relative to the given URL, and shows its visual component at
 * that component's preferred size. Every other method does nothing, or answers false or 0, while
 * no player is open, and that includes after a failed open.
 */
package com.melrolin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.net.URL;

import javax.media.Controller;
import javax.media.GainControl;
import javax.media.Manager;
import javax.media.Player;
import javax.media.Time;

//
// embedded video on the Java Media Framework: times in milliseconds, volume from 0 to 100
//
public class ImVideo extends ImVi
{
	Player player;

	public ImVideo()
	{
		setLayout(new BorderLayout());
	}

	boolean open(URL url, String path)
	{
		if (player != null)
		{
			player.close();
			removeAll();
		}
		try
		{
			player = Manager.createRealizedPlayer(new URL(url, path));
		}
		catch (Exception e)
		{
			player = null;
			return false;
		}
		Component view = player.getVisualComponent();
		if (view != null)
		{
			add(view);
			setSize(view.getPreferredSize());
			validate();
		}
		return true;
	}

	public void start()
	{
		if (player != null)
			player.start();
	}

	public void stop()
	{
		if (player != null)
			player.stop();
	}

	boolean isPlaying()
	{
		return player != null && player.getTargetState() == Controller.Started;
	}

	int getDuration()
	{
		return player == null ? 0 : (int) (player.getDuration().getSeconds() * 1000);
	}

	void setVolume(int value)
	{
		GainControl gain = player == null ? null : player.getGainControl();
		if (gain != null)
			gain.setLevel(value / 100f);
	}

	void seek(int position)
	{
		if (player != null)
			player.setMediaTime(new Time(position / 1000.0));
	}
}
