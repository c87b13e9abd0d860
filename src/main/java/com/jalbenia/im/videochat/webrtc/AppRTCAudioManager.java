/*
 * Switches call audio between the speaker, the earpiece and a wired headset. init saves the audio
 * mode, speakerphone and microphone state, puts the phone in communication mode, listens for
 * headset plug broadcasts and picks a device; close restores the saved state. Each device change
 * goes through setAudioDevice, which sets the speakerphone and reports to the state listener. init
 * and close are meant to alternate: a second init or close without the other returns at once.
 */
package com.jalbenia.im.videochat.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

/**
 * Routes call audio to the speaker, the earpiece or a wired headset (after the WebRTC AppRTC
 * demo's audio manager): while a call runs the phone is in communication mode, a plugged headset
 * takes over, and unplugging it goes back to the default device.
 */
public class AppRTCAudioManager {

    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE
    }

    public interface OnAudioManagerStateListener {
        void onAudioChangedState(AudioDevice audioDevice);
    }

    public interface OnWiredHeadsetStateListener {
        void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final OnAudioManagerStateListener stateListener;
    private OnWiredHeadsetStateListener wiredHeadsetStateListener;
    private boolean initialized;
    /**
     * Saved by init and put back by close; it holds MODE_INVALID only until the first init.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;
    /**
     * Never WIRED_HEADSET: setDefaultAudioDevice turns that into SPEAKER_PHONE, since the default
     * is only used when no headset is plugged.
     */
    private AudioDevice defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    private AudioDevice selectedAudioDevice;
    private boolean wiredHeadsetPlugged;
    private BroadcastReceiver wiredHeadsetReceiver;

    private AppRTCAudioManager(Context context, OnAudioManagerStateListener stateListener) {
        this.context = context;
        this.stateListener = stateListener;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context, OnAudioManagerStateListener stateListener) {
        return new AppRTCAudioManager(context, stateListener);
    }

    public void setOnWiredHeadsetStateListener(OnWiredHeadsetStateListener listener) {
        this.wiredHeadsetStateListener = listener;
    }

    public void init() {
        if (initialized) {
            return;
        }
        // The current state is read before anything is changed, so close can put back what was set
        // before the call.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        // Focus is requested with a null listener, so this class is not told if another app takes
        // focus later.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        // Read once here; later plug and unplug events update it through the receiver.
        wiredHeadsetPlugged = audioManager.isWiredHeadsetOn();
        registerForWiredHeadsetIntentBroadcast();
        // Example: with a headset plugged and the default SPEAKER_PHONE, WIRED_HEADSET is chosen
        // and the speakerphone is turned off.
        setAudioDevice(wiredHeadsetPlugged ? AudioDevice.WIRED_HEADSET : defaultAudioDevice);
        initialized = true;
    }

    public void close() {
        if (!initialized) {
            return;
        }
        // Unregistered first, so no plug event can change the device after the saved state is
        // restored.
        context.unregisterReceiver(wiredHeadsetReceiver);
        wiredHeadsetReceiver = null;
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
        initialized = false;
    }

    /**
     * The device used when no headset is plugged.
     */
    public void setDefaultAudioDevice(AudioDevice device) {
        defaultAudioDevice = device == AudioDevice.WIRED_HEADSET ? AudioDevice.SPEAKER_PHONE : device;
        // Before init, or while a headset is plugged, only the stored default changes; the headset
        // keeps the audio until it is unplugged.
        if (initialized && !wiredHeadsetPlugged) {
            setAudioDevice(defaultAudioDevice);
        }
    }

    /**
     * Does not check whether a headset is plugged; EARPIECE and WIRED_HEADSET both just turn the
     * speakerphone off and leave the rest of the routing to the system. The listener is called
     * even when the device has not changed.
     */
    public void setAudioDevice(AudioDevice device) {
        switch (device) {
            case SPEAKER_PHONE:
                audioManager.setSpeakerphoneOn(true);
                break;
            case EARPIECE:
            case WIRED_HEADSET:
                audioManager.setSpeakerphoneOn(false);
                break;
            default:
                break;
        }
        selectedAudioDevice = device;
        Log.d(TAG, "audio device " + device);
        if (stateListener != null) {
            stateListener.onAudioChangedState(device);
        }
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    private void registerForWiredHeadsetIntentBroadcast() {
        wiredHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The headset-plug broadcast sends state 1 when plugged and microphone 1 when the
                // headset has one; a missing extra counts as 0.
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                boolean hasMicrophone = intent.getIntExtra("microphone", 0) == 1;
                wiredHeadsetPlugged = plugged;
                // Unplugging goes back to the default device, not to whatever device was chosen
                // before the headset came in.
                setAudioDevice(plugged ? AudioDevice.WIRED_HEADSET : defaultAudioDevice);
                if (wiredHeadsetStateListener != null) {
                    wiredHeadsetStateListener.onWiredHeadsetStateChanged(plugged, hasMicrophone);
                }
            }
        };
        context.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }
}
