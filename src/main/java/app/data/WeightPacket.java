/*
 * Decodes a 27-byte sensor packet into measurements, of which only the weight is exposed. The
 * battery level comes from a fixed byte. Bytes from index 1 are then walked as tag-then-value
 * fields, where each tag decides how many bytes follow and which field and presence flag to set. A
 * packet of any other length leaves every value at zero, so getWeight returns 0.
 */
package app.data;

public class WeightPacket {

    /**
     * One flag per decoded field, indexed by the fixed slot each case writes rather than by tag;
     * no getter reads them.
     */
    private boolean presentFlags[] = new boolean[13];

    private double rate = 0.0;
    private double ratio = 0.0;
    private double humidity = 0.0;
    private double temperature = 0.0;
    private int rawCount = 0;
    private int batteryLevel = 0;
    private double voltage = 0;
    private int elapsedSeconds = 0;
    private double gain = 0;
    private double zeroOffset = 0;
    private double weight = 0;

    public WeightPacket(byte[] data) {
        int i = 0;

        if (data.length == 27) {
            // Starting at 21 and skipping two bytes puts the battery read at index 23, read
            // unsigned as 0 to 255.
            i = 21;
            i++; //ignore messageType
            i++; //ignore messageId
            batteryLevel = data[i++] & 0x00ff;

            presentFlags[5] = true;
            // The loop restarts at index 1, and i advances only inside the cases, so each case has
            // to step past its tag and value bytes.
            for (i = 1; i < 19; ) { // Started with 0, or element 1 after message ID

                switch (data[i]) {
                    case 0:        // Rate
                        i++;
                        // Values are big-endian. The high byte is not masked, so it sign-extends
                        // and the result is a signed 16-bit number: 0xFF 0x38 gives -200, which
                        // becomes -20.0.
                        rate = (double) ((data[i++] << 8) | ((data[i++] & 0x00ff)));  // Value is in 1/10 Hz
                        rate /= 10;
                        presentFlags[0] = true;
                        break;
                    case 1:        // Ratio
                        i++;
                        ratio = (double) ((data[i++] << 8) | ((data[i++] & 0x00ff)));  // Value is in percent (Offset <> Gain)
                        ratio /= 10;
                        presentFlags[1] = true;
                        break;
                    case 2:        // Rel Humidity
                        i++;
                        humidity = (double) ((data[i++] << 8) | ((data[i++] & 0x00ff)));
                        humidity /= 10;
                        presentFlags[2] = true;
                        break;
                    case 3:        // Temperature
                        i++;
                        temperature = (double) ((data[i++] << 8) | ((data[i++] & 0x00ff)));  // Value is in 1/10 C
                        temperature /= 10;
                        presentFlags[3] = true;
                        break;
                    case 4:        // Freq counter
                        i++;
                        // Both bytes are masked here, so the count is unsigned, from 0 to 65535.
                        rawCount = (((data[i++] & 0x00ff) << 8) | ((data[i++] & 0x00ff)));
                        presentFlags[4] = true;
                        break;
                    case 7:        // Supply Voltage in Volts, not mV
                        // Steps past the tag and one byte only, storing nothing.
                        i += 2;
                        presentFlags[5] = true;
                        break;
                    case 12:        // Weight
                        i++;
                        // For example, 0x01 0xF4 gives 500, stored as 0.5; measureWeight then
                        // subtracts the tare and multiplies by the slope.
                        weight = (double) ((data[i++] << 8) | ((data[i++] & 0x00ff)));
                        weight /= 1000;
                        presentFlags[6] = true;
                        break;
                    case 19:        // Supply Voltage in volts
                        i++;
                        voltage = (double) ((data[i++] << 8) | ((data[i++] & 0x00ff)));
                        voltage /= 1000;
                        presentFlags[7] = true;
                        break;
                    case 20:   // TBD, but this is RawFreqCounter, or WeightCounter
                        // Steps past the tag and two value bytes.
                        i += 3;
                        presentFlags[10] = false;
                        break;
                    case 21:   // Instrument Report Period (ElapsedTime). Used to align data samples
                        i++;
                        elapsedSeconds = ((((data[i++] & 0xff) << 8)) | (data[i++] & 0xff));
                        presentFlags[11] = true;
                        break;
                    case 22:   // Instrument Gain
                        i++;
                        gain = (double) ((data[i++] << 8) | ((data[i++] & 0x00ff)));
                        gain /= (1000);
                        presentFlags[8] = true;
                        break;
                    case 23:   // Instrument zero offset, in Grams
                        i++;
                        zeroOffset = (double) ((data[i++] << 8) | ((data[i++] & 0x00ff)));
                        zeroOffset /= (1000);
                        presentFlags[9] = true;
                        break;
                    default:   // Something we're not programmed to handle, so give up
                        // Setting i to 19 ends the loop, so fields after an unknown tag stay at
                        // zero.
                        i = 19;
                        break;
                } // end switch
            } // end for
        }
    }

    public double getWeight() {
        return weight;
    }
}
