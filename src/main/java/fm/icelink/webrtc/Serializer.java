/*
 * Converts DataChannelInfo, DataChannelReceiveArgs and the three local start argument types
 * (plain, failure, success) to and from JSON by delegating to fm.Serializer. Each public
 * deserialize method passes fm.Serializer a factory, one of the create methods, plus a callback
 * that receives one property name and its raw JSON at a time and writes it onto the new object.
 * Each serialize method passes a callback that fills a name-to-JSON map. The three local start
 * types share the media-field handlers for both directions. The anonymous wrappers catch every
 * exception, so a failing factory returns null and a failing property is silently skipped.
 */
package fm.icelink.webrtc;

import fm.DeserializeCallback;
import fm.EmptyFunction;
import fm.HashMapExtensions;
import fm.NullableBoolean;
import fm.NullableInteger;
import fm.NullableLong;
import fm.SerializeCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds only static helpers and no state, so calls from any thread share nothing here.
 */
class Serializer
{
	/**
	 * Starts with an empty label, which a later "label" property overwrites. It is declared to
	 * throw, so each factory wrapper catches the exception and returns null.
	 */
	static DataChannelInfo createDataChannelInfo()
		throws Exception
	{
		return new DataChannelInfo("");
	}

	static DataChannelReceiveArgs createDataChannelReceiveArgs()
	{
		return new DataChannelReceiveArgs();
	}

	static LocalStartArgs createLocalStartArgs()
	{
		return new LocalStartArgs();
	}

	static LocalStartFailureArgs createLocalStartFailureArgs()
	{
		return new LocalStartFailureArgs();
	}

	static LocalStartSuccessArgs createLocalStartSuccessArgs()
	{
		return new LocalStartSuccessArgs();
	}

	/**
	 * Handles one property per call and ignores names it does not recognise. A null name throws
	 * NullPointerException at the first equals; the calling wrappers swallow it.
	 */
	static void deserializeBaseMediaArgsCallback(BaseMediaArgs baseMediaArgs, String name, String valueJson)
	{
		if (name.equals("audio"))
		{
			NullableBoolean audioValue = fm.Serializer.deserializeBoolean(valueJson);
			// A value with no HasValue, such as a JSON null, leaves the field at whatever the
			// object already holds, because the setters take plain values.
			if (audioValue.getHasValue())
			{
				baseMediaArgs.setAudio(audioValue.getValue());
			}
		}
		else if (name.equals("video"))
		{
			NullableBoolean videoValue = fm.Serializer.deserializeBoolean(valueJson);
			if (videoValue.getHasValue())
			{
				baseMediaArgs.setVideo(videoValue.getValue());
			}
		}
		else if (name.equals("videoWidth"))
		{
			NullableInteger videoWidthValue = fm.Serializer.deserializeInteger(valueJson);
			if (videoWidthValue.getHasValue())
			{
				baseMediaArgs.setVideoWidth(videoWidthValue.getValue());
			}
		}
		else if (name.equals("videoHeight"))
		{
			NullableInteger videoHeightValue = fm.Serializer.deserializeInteger(valueJson);
			if (videoHeightValue.getHasValue())
			{
				baseMediaArgs.setVideoHeight(videoHeightValue.getValue());
			}
		}
		else if (name.equals("videoFrameRate"))
		{
			NullableInteger videoFrameRateValue = fm.Serializer.deserializeInteger(valueJson);
			if (videoFrameRateValue.getHasValue())
			{
				baseMediaArgs.setVideoFrameRate(videoFrameRateValue.getValue());
			}
		}
		else if (name.equals("audioDeviceNumber"))
		{
			// Device numbers are nullable, so the result is stored as-is: "audioDeviceNumber":
			// null clears it, while "videoWidth": null leaves the width unchanged.
			baseMediaArgs.setAudioDeviceNumber(fm.Serializer.deserializeInteger(valueJson));
		}
		else if (name.equals("videoDeviceNumber"))
		{
			baseMediaArgs.setVideoDeviceNumber(fm.Serializer.deserializeInteger(valueJson));
		}
	}

