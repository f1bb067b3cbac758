package fm.icelink.webrtc;

import fm.Log;
import fm.NullableInteger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Provides audio frames from the Sound API.
 */
public class SoundAudioCaptureProvider extends AudioCaptureProvider
{
	// Capture variables
	public boolean getIsSafari()
	{
		return isSafari;
	}
	
	public void setIsSafari(boolean value)
	{
		isSafari = value;
	}
	
	private boolean isSafari;
	
	// Capture objects
	private volatile Thread captureThread = null;
	private volatile boolean captureThreadRunning = false;
	private TargetDataLine line = null;
	private String label = null;
	private NullableInteger desiredDeviceNumber = null;
	private int clockRate = 0;
	private int channels = 0;
	
	/**
	 * Initializes this provider with the specified capture constraints.
	 * @param captureArgs The desired capture constraints.
	 */
	@Override
	public void initialize(AudioCaptureInitializeArgs captureArgs)
	{
		desiredDeviceNumber = captureArgs.getDeviceNumber();
		clockRate = captureArgs.getClockRate();
		channels = captureArgs.getChannels();
	}
	
	@Override
	public void start()
		throws Exception
	{
		// Audio format
		AudioFormat format = new AudioFormat(clockRate, 16, channels, true, false);
		
		// Data Line
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

        if (!AudioSystem.isLineSupported(info))
		{
			// Outside Safari an unsupported format is not fatal here. getMixer still searches for
			// a device that accepts it and throws if none does.
			if (isSafari)
			{
				throw new Exception("Audio capture unavailable while in Safe Mode. Open Safari Preferences / Security / Manage Website Settings / Java and allow this website to run in Unsafe Mode.");
			}
		}
		
		Mixer desiredMixer = getMixer(info);
		if (desiredMixer == null)
		{
			throw new Exception("No audio devices found to support audio format.");
		}
		
		// Create buffer (100 ms of audio)
		final int bufferSizeInBytes = ((int)format.getSampleRate() * format.getFrameSize()) / 10;
		Log.info(String.format(Locale.getDefault(), "Audio capture: %dHz, %d channels, %d buffer size", clockRate, channels, bufferSizeInBytes));

		// Open and start
		line = (TargetDataLine)desiredMixer.getLine(info);
		line.open(format, bufferSizeInBytes);
		line.start();

		// Capture thread
		final TargetDataLine captureLine = line;
		Runnable runner = new Runnable()
		{
			byte[] buffer = new byte[bufferSizeInBytes];

			@Override
			public void run()
			{
				// The flag and the thread are checked once per read, so after stop() clears the flag,
				// or a restart replaces the thread, the loop exits when the pending read on its own
				// line returns.
				while (captureThreadRunning && captureThread == Thread.currentThread())
				{
					int count = captureLine.read(buffer, 0, buffer.length);
					if (count > 0) 
					{
						raiseFrame(new AudioBuffer(buffer, 0, count));
					}
				}
			}
		};
		
		// Start the thread
		captureThread = new Thread(runner);
		captureThreadRunning = true;
		captureThread.start();
	}
	
	/**
	 * Picks the desired device if it accepts the format, otherwise the first other device that
	 * does, and records its number and name. Returns null and clears the label when no device
	 * fits.
	 */
	private Mixer getMixer(DataLine.Info info)
	{
		List<Mixer.Info> mixerInfos = getMixerInfos();
		if (mixerInfos.size() == 0)
		{
			label = null;
			return null;
		}
		
		int deviceNumber = 0;
		if (desiredDeviceNumber != null && desiredDeviceNumber.hasValue())
		{
			// A desired number at or past the device count falls back to device 0.
			if (desiredDeviceNumber.getValue() < mixerInfos.size())
			{
				deviceNumber = desiredDeviceNumber.getValue();
			}
		}
		
		Mixer.Info mixerInfo = mixerInfos.get(deviceNumber);
		Mixer mixer = AudioSystem.getMixer(mixerInfo);
		if (mixer.isLineSupported(info))
		{
			setDeviceNumber(deviceNumber);
			label = mixerInfo.getName();
			return mixer;
		}
		
		// Fall back to the first other device that supports the format
		for (int ii = 0; ii < mixerInfos.size(); ii++)
		{
			if (ii != deviceNumber)
			{
				mixerInfo = mixerInfos.get(ii);
				mixer = AudioSystem.getMixer(mixerInfo);
				if (mixer.isLineSupported(info))
				{
					setDeviceNumber(ii);
					label = mixerInfo.getName();
					return mixer;
				}
			}
		}
		
		label = null;
		return null;
	}

	/**
	 * Stops frame capture.
	 */
	@Override
	public void stop()
	{
		captureThreadRunning = false;
		if (line != null)
		{
			line.close();
			line = null;
		}
	}
 
	/**
	 * Returns the name of the device in use.
	 * @return Name of the underlying device, or null if none was found.
	 */
	@Override
	public String getLabel()
	{
		return label;
	}
	
	/**
	 * Destroys this {@link SoundAudioCaptureProvider}.
	 * Nothing needs releasing here.
	 */
	@Override
	public void destroy()
	{
		
	}
	
	/**
	 * Returns a list of friendly names from all the available device numbers.
	 * @return The names of all available devices.
	 */
	@Override
	public String[] getDeviceNames()
	{
		// Uses the same filtered list as getMixer, so each name's index is its device number.
		List<Mixer.Info> mixerInfos = getMixerInfos();

		String[] names = new String[mixerInfos.size()];
		for (int ii = 0; ii < names.length; ii++)
		{
			names[ii] = mixerInfos.get(ii).getName();
		}

		return names;
	}
	
	/**
	 * Switches to a specific device number.
	 * @param deviceNumber The device number to switch to.
	 */
	@Override
	public void switchToDeviceNumber(int deviceNumber)
	{
		// Asking for the current device does nothing. Otherwise capture restarts; a failed restart
		// is logged, not thrown, and capture stays stopped. Because getMixer may fall back to
		// another device, the one in use can differ from the one requested.
		if (deviceNumber != getDeviceNumber())
		{
			desiredDeviceNumber = new NullableInteger(deviceNumber);
			stop();
			try
			{
				start();
			}
			catch (Exception ex)
			{
  	  		  	Log.error("Could not restart audio capture.", ex);
			}
		}
	}
	
	/**
	 * Only mixers that offer a capture line are listed, so device numbers index this filtered list
	 * rather than every system mixer.
	 */
	private List<Mixer.Info> getMixerInfos()
	{
		List<Mixer.Info> mixerInfos = new ArrayList<Mixer.Info>();
		Line.Info info = new Line.Info(TargetDataLine.class);
		for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo())
		{
			Mixer mixer = AudioSystem.getMixer(mixerInfo);
			if (mixer.isLineSupported(info))
			{
				mixerInfos.add(mixerInfo);
			}
		}
		return mixerInfos;
	}
}
