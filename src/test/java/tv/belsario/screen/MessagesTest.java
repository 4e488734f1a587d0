/*
 * Checks the message types exchanged with senders. These are VideoInfo through an Android Parcel,
 * its copy and its equality, and the JSON that SyncMessageJson writes and reads under short keys
 * such as vinfo, vinfoext, vstatus and adstatus. The tests also cover custom and sign-in events,
 * status code strings, and VideoState's rules for which incoming statuses it keeps. Reading
 * tolerates missing sections. A section whose values have the wrong type, or whose status string
 * is unknown, makes the read return null.
 */
package tv.belsario.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.screen.api.BelsarioStatusCodes;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.SigninEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.controller.VideoState;
import tv.belsario.screen.sync.SyncMessageJson;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Fills the optional fields as well as the constructor's, so the round trips below carry JSON
     * metadata, stream info, protocol and DRM settings too.
     */
    private static VideoInfo fullVideo() throws Exception {
        VideoInfo video = new VideoInfo("guid-1", "Title", "Sub", "http://img", "http://video", true);
        video.setLUID("luid-1");
        video.setDescription("A long description of the video");
        video.setCustomMetadata(new JSONObject().put("season", 2));
        video.setCustomStreamInfo(new JSONObject().put("cdn", "a"));
        video.setProtocolType("hls");
        video.setDrmType("widevine");
        video.setDrmLicenseURL("http://license");
        video.setDrmCustomData("token");
        return video;
    }

    @Test
    public void videoInfoSurvivesAParcelAndCopiesShallowly() throws Exception {
        VideoInfo video = fullVideo();
        Parcel parcel = Parcel.obtain();
        video.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start of what was just written.
        parcel.setDataPosition(0);
        VideoInfo read = VideoInfo.CREATOR.createFromParcel(parcel);
        // toString serves as a whole-object comparison here.
        assertEquals(video.toString(), read.toString());
        assertEquals("luid-1", read.getLUID());
        assertEquals(2, read.getCustomMetadata().getInt("season"));
        assertEquals("token", read.getDrmCustomData());

        VideoInfo copy = video.copy();
        assertEquals(video.toString(), copy.toString());
        // copy shares the same custom metadata JSONObject, so a change through one is seen through
        // the other.
        assertSame(video.getCustomMetadata(), copy.getCustomMetadata());
        // Equality depends only on the GUID: the full copy equals a VideoInfo built from the GUID
        // alone.
        assertTrue(copy.equals(new VideoInfo("guid-1")));
        assertFalse(copy.equals(new VideoInfo("guid-2")));
        // hashCode agrees with equals, so the set keeps one of the two.
        assertEquals(1, new java.util.HashSet<>(java.util.List.of(copy, new VideoInfo("guid-1"))).size());
    }

    @Test
    public void syncMessagesWriteAndReadBack() throws Exception {
        VideoInfo video = fullVideo();
        VideoStatus status = new VideoStatus();
        status.mGUID = "guid-1";
        status.mPlaybackStatus = PlaybackStatus.BUFFERING;
        status.setDuration(90_000);
        status.setPosition(1_500);
        AdStatus ad = new AdStatus();
        ad.mQuartile = 2;
        JSONObject message = new JSONObject();
        // All four sections go into one JSONObject under separate keys.
        SyncMessageJson.writeVideoInfo(message, video);
        SyncMessageJson.writeVideoInfoExt(message, video);
        SyncMessageJson.writeVideoStatus(message, status);
        SyncMessageJson.writeAdStatus(message, ad);
        // The ad quartile is written under the short key qu.
        assertEquals(2, message.getJSONObject("adstatus").getInt("qu"));

        // Reading from the reparsed text checks that the values survive serialization, not only
        // the in-memory object.
        VideoInfo readVideo = SyncMessageJson.readVideoInfo(new JSONObject(message.toString()));
        assertEquals("guid-1", readVideo.getGUID());
        assertEquals("http://video", readVideo.getVideoURL());
        assertTrue(readVideo.isLive());
        assertEquals("Title", readVideo.getTitle());
        assertEquals("http://img", readVideo.getImageURL());
        VideoStatus readStatus = SyncMessageJson.readVideoStatus(message);
        assertEquals(status.toString(), readStatus.toString());
    }

    @Test
    public void syncMessagesToleratePartsAndRejectBadInput() throws Exception {
        assertEquals(PlaybackStatus.PAUSED_BY_USER,
                SyncMessageJson.readVideoStatus(new JSONObject("{\"vstatus\":{\"st\":\"paused_by_user\"}}")).mPlaybackStatus);
        // A message with no vstatus gives a status object, not null, with position -1.
        VideoStatus none = SyncMessageJson.readVideoStatus(new JSONObject("{}"));
        assertEquals(-1, none.getPosition());
        // An unknown status name makes the whole read fail with null.
        assertNull(SyncMessageJson.readVideoStatus(new JSONObject("{\"vstatus\":{\"st\":\"dancing\"}}")));
        // A position that is not a number does the same.
        assertNull(SyncMessageJson.readVideoStatus(new JSONObject("{\"vstatus\":{\"po\":\"soon\"}}")));
        // vinfo must be an object; any other value gives null.
        assertNull(SyncMessageJson.readVideoInfo(new JSONObject("{\"vinfo\":\"not an object\"}")));
        // vinfoext alone is enough to build a VideoInfo, and custommetadata that is not an object
        // becomes an empty JSONObject.
        VideoInfo onlyExt = SyncMessageJson.readVideoInfo(new JSONObject("{\"vinfoext\":{\"title\":\"T\",\"custommetadata\":5}}"));
        assertEquals("T", onlyExt.getTitle());
        assertEquals(0, onlyExt.getCustomMetadata().length());
        // With null input, the two base writers return null, while writeVideoInfoExt still returns
        // something.
        assertNull(SyncMessageJson.writeVideoStatus(new JSONObject(), null));
        assertNull(SyncMessageJson.writeVideoInfo(new JSONObject(), null));
        assertTrue(SyncMessageJson.writeVideoInfoExt(new JSONObject(), null) != null);
    }

    @Test
    public void customAndSignInEventsParseWhatIsThere() throws Exception {
        // A message without einfo yields no event.
        assertNull(SyncMessageJson.readCustomEvent(new JSONObject("{\"cmd\":\"event\"}")));
        CustomEvent event = SyncMessageJson.readCustomEvent(new JSONObject(
                "{\"einfo\":{\"data\":[1]},\"remoteinfo\":{\"REMOTE_FRIENDLY_NAME\":\"Phone\",\"REMOTE_DEVICE_TYPE\":\"ios\"}}"));
        // einfo without type or data keys leaves both null, while remoteinfo still fills the
        // sender info and a missing device id becomes an empty string.
        assertNull(event.getEventType());
        assertNull(event.getEventData());
        assertEquals("Phone", event.getSenderInfo().getFriendlyName());
        assertEquals("ios", event.getSenderInfo().getDeviceType());
        assertEquals("", event.getSenderInfo().getDeviceId());

        SigninEvent noAuth = new SigninEvent();
        noAuth.fromJSON(new JSONObject("{\"user\":{}}"));
        // Without authInfo the login stays null.
        assertNull(noAuth.getUserLogin());
        SigninEvent signin = new SigninEvent();
        signin.fromJSON(new JSONObject("{\"authInfo\":{\"userId\":\"7\",\"accessToken\":\"secret\"}}"));
        assertEquals("7", signin.getUserId());
        // authInfo without a login gives an empty string rather than null.
        assertEquals("", signin.getUserLogin());
        assertEquals("secret", signin.getAccessToken());
        // The access token is kept out of toString.
        assertFalse(signin.toString().contains("secret"));
    }

    @Test
    public void statusCodesMapBothWays() {
        // Both stop reason strings map to their codes, and an empty string maps to UNKNOWN.
        assertEquals(BelsarioStatusCodes.USER_INVOKED_STOP, BelsarioStatusCodes.fromString("stop_by_user"));
        assertEquals(BelsarioStatusCodes.SWITCHING_VIDEO, BelsarioStatusCodes.fromString("stop_implicit"));
        assertEquals(BelsarioStatusCodes.UNKNOWN, BelsarioStatusCodes.fromString(""));
        assertEquals("stop_implicit", BelsarioStatusCodes.debugString(BelsarioStatusCodes.SWITCHING_VIDEO));
        assertEquals("stop_by_user", BelsarioStatusCodes.debugString(BelsarioStatusCodes.USER_INVOKED_STOP));
        // An int that matches no code is printed as UNKNOWN.
        assertEquals("UNKNOWN", BelsarioStatusCodes.debugString(7));
    }

    private static VideoStatus status(String guid, String luid, PlaybackStatus playbackStatus) {
        VideoStatus status = new VideoStatus();
        status.mGUID = guid;
        status.mLUID = luid;
        status.mPlaybackStatus = playbackStatus;
        return status;
    }

    @Test
    public void videoStateKeepsOnlyStatusesOfTheSelectedVideo() {
        VideoState state = new VideoState();
        state.updateVideoStatus(status("", "", PlaybackStatus.PLAYING));
        // With no video selected, even an ID-less status is dropped.
        assertNull(state.getVideoStatus());

        VideoInfo video = new VideoInfo("guid-1");
        video.setLUID("luid-1");
        state.setVideoInfo(video);
        state.updateVideoStatus(status("other", "", PlaybackStatus.PLAYING));
        // setVideoInfo starts a status at UNKNOWN, and a status for another GUID leaves it
        // unchanged.
        assertEquals(PlaybackStatus.UNKNOWN, state.getVideoStatus().mPlaybackStatus);
        state.updateVideoStatus(status("", "luid-1", PlaybackStatus.BUFFERING));
        assertEquals(PlaybackStatus.BUFFERING, state.getVideoStatus().mPlaybackStatus);
        // A match by LUID alone is accepted, and the GUID is filled in from the selected video.
        assertEquals("guid-1", state.getVideoStatus().mGUID);
        state.updateVideoStatus(status("", "", PlaybackStatus.PLAYING));
        // Once a video is selected, a status with both IDs empty is applied to it.
        assertEquals(PlaybackStatus.PLAYING, state.getVideoStatus().mPlaybackStatus);
        assertTrue(state.isPlaybackActive());

        state.adPlayingFlag = true;
        state.updateVideoStatus(status("guid-1", "", PlaybackStatus.FINISHED));
        // FINISHED is ignored while an ad plays.
        assertEquals(PlaybackStatus.PLAYING, state.getVideoStatus().mPlaybackStatus);
        state.adPlayingFlag = false;
        state.castingFlag = true;
        state.updateVideoStatus(status("guid-1", "", PlaybackStatus.FINISHED));
        // It is also ignored while casting.
        assertEquals(PlaybackStatus.PLAYING, state.getVideoStatus().mPlaybackStatus);
        state.castingFlag = false;
        state.updateVideoStatus(status("guid-1", "", PlaybackStatus.FINISHED));
        // With both flags off, FINISHED is applied and playback is no longer active.
        assertFalse(state.isPlaybackActive());
    }
}