    public static DataChannelInfo deserializeDataChannelInfo(String dataChannelInfoJson)
		throws Exception
	{
		return (DataChannelInfo)fm.Serializer.deserializeObject(
			dataChannelInfoJson,
			new EmptyFunction<DataChannelInfo>()
			{
				@Override
				public DataChannelInfo invoke()
				{
					try
					{
						return createDataChannelInfo();
					}
					catch (Exception ex)
					{
						// Construction failure becomes a null result rather than an exception
						// thrown into fm.Serializer.
						return null;
					}
				}
			},
			new DeserializeCallback<DataChannelInfo>()
			{
				@Override
				public void invoke(DataChannelInfo dataChannelInfo, String name, String valueJson)
				{
					// Any exception from one property is dropped, so the remaining properties are
					// still applied and the partly filled object is returned.
					try
					{
						deserializeDataChannelInfoCallback(dataChannelInfo, name, valueJson);
					}
					catch (Exception ex)
					{
					}
				}
			});
	}

    /**
     * Same factory and property handling as the single-object form, applied to each element of a
     * JSON array.
     */
    public static DataChannelInfo[] deserializeDataChannelInfoArray(String dataChannelInfosJson)
		throws Exception
	{
		ArrayList<DataChannelInfo> list = fm.Serializer.deserializeObjectArray(
			dataChannelInfosJson,
			new EmptyFunction<DataChannelInfo>()
			{
				@Override
				public DataChannelInfo invoke()
				{
					try
					{
						return createDataChannelInfo();
					}
					catch (Exception ex)
					{
						return null;
					}
				}
			},
			new DeserializeCallback<DataChannelInfo>()
			{
				@Override
				public void invoke(DataChannelInfo dataChannelInfo, String name, String valueJson)
				{
					try
					{
						deserializeDataChannelInfoCallback(dataChannelInfo, name, valueJson);
					}
					catch (Exception ex)
					{
					}
				}
			});
		// A null list from fm.Serializer yields null, not an empty array, so callers must check
		// for null.
		if (list == null) return null;
		// A zero-length array argument makes toArray allocate an array of exactly the list's size
		// with the right element type.
		return list.toArray(new DataChannelInfo[0]);
	}

	/**
	 * Recognises "label", "ssrc" and "cname"; a null name returns before any equals call, so it
	 * cannot throw here.
	 */
	static void deserializeDataChannelInfoCallback(DataChannelInfo dataChannelInfo, String name, String valueJson)
		throws Exception
	{
		if(name == null)
		{
			return;
		}
		else if(name.equals("label"))
		{
			// The deserialized string is stored even if null, so a JSON null label replaces the
			// empty label set by the factory.
			dataChannelInfo.setLabel(fm.Serializer.deserializeString(valueJson));
		}
		else if(name.equals("ssrc"))
		{
			NullableLong synchronizationSourceValue = fm.Serializer.deserializeLong(valueJson);
			// The source is set only when present, so a missing or null "ssrc" keeps the
			// constructor's default.
			if(synchronizationSourceValue.getHasValue())
			{
				dataChannelInfo.setSynchronizationSource(synchronizationSourceValue.getValue());
			}
		}
		else if(name.equals("cname"))
		{
			dataChannelInfo.setCname(fm.Serializer.deserializeString(valueJson));
		}
	}

    public static DataChannelReceiveArgs deserializeDataChannelReceiveArgs(String dataChannelReceiveArgsJson)
		throws Exception
	{
		return (DataChannelReceiveArgs)fm.Serializer.deserializeObject(
			dataChannelReceiveArgsJson,
			new EmptyFunction<DataChannelReceiveArgs>()
			{
				@Override
				public DataChannelReceiveArgs invoke()
				{
					try
					{
						return createDataChannelReceiveArgs();
					}
					catch (Exception ex)
					{
						return null;
					}
				}
			},
			new DeserializeCallback<DataChannelReceiveArgs>()
			{
				@Override
				public void invoke(DataChannelReceiveArgs dataChannelReceiveArgs, String name, String valueJson)
				{
					try
					{
						deserializeDataChannelReceiveArgsCallback(dataChannelReceiveArgs, name, valueJson);
					}
					catch (Exception ex)
					{
					}
				}
			});
	}

