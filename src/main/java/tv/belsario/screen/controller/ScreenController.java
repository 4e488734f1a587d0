/*
 * Receives JSON commands from senders over a SyncChannel and turns each into a call on the head of
 * the SDK's adapter chain. It also tracks which senders are present, telling the app adapter when
 * the first joins and the last leaves. The selected video and its status live in a VideoState,
 * from which status messages are built. Statuses are sent on request, on each player, ad or volume
 * callback, and by a one-second poll that sends only when the message text changed. The channel is
 * connected only after init, once discovery reports this TV, so messages always arrive after init.
 */
package tv.belsario.screen.controller;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import app.core.AppStateHolder;
import clasp.prefs.ScreenSdkIdStore;
import tv.belsario.metrics.BelsarioMetricsProvider;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.BelsarioStatusCodes;
import tv.belsario.screen.api.adapter.IAdStatusListener;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.IVolumeStatusListener;
import tv.belsario.screen.api.adapter.NoOpBelsarioAdapter;
import tv.belsario.screen.api.adapter.VZBBaseAdapter;
import tv.belsario.screen.api.event.BelsarioEventManager;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.SigninEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;
import tv.belsario.screen.discovery.SsdpIdManager;
import tv.belsario.screen.discovery.SsdpServiceInstance;
import tv.belsario.screen.signin.SignInWelcomePopover;
import tv.belsario.screen.sync.SyncChannel;
import tv.belsario.screen.sync.SyncMessageJson;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Joins the SDK's parts once init has run: finds this TV, connects the sync channel, carries the
 * senders' commands to the adapter chain and reports the video status back to them.
 */
public class ScreenController implements SyncChannel.Listener, IAdStatusListener, IVolumeStatusListener {
    private static final String TAG = "VZBSDK_ScreenController";

    static final String PRODUCTION_SYNC_HOST = "screen-sync.belsario.tv:7850";
    static final String DEVELOPMENT_SYNC_HOST = "screen-sync-dev.belsario.tv:7850";
    /**
     * The interval of the status poll, which keeps rescheduling itself once started.
     */
    private static final long STATUS_POLL_MS = 1000;

    private static ScreenController instance;

    /**
     * The application, once init has run.
     */
    public Context context;

    private String appId;
    private BelsarioOptions options;
    private final DialLaunchTracker dialLaunchTracker = new DialLaunchTracker();
    private VolumeController volumeController;
    /**
     * Created in init, so every method that reads it needs init to have run.
     */
    private VideoState videoState;
    private SyncChannel channel;
    // Senders on the channel, by REMOTE_DEVICE_ID
    private final Set<String> senders = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by setSelectedVideo and never cleared, so only one poll loop is ever started.
     */
    private boolean polling = false;
    /**
     * The text of the last status sent, which pollStatus compares against so that unchanged
     * statuses are skipped.
     */
    private String lastStatusSent;

    public static synchronized ScreenController getInstance() {
        if (instance == null) {
            instance = new ScreenController();
        }
        return instance;
    }

    /**
     * A monitor must already be in AppStateHolder, since it is used at once. The DIAL launch check
     * runs for the visible activity now and again on each return to the foreground.
     * VolumeController and VideoState exist before discovery, whose callback connects the channel
     * through AsyncManager.runOnUI.
     */
    public void init(@NonNull Application application, @NonNull String appId, @NonNull BelsarioOptions options) {
        Logger.i(TAG, "init with appId = " + appId + ", options = " + options);
        this.context = application;
        this.appId = appId;
        this.options = options;

        // The attributes are merged into the shared metrics recorder, where a later attribute with
        // the same name replaces an earlier one.
        if (options.getCustomMetricsAttributes() != null) {
            BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().addCustomAttributes(options.getCustomMetricsAttributes());
        }

        final AppStateMonitor monitor = AppStateHolder.getInstance().getAppStateMonitor();
        dialLaunchTracker.trackDialLaunch(monitor.getVisibleActivity());
        monitor.addListener(new AppStateListener() {
            @Override
            public void onForeground() {
                dialLaunchTracker.trackDialLaunch(monitor.getVisibleActivity());
            }

            @Override
            public void onBackground() {
            }
        });

        volumeController = new VolumeController(application);
        videoState = new VideoState();

        SsdpIdManager.getInstance().init(application);
        SsdpIdManager.getInstance().notifyWhenAvailable(device -> AsyncManager.runOnUI(() -> connect(device)));
    }

