/*
 * Streams 16-bit PCM to an AudioTrack for a PlayerView. The constructor sizes the buffer and
 * starts playback. write pushes samples and returns the playback head position, corrected per
 * model. pause, flush and release forward to the track, and setVolume maps the 0 to 256 range onto
 * the music stream volume.
 */
package com.solvarex.ajlive;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

class AudioOutput
{
	private static final int MIN_VOLUME = 0;
	private static final int MAX_VOLUME = 256;
	private AudioTrack device = null;
	private PlayerView view = null;
	/**
	 * Offset in frames added to the reported head position; zero for unlisted models.
	 */
	private int posKludge = 0;
	
	private AudioOutput(PlayerView view, long nativeAudio, int frequency, int channels)
	{
		this.view = view;
		
		int config = (channels == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO
				                     : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		
		// Aims for a quarter second of 16-bit samples, e.g. 44100 Hz stereo gives 11025 * 2 * 2 =
		// 44100 bytes, raised to the platform minimum if that is larger.
		int minSize = ((frequency / 4) * channels * 2);
		int audioSize = AudioTrack.getMinBufferSize(frequency, config, AudioFormat.ENCODING_PCM_16BIT);
		if (minSize < audioSize)
		{
			minSize = audioSize;
		}
		device = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, config, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
		device.play();
		
		// per-model correction of the reported playback position
		String model = Build.MODEL;
		int ms = 0;
		if      (model.contentEquals("X10i"))              ms = -200;
		else if (model.contentEquals("E10i") || 
				 model.contentEquals("U20i"))              ms = Build.VERSION.SDK_INT == Build.VERSION_CODES.DONUT ? -100 : (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 ? -200 : 0);
		else if (model.contentEquals("SonyEricssonE15i"))  ms = -100;
		// Converts the millisecond offset to frames, e.g. 44100 Hz and -200 ms gives -8820.
		posKludge = frequency * ms / 1000;
	}
	
	void pause(boolean pause)
	{
		if (pause)
		{
			device.pause();
		}
		else
		{
			device.play();
		}
	}
	
	long write(short[] buffer, int length)
	{
		device.write(buffer, 0, length);
		
		// playback head position, corrected per model
		long pos = device.getPlaybackHeadPosition();
		pos += posKludge;
		// A negative offset can exceed the early head position, so the result is clamped at zero.
		if (pos < 0) pos = 0;
		return pos;		
	}
	
	void flush()
	{
		device.flush();
	}
	
	void release()
	{
		device.release();
	}
	
	void setVolume(int volume)
	{
		// Posted to the view so the change runs on its thread; e.g. volume 128 with a stream
		// maximum of 15 gives 128 * 15 / 256 = 7.
		view.post(new Runnable() {
			public void run() 
			{
				AudioManager audioMan = view.getAudioManager();
				int audioMax = audioMan.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int audioVol = ((volume-MIN_VOLUME)*audioMax)/(MAX_VOLUME - MIN_VOLUME);
				audioMan.setStreamVolume(AudioManager.STREAM_MUSIC, audioVol, 0);
			}
		});		
	}
}