	static void deserializeDataChannelReceiveArgsCallback(DataChannelReceiveArgs dataChannelReceiveArgs, String name, String valueJson)
		throws Exception
	{
		if(name == null)
		{
			return;
		}
		else if(name.equals("channelInfo"))
		{
			// The nested value is a full JSON object, parsed through the same factory and callback
			// as deserializeDataChannelInfo; this mirrors the nested string written when
			// serializing.
			dataChannelReceiveArgs.setChannelInfo(Serializer.deserializeDataChannelInfo(valueJson));
		}
		else if(name.equals("data"))
		{
			dataChannelReceiveArgs.setData(fm.Serializer.deserializeString(valueJson));
		}
	}

	public static LocalStartArgs deserializeLocalStartArgs(String startArgsJson)
		throws Exception
	{
		// Uses the Fast variant of fm.Serializer, as do the failure and success forms, unlike the
		// data channel forms above.
		return (LocalStartArgs)fm.Serializer.deserializeObjectFast(
			startArgsJson,
			new EmptyFunction<LocalStartArgs>()
			{
				@Override
				public LocalStartArgs invoke()
				{
					try
					{
						return createLocalStartArgs();
					}
					catch (Exception ex)
					{
						return null;
					}
				}
			},
			new DeserializeCallback<LocalStartArgs>()
			{
				@Override
				public void invoke(LocalStartArgs startArgs, String name, String valueJson)
				{
					try
					{
						deserializeLocalStartArgsCallback(startArgs, name, valueJson);
					}
					catch (Exception ex)
					{
					}
				}
			});
	}
	
	/**
	 * Has no fields beyond the shared media ones.
	 */
	static void deserializeLocalStartArgsCallback(LocalStartArgs startArgs, String name, String valueJson)
	{
		deserializeBaseMediaArgsCallback(startArgs, name, valueJson);
	}
	
	public static LocalStartFailureArgs deserializeLocalStartFailureArgs(String startFailureArgsJson)
		throws Exception
	{
		return (LocalStartFailureArgs)fm.Serializer.deserializeObjectFast(
			startFailureArgsJson,
			new EmptyFunction<LocalStartFailureArgs>()
			{
				@Override
				public LocalStartFailureArgs invoke()
				{
					try
					{
						return createLocalStartFailureArgs();
					}
					catch (Exception ex)
					{
						return null;
					}
				}
			},
			new DeserializeCallback<LocalStartFailureArgs>()
			{
				@Override
				public void invoke(LocalStartFailureArgs startFailureArgs, String name, String valueJson)
				{
					try
					{
						deserializeLocalStartFailureArgsCallback(startFailureArgs, name, valueJson);
					}
					catch (Exception ex)
					{
					}
				}
			});
	}
	
	static void deserializeLocalStartFailureArgsCallback(LocalStartFailureArgs startFailureArgs, String name, String valueJson)
		throws Exception
	{
		// Checking for null first keeps this equals from throwing; a null name then reaches the
		// base handler, where it throws and is swallowed.
		if(name != null && name.equals("exceptionMessage"))
		{
			// Only the message survives the round trip; the result is always a plain Exception
			// with no original type or stack trace.
			startFailureArgs.setException(new Exception(fm.Serializer.deserializeString(valueJson)));
		}
		else
		{
			deserializeBaseMediaArgsCallback(startFailureArgs, name, valueJson);
		}
	}
	
	public static LocalStartSuccessArgs deserializeLocalStartSuccessArgs(String startSuccessArgsJson)
		throws Exception
	{
		return (LocalStartSuccessArgs)fm.Serializer.deserializeObjectFast(
			startSuccessArgsJson,
			new EmptyFunction<LocalStartSuccessArgs>()
			{
				@Override
				public LocalStartSuccessArgs invoke()
				{
					try
					{
						return createLocalStartSuccessArgs();
					}
					catch (Exception ex)
					{
						return null;
					}
				}
			},
			new DeserializeCallback<LocalStartSuccessArgs>()
			{
				@Override
				public void invoke(LocalStartSuccessArgs startSuccessArgs, String name, String valueJson)
				{
					try
					{
						deserializeLocalStartSuccessArgsCallback(startSuccessArgs, name, valueJson);
					}
					catch (Exception ex)
					{
					}
				}
			});
	}
	
