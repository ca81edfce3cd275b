/*
 * Plays raw sound resources through one MediaPlayer that playSound replaces on every call,
 * stopping a looping sound first. A player that is still playing a one-shot sound when it is
 * replaced is released by its own completion listener, which compares it with the current mp.
 */
package com.syritro.driver_lite;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.util.Log;

public class Sounds 
{
	String TAG = "Navigator WEB";
	Context context;
	/**
	 * Replaced on each playSound call and released by Dispose.
	 */
	MediaPlayer mp;
	
	private boolean incomingServicePlaying = false;
	private boolean newDispatchQueueEnteredPlaying = false;
	private boolean incomingImsPlaying = false;
	private boolean configurationAppliedPlaying = false;
	/**
	 * Set true when a sound starts and false when a sound completes.
	 */
	private boolean mediaPlayerPlaying = false;
	
	public void Dispose()
	{
		if(mp != null)
		{
			mp.release();
			mp = null;
		}
	}
	
	public Sounds(Context ctx)
	{
		context = ctx;
		mp = new MediaPlayer();
	}

	
	public boolean playingIncomingService()
	{
		return incomingServicePlaying;
	}
	
	public boolean playingDispatchQueueEntered()
	{
		return newDispatchQueueEnteredPlaying;
	}
	
	public boolean playingIncomingIMS()
	{
		return incomingImsPlaying;
	}
	
	public boolean playingNewConfiguration()
	{
		return configurationAppliedPlaying;
	}
	
	/**
	 * resId must name a sound resource that MediaPlayer.create can open. loop true repeats the
	 * sound until stopSound or the next playSound call.
	 */
	public void playSound(int resId, boolean loop)
	{
			
		if(mp.isLooping()) // stop a looping sound before starting a new one
		{
			mp.stop();		
		}
		// A player that is not playing any more is released now; a one-shot still playing is
		// released when it completes.
		if(!mp.isPlaying())
			mp.release();
		
		mp = MediaPlayer.create(context, resId);
		mp.setLooping(loop);
		mp.start();
		
		mediaPlayerPlaying = true;
		
		mp.setOnCompletionListener(new OnCompletionListener() 
		{
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				mediaPlayerPlaying = false;
				// The listener's parameter hides the field, so Sounds.this.mp is the current
				// player; only players that have already been replaced are released here.
				if(mp != Sounds.this.mp)
					mp.release();
			}
		});
		
	}
	
	
	/**
	 * MediaPlayer.stop throws IllegalStateException in some player states; the exception is only
	 * logged and the player is left as it is.
	 */
	public void stopSound()
	{
		try
		{
			mp.stop();
		}
		catch(Exception ex)
		{
			Log.i(TAG,"MP2 : "+ex.toString());
		}
	}
	
}
