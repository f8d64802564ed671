/*
 * Drives the audio module against Robolectric's AudioRecord shadow. Its source fills each read
 * with a counter value, so every emitted data event can be matched to the read it came from. The
 * first test checks which buffers are sent and that stop ends the stream. The second checks how
 * init corrects a too-small buffer and unsupported channel and sample settings.
 */
package com.zenvabex.rnliveaudiostream;

import static com.aldeno.all.AppExample.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Base64;

import com.aldeno.all.AppExample;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RNLiveAudioStreamModuleTest {
    private final AppExample.JsHost host = new AppExample.JsHost();
    private final RNLiveAudioStreamModule module = host.module(new RNLiveAudioStreamPackage());
    /**
     * Captured by the source provider so the tests can inspect how the module configured its
     * recorder; volatile because the test thread reads it.
     */
    private volatile AudioRecord recorder;
    private int reads;

    @Before
    public void feedPcm() {
        // Read n gives bytes of value n.
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            recorder = audioRecord;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                    // Read 1 fills with 1, read 2 with 2, and so on; the byte cast wraps past 127,
                    // just as the expected values do.
                    Arrays.fill(data, offset, offset + size, (byte) ++reads);
                    // Paces reads at about one per 5 ms, so the waits in the tests see a bounded
                    // number of events.
                    sleep(5);
                    return size;
                }
            };
        });
    }

    @Test
    public void startStreamsEachBufferAfterTheFirstTwoUntilStop() throws Exception {
        assertNull(await(promise -> module.init(JavaOnlyMap.of("sampleRate", 8000, "bufferSize", 6000), promise)));
        module.start();
        // Emission runs on another thread, so the test polls until three events have arrived.
        while (host.events.size() < 3) {
            sleep(5);
        }
        module.stop();
        // A second start after stop must send nothing: the count taken after 200 ms is still the
        // same 200 ms later.
        module.start();
        sleep(200);
        int sent = host.events.size();
        for (int i = 0; i < sent; i++) {
            assertEquals("data", host.events.get(i)[0]);
            byte[] expected = new byte[6000];
            // Event i holds the bytes of read i+3: reads 1 and 2 are never sent, and no read is
            // skipped after that.
            Arrays.fill(expected, (byte) (i + 3));
            assertArrayEquals(expected, Base64.decode((String) host.events.get(i)[1], Base64.NO_WRAP));
        }
        sleep(200);
        assertEquals(sent, host.events.size());
    }

    @Test
    public void initRaisesBufferSizeToTheMinimumAndFallsBackToMono16Bit() throws Exception {
        await(promise -> module.init(JavaOnlyMap.of("sampleRate", 8000, "bufferSize", 100, "channels", 6, "bitsPerSample", 32), promise));
        module.start();
        while (host.events.isEmpty()) {
            sleep(5);
        }
        module.stop();
        // Comparing the payload length with getMinBufferSize for 8000 Hz mono 16-bit shows both
        // the raised buffer size and the fallback format.
        assertEquals(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), Base64.decode((String) host.events.get(0)[1], Base64.NO_WRAP).length);
        assertEquals(AudioFormat.CHANNEL_IN_MONO, recorder.getChannelConfiguration());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so a caller can
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
