/*
 * Wraps a company id and raw bytes and classifies them by their first byte. getTypeCode gives -1
 * unless the id is 414 and the data is non-empty, and DataHandler uses the code to choose a
 * decoder.
 */
package app.data;

public class ManufacturerPayload {
    private int companyId;
    private byte[] data;

    public ManufacturerPayload(int companyId, byte[] data) {
        this.companyId = companyId;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getTypeCode() {
        if (companyId != 414) {
            return -1;
        }
        if (data == null || data.length == 0) {
            return -1;
        }
        // A first byte of 0 to 7 maps to 1 to 8, while 9 and 12 map to themselves. Anything else,
        // 8 for example, gives -1.
        switch (data[0]) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
                return 8;
            case 9:
                return 9;
            case 12:
                return 12;
            default:
                return -1;
        }
    }

    public boolean isEmpty() {
        return data == null || data.length == 0;
    }
}
