/*
 * React Native module that records audio with AudioRecord and sends each captured chunk to
 * JavaScript as a base64 "data" event. init reads options, builds a recorder and resolves or
 * rejects its promise. start hands that recorder to a new reader thread and clears the field, so
 * init must run again before every start. stop only clears isRecording; the reader thread then
 * leaves its loop and stops and releases its recorder.
 */
package com.zenvabex.rnliveaudiostream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

public class RNLiveAudioStreamModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    private int sampleRateInHz;
    private int channelConfig;
    private int audioFormat;
    private int audioSource;
    private int bufferSize;
    /**
     * Written by start and stop on the bridge side and polled by the reader loop.
     */
    private boolean isRecording;
    private AudioRecord recorder = null;
    /**
     * The loop also exits when this no longer points to its own thread, so a quick stop followed
     * by start cannot leave two readers running.
     */
    private Thread readThread;
    private RCTDeviceEventEmitter eventEmitter;


    public RNLiveAudioStreamModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void init(ReadableMap options, Promise promise) {
        sampleRateInHz = 44100;
        if (options.hasKey("sampleRate")) {
            sampleRateInHz = options.getInt("sampleRate");
        }

        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        if (options.hasKey("channels")) {
            int channels = options.getInt("channels");
            // Any count other than 2, for example 1 or 4, keeps mono.
            if (channels == 2) {
                channelConfig = AudioFormat.CHANNEL_IN_STEREO;
            }
        }

        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        if (options.hasKey("bitsPerSample")) {
            int bitsPerSample = options.getInt("bitsPerSample");
            // Only 8 switches the format; values such as 24 keep 16-bit PCM.
            if (bitsPerSample == 8) {
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            }
        }

        audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        if (options.hasKey("audioSource")) {
            // The integer is passed to AudioRecord unchecked.
            audioSource = options.getInt("audioSource");
        }

        isRecording = false;
        eventEmitter = reactContext.getJSModule(RCTDeviceEventEmitter.class);

        bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        if (options.hasKey("bufferSize")) {
            // The option can only raise the minimum. For example, a minimum of 3584 with option
            // 2048 stays 3584, while option 8192 gives 8192.
            bufferSize = Math.max(bufferSize, options.getInt("bufferSize"));
        }
        // The recorder's internal buffer holds three read chunks; for example, a 4096-byte chunk
        // gives 12288 bytes.
        int recorderBufferSize = bufferSize * 3;
        // Releases a recorder from an earlier init that was never started.
        if (recorder != null) {
            recorder.release();
        }
        recorder = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, recorderBufferSize);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            promise.reject("AudioRecord initialization failed");
            recorder.release();
            // Nulling the field makes a later start return without doing anything.
            recorder = null;
        } else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void start() {
        if (recorder == null || isRecording) {
            return;
        }
        isRecording = true;
        recorder.startRecording();
        // The thread takes the recorder: init must run again before the next start.
        final AudioRecord threadRecorder = recorder;
        recorder = null;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each event encodes this whole bufferSize-byte array.
                    byte[] buffer = new byte[bufferSize];
                    // The first two successfully read buffers are dropped
                    int readCount = 0;
                    while (isRecording && readThread == Thread.currentThread()) {
                        int read = threadRecorder.read(buffer, 0, buffer.length);
                        // Because of short-circuit evaluation, reads of zero or less do not
                        // advance readCount.
                        if (read > 0 && ++readCount > 2) {
                            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
                            eventEmitter.emit("data", encoded);
                        }
                    }
                    // Reached only when the loop exits normally. The finally block releases the
                    // recorder on every path.
                    threadRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    threadRecorder.release();
                }
            }
        });
        readThread.start();
    }

    @ReactMethod
    public void stop() {
        // The reader notices this only after its current blocking read returns.
        isRecording = false;
    }

    @Override
    public String getName() {
        return "RNLiveAudioStream";
    }
}