	static void deserializeLocalStartSuccessArgsCallback(LocalStartSuccessArgs startSuccessArgs, String name, String valueJson)
	{
		deserializeBaseMediaArgsCallback(startSuccessArgs, name, valueJson);
	}
	
	/**
	 * Always writes the five media fields, even at default values, but writes the two device
	 * numbers only when set. Example: with no audio device chosen, the JSON has no
	 * "audioDeviceNumber" key, so deserializing leaves that field at the new object's default.
	 */
	static void serializeBaseMediaArgsCallback(BaseMediaArgs baseMediaArgs, HashMap<String, String> jsonObject)
	{
		HashMapExtensions.getItem(jsonObject).put("audio", fm.Serializer.serializeBoolean(new NullableBoolean(baseMediaArgs.getAudio())));
		HashMapExtensions.getItem(jsonObject).put("video", fm.Serializer.serializeBoolean(new NullableBoolean(baseMediaArgs.getVideo())));
		HashMapExtensions.getItem(jsonObject).put("videoWidth", fm.Serializer.serializeInteger(new NullableInteger(baseMediaArgs.getVideoWidth())));
		HashMapExtensions.getItem(jsonObject).put("videoHeight", fm.Serializer.serializeInteger(new NullableInteger(baseMediaArgs.getVideoHeight())));
		HashMapExtensions.getItem(jsonObject).put("videoFrameRate", fm.Serializer.serializeInteger(new NullableInteger(baseMediaArgs.getVideoFrameRate())));
		if(baseMediaArgs.getAudioDeviceNumber().getHasValue())
		{
			HashMapExtensions.getItem(jsonObject).put("audioDeviceNumber", fm.Serializer.serializeInteger(baseMediaArgs.getAudioDeviceNumber()));
		}
		if(baseMediaArgs.getVideoDeviceNumber().getHasValue())
		{
			HashMapExtensions.getItem(jsonObject).put("videoDeviceNumber", fm.Serializer.serializeInteger(baseMediaArgs.getVideoDeviceNumber()));
		}
	}

    public static String serializeDataChannelInfo(DataChannelInfo dataChannelInfo)
	{
		// The callback fills the map that fm.Serializer turns into the returned JSON string.
		return fm.Serializer.serializeObject(
			dataChannelInfo,
			new SerializeCallback<DataChannelInfo>()
			{
				@Override
				public void invoke(DataChannelInfo item, HashMap<String, String> jsonObject)
				{
					try
					{
						serializeDataChannelInfoCallback(item, jsonObject);
					}
					catch (Exception ex)
					{
					}
				}
			});
	}

	public static String serializeDataChannelInfoArray(DataChannelInfo[] dataChannelInfos)
	{
		// Runs the same per-object callback for each element of the array.
		return fm.Serializer.serializeObjectArray(dataChannelInfos,
			new SerializeCallback<DataChannelInfo>()
			{
				@Override
				public void invoke(DataChannelInfo item, HashMap<String, String> jsonObject)
				{
					try
					{
						serializeDataChannelInfoCallback(item, jsonObject);
					}
					catch (Exception ex)
					{
					}
				}
			});
	}
	
	/**
	 * Label and cname are omitted when null, so deserializing such JSON keeps the factory's empty
	 * label instead of a null.
	 */
	static void serializeDataChannelInfoCallback(DataChannelInfo dataChannelInfo, HashMap<String, String> jsonObject)
	{
		if(dataChannelInfo.getLabel() != null)
		{
			HashMapExtensions.getItem(jsonObject).put("label", fm.Serializer.serializeString(dataChannelInfo.getLabel()));
		}

		// The source is always written, so it always round-trips.
		HashMapExtensions.getItem(jsonObject).put("ssrc", fm.Serializer.serializeLong(new NullableLong(dataChannelInfo.getSynchronizationSource())));

		if(dataChannelInfo.getCname() != null)
		{
			HashMapExtensions.getItem(jsonObject).put("cname", fm.Serializer.serializeString(dataChannelInfo.getCname()));
		}
	}

