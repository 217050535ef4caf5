/*
 * Checks, through DataHandler, how a scale broadcast becomes a weight: each test feeds a payload
 * from a scale's address to updateBroadcastData and reads measureWeight back. The two scales set
 * up before each test turn a reading into (reading - tare) * slope, with slope 2 and tare 100 for
 * scale 1 and slope 1000 and tare 0.2 for scale 2.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import comms.ManufacturerCodes;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.Host;

/**
 * The rules measureWeight rests on: the sample averaging, WeightPacket, the payload type codes.
 */
@RunWith(RobolectricTestRunner.class)
public class WeightRulesTest {
    private DataHandler session;

    @Before
    public void scales() throws Exception {
        Host.newProcess();
        session = DataHandler.getInstance(RuntimeEnvironment.getApplication());
        // org.json accepts the unquoted keys and single-quoted strings.
        session.setScaleDevices(new JSONArray("[{id: 1, nickname: 'a', slope: 2, tare: 100}, {id: 2, nickname: 'b', slope: 1000, tare: 0.2}]"));
    }

    /**
     * The given bytes begin a zero-filled 27-byte payload, so more than 27 bytes throw.
     */
    private int measure(long deviceId, int... bytes) {
        byte[] payload = new byte[27];
        for (int i = 0; i < bytes.length; i++) {
            payload[i] = (byte) bytes[i];
        }
        session.updateBroadcastData(ManufacturerCodes.toAddress(deviceId), 0, payload);
        return session.measureWeight(deviceId);
    }

    /** A type 12 payload of the given samples, low byte first. */
    private int samples(long deviceId, int... samples) {
        // Type code, a zero byte, then two bytes per sample, so at most 12 samples fit: 2 + 2 * 12
        // = 26 bytes, while 13 would need 28.
        int[] bytes = new int[2 + 2 * samples.length];
        bytes[0] = 12;
        for (int i = 0; i < samples.length; i++) {
            bytes[2 + 2 * i] = samples[i] & 0xff;
            // >> 8 gives the high byte: 1005 is sent as 0xED, then 0x03.
            bytes[3 + 2 * i] = samples[i] >> 8;
        }
        return measure(deviceId, bytes);
    }

    @Test
    public void samplesAreAveragedWhileWithinFiveOfTheFirst() {
        // 1000, 1005, 995 averaged; 1006 ends it: (1000 - 100) * 2
        assertEquals(1800, samples(1, 1000, 1005, 995, 1006, 1000, 1000, 1000, 1000, 1000, 1000, 1000));
        // a difference of 5 is within, and all eleven count: (11040 / 11 - 100) * 2
        assertEquals(1807, samples(1, 1000, 1005, 1005, 1005, 1005, 1005, 1005, 1005, 1005, 1005, 995));
        // 11040 / 11 = 1003.64, and (1003.64 - 100) * 2 = 1807.27 ends as 1807; the session also
        // keeps that value as its last weight.
        assertEquals(1807, session.getWeight());
    }

    /**
     * Each tag is followed by a big-endian two-byte value: 0, 215 is 215 and 0x04, 0xB0 is 1200,
     * read as 21.5 and 1.2.
     */
    @Test
    public void weightPacketsAreReadTagByTag() {
        // type 9: temperature 21.5 C (tag 3), then weight 1.2 (tag 12), then an unknown tag ends it: (1.2 - 0.2) * 1000
        assertEquals(1000, measure(2, 9, 3, 0, 215, 12, 0x04, 0xB0, 0x7F));
    }

    @Test
    public void withoutAReadingTheWeightIsMinus1000() {
        assertEquals(-1000, measure(1, 1, 0, 0x10));          // type code 2, which no rule reads
        assertEquals(-1000, measure(1, 8, 0, 0x10));          // no type code at all
        assertEquals(-1000, samples(4, 1000));                  // a scale the user does not have
        // An empty payload has no type code either.
        session.updateBroadcastData(ManufacturerCodes.toAddress(1), 0, new byte[0]);
        assertEquals(-1000, session.measureWeight(1));
        // Scale 1 now sent the last broadcast, so only scale 1's weight can be read.
        samples(1, 1000);
        assertEquals(-1000, session.measureWeight(2));          // the last broadcast came from another scale
    }

    @Test
    public void payloadTypeCodesNeedCompany414() {
        // Company 414 takes the type from the first byte; another company or a null payload gives
        // -1, and a zero first byte is pinned to 1.
        assertEquals(12, new ManufacturerPayload(414, new byte[] {12}).getTypeCode());
        assertEquals(1, new ManufacturerPayload(414, new byte[] {0}).getTypeCode());
        assertEquals(-1, new ManufacturerPayload(415, new byte[] {12}).getTypeCode());
        assertEquals(-1, new ManufacturerPayload(414, null).getTypeCode());
        assertTrue(new ManufacturerPayload(414, new byte[0]).isEmpty());
    }

    @Test
    public void deviceIdsAreAddressesOfTheirSixLowBytes() {
        // The top byte 0x77 lies above the six low bytes and is dropped.
        assertEquals("00:A1:B2:C3:D4:E5", ManufacturerCodes.toAddress(0x7700A1B2C3D4E5L));
    }
}
