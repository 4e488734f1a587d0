/*
 * Converts playback data to and from the JSON carried in sync messages. Each writer builds one
 * nested object, puts it under a fixed key ("vinfo", "vinfoext", "vstatus" or "adstatus") on a
 * caller-supplied root, and returns that same root. The readers look for the same keys and fill a
 * fresh object field by field, skipping any key that is absent. Most methods report failure by
 * returning null instead of throwing, so callers must check the result. readCustomEvent reads the
 * sender details through the private readSenderInfo helper.
 */
package tv.belsario.screen.sync;

import org.json.JSONObject;

import tv.belsario.metrics.MetricsProperties;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.SenderInfo;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * Helper class for constructing and interpreting json
 * for sync messages
 */
public class SyncMessageJson {

	public static final String TAG = "SyncMessageJson";

	/**
	 * The root is changed in place. Any exception, such as one from a null vInfo, is caught, and
	 * the method then returns null.
	 */
	static public JSONObject writeVideoInfo(JSONObject rootJson, VideoInfo vInfo) {
		try {
			JSONObject vInfoJson = new JSONObject();
			vInfoJson.put("id", vInfo.getGUID());
			vInfoJson.put("url", vInfo.getVideoURL());
            vInfoJson.put("islive", vInfo.isLive());
			rootJson.put("vinfo", vInfoJson);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return rootJson;
	}

	/**
	 * Unlike writeVideoInfo, this returns rootJson even when a put fails. A failure therefore
	 * leaves "vinfoext" absent rather than yielding null.
	 */
	static public JSONObject writeVideoInfoExt(JSONObject rootJson, VideoInfo vInfo) {
		try {
			JSONObject vInfoJson = new JSONObject();
			vInfoJson.put("title", vInfo.getTitle());
			vInfoJson.put("desc", vInfo.getDescription());
			vInfoJson.put("imgurl", vInfo.getImageURL());
			rootJson.put("vinfoext", vInfoJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootJson;
	}

	static public JSONObject writeVideoStatus(JSONObject rootJson, VideoStatus vStatus) {
		try {
			JSONObject vStatusJson = new JSONObject();
			vStatusJson.put("id", vStatus.mGUID);
			// readVideoStatus upper-cases this text before PlaybackStatus.valueOf, so the written
			// text must match an enum constant name regardless of case.
			vStatusJson.put("st", vStatus.mPlaybackStatus.toString());
			vStatusJson.put("du", vStatus.getDuration());
			vStatusJson.put("po", vStatus.getPosition());
			rootJson.put("vstatus", vStatusJson);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return rootJson;
	}

	static public JSONObject writeAdStatus(JSONObject rootJson, AdStatus aStatus) {
		try {
			JSONObject aStatusJson = new JSONObject();
			aStatusJson.put("id", aStatus.mGUID);
			aStatusJson.put("st", aStatus.mPlaybackStatus.toString());
			aStatusJson.put("du", aStatus.getDuration());
			aStatusJson.put("po", aStatus.getPosition());
			aStatusJson.put("qu", aStatus.mQuartile);
			rootJson.put("adstatus", aStatusJson);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return rootJson;
	}

	/**
	 * If "vstatus" is absent, this returns a default VideoStatus, not null. Null comes only from
	 * an exception, such as a non-numeric "du" or an unknown status name that makes valueOf throw.
	 */
	static public VideoStatus readVideoStatus(JSONObject rootJson) {
		VideoStatus vStatus = new VideoStatus();
		try {
			if (rootJson.has("vstatus")) {
				JSONObject vStatusJson = rootJson.getJSONObject("vstatus");
				
				if (vStatusJson.has("id")) {
					vStatus.mGUID = vStatusJson.getString("id");
				}
				if (vStatusJson.has("du")) {
					vStatus.setDuration(vStatusJson.getInt("du"));
				}
				if (vStatusJson.has("po")) {
					vStatus.setPosition(vStatusJson.getInt("po"));
				}
				if (vStatusJson.has("st")) {
					String strStatus = vStatusJson.getString("st");
					// Upper-casing lets a lower-case status name match its constant. For example,
					// "x" becomes "X" before the lookup.
					vStatus.mPlaybackStatus = PlaybackStatus.valueOf(strStatus.toUpperCase());
				}
			}
		} catch (Exception e) {
			return null;
		}
		
		return vStatus;
	}

	/**
	 * Fields from "vinfo" and "vinfoext" are merged into one VideoInfo, and either block may be
	 * missing. If any getter throws, the whole result is discarded and null is returned.
	 */
	static public VideoInfo readVideoInfo(JSONObject rootJson) {
		
		VideoInfo vInfo = new VideoInfo();
		
		try {
			if (rootJson.has("vinfo")) {
				JSONObject vInfoJson = rootJson.getJSONObject("vinfo");
				
				if (vInfoJson.has("id")) {
					vInfo.setGUID(vInfoJson.getString("id"));
				}
				if (vInfoJson.has("url")) {
					vInfo.setVideoURL(vInfoJson.getString("url"));
				}
				if (vInfoJson.has("islive")) {
					vInfo.setLive(vInfoJson.getBoolean("islive"));
				}
			}
			
			if (rootJson.has("vinfoext")) {
				JSONObject vInfoExtJson = rootJson.getJSONObject("vinfoext");
				
				if (vInfoExtJson.has("title")) {
					vInfo.setTitle(vInfoExtJson.getString("title"));
				}
				if (vInfoExtJson.has("desc")) {
					vInfo.setDescription(vInfoExtJson.getString("desc"));
				}
				if (vInfoExtJson.has("imgurl")) {
					vInfo.setImageURL(vInfoExtJson.getString("imgurl"));
				}
				if (vInfoExtJson.has("cuepoints")) {
					// Cue points are not read back
				}
				if (vInfoExtJson.has("custommetadata")) {
					// optJSONObject yields null when the value is not a JSON object. Such a value
					// is ignored rather than failing the whole read.
					JSONObject customMetadata = vInfoExtJson.optJSONObject("custommetadata");
					if (customMetadata != null) {
						vInfo.setCustomMetadata(customMetadata);
					}
				}
				if (vInfoExtJson.has("protocoltype")) {
					vInfo.setProtocolType(vInfoExtJson.getString("protocoltype"));
				}
				if (vInfoExtJson.has("drmtype")) {
					vInfo.setDrmType(vInfoExtJson.getString("drmtype"));
				}
				if (vInfoExtJson.has("drmlicenseurl")) {
					vInfo.setDrmLicenseURL(vInfoExtJson.getString("drmlicenseurl"));
				}
				if (vInfoExtJson.has("drmcustomdata")) {
					vInfo.setDrmCustomData(vInfoExtJson.getString("drmcustomdata"));
				}
				if (vInfoExtJson.has("customstreaminfo")) {
					JSONObject customStreamInfo = vInfoExtJson.optJSONObject("customstreaminfo");
					if (customStreamInfo != null) {
						vInfo.setCustomStreamInfo(customStreamInfo);
					}
				}
			}
			
		} catch (Exception e) {
			Logger.w(TAG, e.getLocalizedMessage());
			return null;
		}
		
		Logger.d(TAG, vInfo.toString());
		
		return vInfo;		
	}
	
	/**
	 * Returns null when "einfo" is missing and also when parsing throws. Sender info is optional
	 * and is attached only when "remoteinfo" holds an object.
	 */
	static public CustomEvent readCustomEvent(JSONObject bodyJson) {
	    
        try {
            JSONObject customEventJson = bodyJson.optJSONObject("einfo");

            if (customEventJson == null) {
                return null;
            }

            CustomEvent customEvent = new CustomEvent();
            customEvent.fromJSON(customEventJson);

            JSONObject senderInfoJson = bodyJson.optJSONObject("remoteinfo");

            if (senderInfoJson != null) {
                SenderInfo senderInfo = SyncMessageJson.readSenderInfo(senderInfoJson);
                customEvent.setSenderInfo(senderInfo);
            }        
            
            return customEvent;

        } catch (Exception e) {
            Logger.e(TAG, "Exception occurred while reading CustomEvent from sync message body", e);
        }

        return null;
    }

    /**
     * optString does not throw on missing keys, so this helper has no failure path of its own. Its
     * keys are the toString forms of the metrics property keys.
     */
    private static SenderInfo readSenderInfo(JSONObject senderInfoJSON) {

          String remoteDeviceFriendlyName = senderInfoJSON.optString(MetricsProperties.Key.REMOTE_FRIENDLY_NAME.toString());
          String remoteDeviceUUID = senderInfoJSON.optString(MetricsProperties.Key.REMOTE_DEVICE_ID.toString());
          String remoteDeviceType = senderInfoJSON.optString(MetricsProperties.Key.REMOTE_DEVICE_TYPE.toString());
          String remoteSessionID = senderInfoJSON.optString(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID.toString());
            
          return new SenderInfo(remoteDeviceFriendlyName, remoteDeviceUUID, remoteDeviceType, remoteSessionID);
    }
}
