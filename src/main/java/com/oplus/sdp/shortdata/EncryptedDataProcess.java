package com.oplus.sdp.shortdata;

import android.util.ArraySet;

import com.oplus.sdp.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * When data is saved to the database, the data is distinguished by type. And supposing new DataType
 * is supported in the future, add to EncryptedDataType
 */
class EncryptedDataProcess {

    /**
     * Convert the int data into a format to be saved in the database compatible with encryption
     * @param data the integer wanted to convert
     * @return the byte array wanted
     */
    public static byte[] encodeInt(int data) {
        // Layout is a 4-byte type flag followed by the payload, big-endian by ByteBuffer default.
        // For example, encodeInt(5) gives 8 bytes, and the last four are 00 00 00 05.
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.putInt(EncryptedDataType.INT.getValue());
        byteBuffer.putInt(data);
        return byteBuffer.array();
    }

    /**
     * Convert the long data into a format to be saved in the database compatible with encryption
     * @param data the long wanted to convert
     * @return the byte array wanted
     */
    public static byte[] encodeLong(long data) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.BYTES + Long.BYTES);
        byteBuffer.putInt(EncryptedDataType.LONG.getValue());
        byteBuffer.putLong(data);
        return byteBuffer.array();
    }

    /**
     * Convert the float data into a format to be saved in the database compatible with encryption
     * @param data the float wanted to convert
     * @return the byte array wanted
     */
    public static byte[] encodeFloat(float data) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.BYTES + Float.BYTES);
        byteBuffer.putInt(EncryptedDataType.FLOAT.getValue());
        byteBuffer.putFloat(data);
        return byteBuffer.array();
    }

    /**
     * Convert the boolean data into a format to be saved in the database compatible with encryption
     * @param data the boolean wanted to convert
     * @return the byte array wanted
     */
    public static byte[] encodeBoolean(boolean data) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.BYTES + 1);
        byteBuffer.putInt(EncryptedDataType.BOOLEAN.getValue());
        // Stored as one byte. On decode, any nonzero byte reads as true.
        byteBuffer.put(data ? (byte) 1 : (byte) 0);
        return byteBuffer.array();
    }

    /**
     * Convert the String data into a format to be saved in the database compatible with encryption
     * @param data the String wanted to convert
     * @return the byte array wanted
     */
    public static byte[] encodeString(String data) {
        // Null is stored as the "__NULL__" sentinel. decode turns that sentinel back into null, so
        // a real string equal to "__NULL__" also comes back as null.
        if (data == null) {
            data = "__NULL__";
        }
        byte[] dataByte = data.getBytes(StandardCharsets.UTF_8);
        int dataLength = dataByte.length;
        // Layout is flag, byte length, then UTF-8 bytes. For example, "ab" takes 4 + 4 + 2 = 10
        // bytes. The length counts bytes, not chars.
        ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.BYTES + Integer.BYTES + dataLength);
        byteBuffer.putInt(EncryptedDataType.STRING.getValue());
        byteBuffer.putInt(dataLength);
        byteBuffer.put(dataByte);
        return byteBuffer.array();
    }

    /**
     * Convert the byte data into a format to be saved in the database compatible with encryption
     * @param data the byte wanted to convert
     * @return the byte array wanted
     */
    public static byte[] encodeByte(byte data) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(1 + Integer.BYTES);
        byteBuffer.putInt(EncryptedDataType.BYTE.getValue());
        byteBuffer.put(data);
        return byteBuffer.array();
    }

    /**
     * Convert the short data into a format to be saved in the database compatible with encryption
     * @param data the short wanted to convert
     * @return the byte array wanted
     */
    public static byte[] encodeShort(short data) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(Short.BYTES + Integer.BYTES);
        byteBuffer.putInt(EncryptedDataType.SHORT.getValue());
        byteBuffer.putShort(data);
        return byteBuffer.array();
    }

    /**
     * Convert the double data into a format to be saved in the database compatible with encryption
     * @param data the double wanted to convert
     * @return the byte array wanted
     */
    public static byte[] encodeDouble(double data) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(Double.BYTES + Integer.BYTES);
        byteBuffer.putInt(EncryptedDataType.DOUBLE.getValue());
        byteBuffer.putDouble(data);
        return byteBuffer.array();
    }

    /**
     * Convert the byte[] data into a format to be saved in the database compatible with encryption
     * @param byteData the byte[] wanted to convert
     * @return the byte array wanted
     */
    public static byte[] encodeByteArray(byte[] byteData) {
        // Null is stored as length 0. decode returns null for length 0, so an empty array also
        // comes back as null.
        byteData = byteData == null ? new byte[0] : byteData;
        ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.BYTES + Integer.BYTES + byteData.length);
        byteBuffer.putInt(EncryptedDataType.BYTE_ARRAY.getValue());
        byteBuffer.putInt(byteData.length);
        byteBuffer.put(byteData);
        return byteBuffer.array();
    }

    /**
     * Convert the StringSet data into a format to be saved in the database compatible with encryption
     * @param data the StringSet wanted to convert
     * @return the byte array wanted
     */
    public static byte[] encodeStringSet(Set<String> data) {
        // A null set is stored as a set holding only the sentinel. A set that really holds only
        // "__NULL__" also decodes to null.
        if (data == null) {
            data = new ArraySet<>();
            data.add("__NULL__");
        }
        // Each element carries a 4-byte length prefix. There is no element count, because decode
        // reads until the buffer ends. For example, {"a", "bc"} takes 4 + (4 + 1) + (4 + 2) = 15
        // bytes.
        int totalLength = data.size() * Integer.BYTES;
        List<byte[]> singleStringByteArrays = new ArrayList<>(data.size());
        for (String stringItem : data) {
            byte[] byteData = stringItem.getBytes(StandardCharsets.UTF_8);
            singleStringByteArrays.add(byteData);
            totalLength += byteData.length;
        }
        //room for the type flag, which decode reads first
        totalLength += Integer.BYTES;
        ByteBuffer byteBuffer = ByteBuffer.allocate(totalLength);

        // An empty set encodes to the 4-byte flag alone and decodes to an empty set.
        byteBuffer.putInt(EncryptedDataType.STRING_SET.getValue());
        for (byte[] singleData : singleStringByteArrays) {
            byteBuffer.putInt(singleData.length);
            byteBuffer.put(singleData);
        }
        return byteBuffer.array();
    }

    /**
     * convert the data in database (needed decrypted byte[]) to Object, may be Integer, Float, String, Set<String>
     * @param data the data from database decrypted
     * @return the object parsed
     */
    public static Object decode(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.position(0);

        // The first 4 bytes select the type. Input shorter than that makes getInt throw
        // BufferUnderflowException.
        int flag = byteBuffer.getInt();
        EncryptedDataType encryptedDataType = EncryptedDataType.fromValue(flag);
        // An unrecognized flag returns null rather than throwing, so null here can also mean
        // "unknown type".
        if (encryptedDataType == null) {
            LogUtils.d("EncryptedDataProcess", "Failed to convert to object. Unknown EncryptedDataType.");
            return null;
        }
        switch (encryptedDataType) {
            case INT:
                return byteBuffer.getInt();
            case BOOLEAN:
                byte value = byteBuffer.get();
                return value != 0;
            case LONG:
                return byteBuffer.getLong();
            case FLOAT:
                return byteBuffer.getFloat();
            case STRING:
                int stringDataLength = byteBuffer.getInt();
                ByteBuffer strByBuff = byteBuffer.slice();
                strByBuff.limit(stringDataLength);
                String stringValue = StandardCharsets.UTF_8.decode(strByBuff).toString();
                return stringValue.equals("__NULL__") ? null : stringValue;
            case BYTE:
                return byteBuffer.get();
            case SHORT:
                return byteBuffer.getShort();
            case DOUBLE:
                return byteBuffer.getDouble();
            case BYTE_ARRAY:
                int byteDataLength = byteBuffer.getInt();
                if (byteDataLength == 0) {
                    //mean store null value, return null
                    return null;
                }
                byte[] byteData = new byte[byteDataLength];
                byteBuffer.get(byteData);
                return byteData;
            case STRING_SET:
                ArraySet<String> strSet = new ArraySet<>();
                // Elements are read until the buffer is exhausted. Any trailing bytes after the
                // last element must form a whole length-prefixed item.
                while (byteBuffer.hasRemaining()) {
                    int len = byteBuffer.getInt();
                    ByteBuffer strBufTmp = byteBuffer.slice();
                    strBufTmp.limit(len);
                    byteBuffer.position(byteBuffer.position() + len);
                    strSet.add(StandardCharsets.UTF_8.decode(strBufTmp).toString());
                }
                // The single-sentinel set written for a null input is mapped back to null.
                if (strSet.size() == 1 && "__NULL__".equals(strSet.valueAt(0))) {
                    return null;
                }
                return strSet;
            default:
                return null;
        }
    }
}
