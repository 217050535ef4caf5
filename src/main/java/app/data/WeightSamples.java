/*
 * Decodes a 27-byte packet into eleven signed little-endian 16-bit samples and a channel byte;
 * other lengths leave every sample and the channel at zero.
 */
package app.data;

public class WeightSamples {

    private int channel = 0;
    private final int samples[] = new int[11];

    public WeightSamples(byte data[]) {
        if (data.length == 27) {
            int i = 2;   // Skip bytes 0 and 1
            for (int j=0; j<11; j++) {
                // The high byte is unmasked and sign-extends; data[2]=0x2C and data[3]=0x01 give
                // 300.
                int val = ((data[i+1] << 8) | (data[i] & 0x00ff));
                samples[j] = val;
                i += 2;
            }
            channel = (data[1] & 0x00ff);
        }
    }

    public int getSample(int num) {
        int value = 0;
        if ((num >= 0) && (num < 11))
            value = samples[num];
        return value;
    }
}