    public static String serializeDataChannelReceiveArgs(DataChannelReceiveArgs dataChannelReceiveArgs)
	{
		return fm.Serializer.serializeObject(
			dataChannelReceiveArgs,
			new SerializeCallback<DataChannelReceiveArgs>()
			{
				@Override
				public void invoke(DataChannelReceiveArgs item, HashMap<String, String> jsonObject)
				{
					try
					{
						serializeDataChannelReceiveArgsCallback(item, jsonObject);
					}
					catch (Exception ex)
					{
					}
				}
			});
	}

	static void serializeDataChannelReceiveArgsCallback(DataChannelReceiveArgs dataChannelReceiveArgs, HashMap<String, String> jsonObject)
	{
		if(dataChannelReceiveArgs.getChannelInfo() != null)
		{
			// Stores the nested object's complete JSON string as this property's value, read back
			// by deserializeDataChannelInfo.
			HashMapExtensions.getItem(jsonObject).put("channelInfo", serializeDataChannelInfo(dataChannelReceiveArgs.getChannelInfo()));
		}

		if(dataChannelReceiveArgs.getData() != null)
		{
			// Null data is omitted rather than written as a JSON null.
			HashMapExtensions.getItem(jsonObject).put("data", fm.Serializer.serializeString(dataChannelReceiveArgs.getData()));
		}
	}
	
	public static String serializeLocalStartArgs(LocalStartArgs startArgs)
	{
		return fm.Serializer.serializeObjectFast(
			startArgs,
			new SerializeCallback<LocalStartArgs>()
			{
				@Override
				public void invoke(LocalStartArgs item, HashMap<String, String> jsonObject)
				{
					try
					{
						serializeLocalStartArgsCallback(item, jsonObject);
					}
					catch (Exception ex)
					{
					}
				}
			});
	}
	
	static void serializeLocalStartArgsCallback(LocalStartArgs startArgs, HashMap<String, String> jsonObject)
	{
		serializeBaseMediaArgsCallback(startArgs, jsonObject);
	}
	
	public static String serializeLocalStartFailureArgs(LocalStartFailureArgs startFailureArgs)
	{
		return fm.Serializer.serializeObjectFast(
			startFailureArgs,
			new SerializeCallback<LocalStartFailureArgs>()
			{
				@Override
				public void invoke(LocalStartFailureArgs item, HashMap<String, String> jsonObject)
				{
					try
					{
						serializeLocalStartFailureArgsCallback(item, jsonObject);
					}
					catch (Exception ex)
					{
					}
				}
			});
	}
	
	static void serializeLocalStartFailureArgsCallback(LocalStartFailureArgs startFailureArgs, HashMap<String, String> jsonObject)
	{
		// Media fields are written first, then the failure message alongside them in the same map.
		serializeBaseMediaArgsCallback(startFailureArgs, jsonObject);
		// A null exception writes no "exceptionMessage" key, so deserializing leaves the exception
		// unset.
		if (startFailureArgs.getException() != null)
		{
			HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(startFailureArgs.getException().getMessage()));
		}
	}
	
	public static String serializeLocalStartSuccessArgs(LocalStartSuccessArgs startSuccessArgs)
	{
		return fm.Serializer.serializeObjectFast(
			startSuccessArgs,
			new SerializeCallback<LocalStartSuccessArgs>()
			{
				@Override
				public void invoke(LocalStartSuccessArgs item, HashMap<String, String> jsonObject)
				{
					try
					{
						serializeLocalStartSuccessArgsCallback(item, jsonObject);
					}
					catch (Exception ex)
					{
					}
				}
			});
	}
	
	static void serializeLocalStartSuccessArgsCallback(LocalStartSuccessArgs startSuccessArgs, HashMap<String, String> jsonObject)
	{
		serializeBaseMediaArgsCallback(startSuccessArgs, jsonObject);
	}
	
	/**
	 * Takes no arguments and sets nothing; every member is static.
	 */
	public Serializer()
	{
		
	}
}