    public boolean isReady() {
        return context != null;
    }

    public boolean wasAppLaunchedByBelsario() {
        return dialLaunchTracker.getLaunchedFromBelsario();
    }

    /**
     * With the device-IP option the channel ID is the device's internal IP. Otherwise the
     * discovered UUID is stored and used, unless it is "NONE", in which case the previously stored
     * ID is used. With no ID at all, nothing is connected.
     */
    private void connect(SsdpServiceInstance device) {
        String channelId;
        if (options.useDeviceIPSyncChannel()) {
            channelId = device.internalIp;
        } else {
            String sdkId = device.getUuid();
            if (!"NONE".equals(sdkId)) {
                ScreenSdkIdStore.INSTANCE.saveSdkId(sdkId);
            }
            channelId = ScreenSdkIdStore.INSTANCE.getSdkId();
        }
        if (channelId == null) {
            Logger.e(TAG, "No sync channel for device " + device);
            return;
        }

        // An explicit proxy host from the options takes precedence over the production or
        // development default.
        String endpoint = options.getConfigServiceProxyHost();
        if (endpoint == null) {
            endpoint = options.isProduction() ? PRODUCTION_SYNC_HOST : DEVELOPMENT_SYNC_HOST;
        }
        int colon = endpoint.lastIndexOf(':');
        try {
            JSONObject greeting = new JSONObject()
                    .put("role", "receiver")
                    .put("channel", channelId)
                    .put("appid", appId);
            // The greeting names this end a receiver on the channel for this app ID, and this
            // controller listens for incoming messages.
            channel = new SyncChannel(endpoint.substring(0, colon), Integer.parseInt(endpoint.substring(colon + 1)), greeting, this);
            channel.connect();
        } catch (JSONException | RuntimeException e) {
            Logger.e(TAG, "Could not connect the sync channel to " + endpoint, e);
        }
    }

    /////////////////////////////////////////////
    ///        Messages from the senders      ///
    /////////////////////////////////////////////

    @Override
    public void onMessage(JSONObject message) {
        String cmd = message.optString("cmd");
        Logger.d(TAG, "Received " + message);
        // The head is fetched for each message, so adapters set or reset since the last message
        // take effect.
        VZBBaseAdapter head = Belsario.getInstance().getBaseAdapter();
        switch (cmd) {
            case "join":
            case "leave":
                onSenderChange(cmd.equals("join"), message.optJSONObject("remoteinfo"));
                break;
            case "event":
                CustomEvent event = SyncMessageJson.readCustomEvent(message);
                BelsarioEventManager eventManager = Belsario.getInstance().getEventManager();
                // Events that cannot be read, or that arrive before the event manager exists, are
                // dropped.
                if (event != null && eventManager != null) {
                    eventManager.dispatchEvent(event);
                }
                break;
            case "signin":
                SigninEvent signinEvent = new SigninEvent();
                signinEvent.fromJSON(message);
                SignInWelcomePopover.getInstance().onSignInEvent(signinEvent);
                break;
            case "start":
                start(head, message);
                break;
            case "play":
                head.play();
                break;
            case "pause":
                head.pause();
                break;
            case "seek":
                VideoStatus seekStatus = SyncMessageJson.readVideoStatus(message);
                if (seekStatus != null) {
                    // Adapters override one seek or the other; both go down the chain.
                    head.seek(seekStatus.getPositionMs());
                    head.seek((int) seekStatus.getPositionMs());
                }
                break;
            case "stop":
                stop(head, BelsarioStatusCodes.fromString(message.optString("reason", "")));
                break;
            case "skipnext":
                head.skipNext();
                break;
            case "skipprev":
                head.skipPrev();
                break;
            case "ccon":
                head.ccOn();
                break;
            case "ccoff":
                head.ccOff();
                break;
            case "track":
                selectTrack(head, message.optLong("trackid"));
                break;
            case "volume":
                // The change is applied only when volume control is enabled, but the current level
                // is always sent back.
                if (volumeController.enabled) {
                    volumeController.adjustVolume(message.optInt("change"));
                }
                sendVolume(volumeController.getVolume());
                break;
            case "setvolume":
                head.setVolume((float) message.optDouble("level"));
                break;
            case "mute":
                // Muting reaches the adapter chain only when turned on; turning it off only
                // updates VolumeController.
                boolean on = message.optBoolean("on");
                volumeController.setMuted(on);
                if (on) {
                    head.setMute();
                }
                break;
            case "getstatus":
                sendStatus();
                break;
            default:
                Logger.w(TAG, "Dropping message with unknown cmd: " + message);
        }
    }

    /**
     * Counts distinct senders by device ID, so the app adapter hears onSendersActive only when the
     * count goes from zero to one and onSendersInactive only when it goes from one to zero. A
     * repeated join, or a leave for an unknown ID, changes nothing.
     */
    private void onSenderChange(boolean joined, JSONObject remoteInfo) {
        String senderId = remoteInfo != null ? remoteInfo.optString(MetricsProperties.Key.REMOTE_DEVICE_ID.toString()) : "";
        IAppAdapter appAdapter = Belsario.getInstance().getAppAdapter();
        if (joined) {
            if (senders.add(senderId) && senders.size() == 1 && appAdapter != null) {
                appAdapter.onSendersActive();
            }
        } else if (senders.remove(senderId) && senders.isEmpty() && appAdapter != null) {
            appAdapter.onSendersInactive();
        }
    }

    private void stop(VZBBaseAdapter head, int statusCode) {
        // PhysicalRemoteAdapterWithStop handles only the stop without a code.
        head.stop(statusCode);
        head.stop();
    }

    /**
     * Starts without a readable video are dropped. The position comes from the message's status,
     * is clamped so that -200 becomes 0, and is 0 when the message has no status. If playback is
     * active, the switch target is recorded and the current video is stopped with SWITCHING_VIDEO
     * before the app adapter starts the new one.
     */
    private void start(VZBBaseAdapter head, JSONObject message) {
        VideoInfo video = SyncMessageJson.readVideoInfo(message);
        VideoStatus startStatus = SyncMessageJson.readVideoStatus(message);
        if (video == null) {
            Logger.w(TAG, "Dropping start without a readable video: " + message);
            return;
        }
        int position = startStatus != null ? Math.max(0, startStatus.getPosition()) : 0;
        if (videoState.isPlaybackActive()) {
            videoState.setSwitchVideoInfo(video, position);
            stop(head, BelsarioStatusCodes.SWITCHING_VIDEO);
        }
        IAppAdapter appAdapter = Belsario.getInstance().getAppAdapter();
        if (appAdapter != null) {
            appAdapter.start(AppStateMonitor.getInstance().getVisibleActivity(), video, position);
        }
    }

    /**
     * Searches the tracks of the selected video; the first matching ID goes to the chain and ends
     * the search, and otherwise a warning is logged.
     */
    private void selectTrack(VZBBaseAdapter head, long trackId) {
        VideoInfo video = videoState.getVideoInfo();
        if (video != null && video.getTracks() != null) {
            for (VideoTrackInfo track : video.getTracks()) {
                if (track.getId() == trackId) {
                    head.onSelectActiveTrackInfo(track);
                    return;
                }
            }
        }
        Logger.w(TAG, "No track " + trackId + " in the selected video");
    }

    /////////////////////////////////////////////
    ///        Messages to the senders        ///
    /////////////////////////////////////////////

    public void sendEvent(String name, JSONObject data) {
        try {
            send(new JSONObject()
                    .put("cmd", "event")
                    .put("einfo", new JSONObject().put("type", name).put("data", data)));
        } catch (JSONException e) {
            Logger.e(TAG, "Could not send event " + name, e);
        }
    }

    private void sendVolume(float level) {
        try {
            send(new JSONObject().put("cmd", "volume").put("level", level));
        } catch (JSONException e) {
            Logger.e(TAG, "Could not send volume " + level, e);
        }
    }

    /**
     * Always carries cmd status. Video info, its extension and its status are added only when a
     * video is selected, and the ad status only while an ad plays.
     */
    private JSONObject statusMessage() {
        JSONObject message = new JSONObject();
        try {
            message.put("cmd", "status");
        } catch (JSONException e) {
            Logger.e(TAG, "Could not build status", e);
        }
        VideoInfo video = videoState.getVideoInfo();
        if (video != null) {
            SyncMessageJson.writeVideoInfo(message, video);
            SyncMessageJson.writeVideoInfoExt(message, video);
            SyncMessageJson.writeVideoStatus(message, videoState.getVideoStatus());
            if (videoState.adPlayingFlag) {
                SyncMessageJson.writeAdStatus(message, videoState.adStatus);
            }
        }
        return message;
    }

    /**
     * Sends unconditionally and records the text, so the next poll does not resend the same
     * status.
     */
    private void sendStatus() {
        JSONObject status = statusMessage();
        lastStatusSent = status.toString();
        send(status);
    }

    /**
     * Messages sent before connect has created the channel are logged and dropped, not queued.
     */
    private void send(JSONObject message) {
        if (channel == null) {
            Logger.w(TAG, "Sync channel not connected, dropping " + message);
            return;
        }
        channel.send(message);
    }

    /////////////////////////////////////////////
    ///        The player's status            ///
    /////////////////////////////////////////////

    public void setSelectedVideo(VideoInfo video) {
        // Selecting a video ends any pending switch, rebinds the listeners and sends a status; the
        // first call also starts the poll loop.
        videoState.setVideoInfo(video);
        videoState.resetSwitchVideo();
        onAdaptersChanged();
        if (!polling) {
            polling = true;
            handler.postDelayed(this::pollStatus, STATUS_POLL_MS);
        }
    }

    /**
     * The head can change when adapters are set or reset, so this controller is registered again
     * as video, ad and volume listener on the current head before a status is sent.
     */
    public void onAdaptersChanged() {
        VZBBaseAdapter head = Belsario.getInstance().getBaseAdapter();
        head.setVideoStatusListener(this);
        head.setAdStatusListener(this);
        head.setVolumeStatusListener(this);
        // Only the default adapter is left: no player, so no video is selected any more.
        if (head instanceof NoOpBelsarioAdapter) {
            videoState.resetCurrentVideo();
        }
        sendStatus();
    }

    /**
     * While a video is selected, refreshes VideoState from the chain head and sends the status
     * only if its text differs from the last one sent; a video left paused sends nothing. The next
     * poll is scheduled even when no video is selected.
     */
    private void pollStatus() {
        if (videoState.getVideoInfo() != null) {
            videoState.updateVideoStatus(Belsario.getInstance().getBaseAdapter().getVideoStatus());
            JSONObject status = statusMessage();
            if (!status.toString().equals(lastStatusSent)) {
                lastStatusSent = status.toString();
                send(status);
            }
        }
        handler.postDelayed(this::pollStatus, STATUS_POLL_MS);
    }

    /**
     * Sets the playback status on the status VideoState returns, if there is one, and then always
     * sends a status.
     */
    private void setPlaybackStatus(PlaybackStatus playbackStatus) {
        VideoStatus status = videoState.getVideoStatus();
        if (status != null) {
            status.mPlaybackStatus = playbackStatus;
        }
        sendStatus();
    }

    /**
     * Without an ad status, the flag and quartile are left unchanged, but a status is still sent.
     * A quartile of 0 keeps the previous value, so onAdStart after onAdMidPoint still reports 2.
     */
    private void setAdPlaying(boolean playing, int quartile) {
        if (videoState.adStatus != null) {
            videoState.adPlayingFlag = playing;
            if (playing) {
                videoState.adStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
            }
            if (quartile > 0) {
                videoState.adStatus.mQuartile = quartile;
            }
        }
        sendStatus();
    }

    @Override
    public void onLoadEvent() {
        setPlaybackStatus(PlaybackStatus.LOADING);
    }

    @Override
    public void onBufferingEvent() {
        setPlaybackStatus(PlaybackStatus.BUFFERING);
    }

    @Override
    public void onPausedEvent() {
        setPlaybackStatus(PlaybackStatus.PAUSED_BY_USER);
    }

    @Override
    public void onFinishedEvent() {
        setPlaybackStatus(PlaybackStatus.FINISHED);
    }

    @Override
    public void onFailedEvent() {
        setPlaybackStatus(PlaybackStatus.FAILED);
    }

    @Override
    public void onAdPodStart() {
        setAdPlaying(true, 0);
    }

    @Override
    public void onAdStart(String adId) {
        setAdPlaying(true, 0);
    }

    @Override
    public void onAdFirstQuartile() {
        setAdPlaying(true, 1);
    }

    @Override
    public void onAdMidPoint() {
        setAdPlaying(true, 2);
    }

    @Override
    public void onAdThirdQuartile() {
        setAdPlaying(true, 3);
    }

    @Override
    public void onAdCompleted() {
        setAdPlaying(false, 0);
    }

    @Override
    public void onAdPodEnd() {
        setAdPlaying(false, 0);
    }

    @Override
    public void onVolumeChanged(float volume) {
        // The level is sent on its own and then again inside a full status.
        sendVolume(volume);
        sendStatus();
    }
}
