/*
 * Turns gallery media rows into index field values: a content URI from the id, date strings and
 * second timestamps, a media type label, the searchable main-content text, a CRC-based checksum,
 * and a payload provider paired with the address. tsToDate formats through one shared static
 * Calendar in the default time zone, so dataTakenToDate and setDataToMainContent both reuse it.
 */
package com.oplus.oss.common.utils.processor;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.ArrayMap;

import com.oplus.oss.bussiness.gallery.poi.utils.Crc32Util;
import com.oplus.oss.common.exception.IndexDataErrorException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.PackingUtils;
import com.oplus.oss.common.utils.TimeUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.base.PayloadProvider;

import java.util.Calendar;
import java.util.Map;

public class GalleryBaseConvert {
    private static final String TAG = "GalleryBaseConvert";

    private static final String LOCATION_FIELD = "location";
    private static final String PHOTO_TYPE = "图片";
    private static final String VIDEO_TYPE = "视频";

    private static final int DEFAULT_PAYLOAD = -1;
    private static final String DEFAULT_TERM = "D T";
    private static final int MAIN_CONTENT_LENGTH = 7;
    private static final int PAYLOAD_AND_ADDRESS_LENGTH = 4;
    private static final int CHECK_SUM_LENGTH = 16;
    private static final String SPACE = " ";

    private static Calendar sCalendar = Calendar.getInstance();

    public static Object setMediaType(Object... args) {
        int value = (int) args[0];
        return new Object[]{getMediaType(value)};
    }

    public static Object convertToUri(Object... args) {
        // args[0] 主键
        int primaryKey = (int) args[0];
        Uri uriBase = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The id is appended to the external images content URI: id 42 gives that URI followed by
        // /42.
        Uri uri = ContentUris.withAppendedId(uriBase, primaryKey);
        return new Object[]{uri.toString()};
    }

    public static Object dataTakenToDate(Object... args) {
        long dateTakenValue = (long) args[0];
        return new Object[]{tsToDate(dateTakenValue)};
    }

    public static Object dateTakenToSecond(Object... args) {
        long dateTakenValue = (long)args[0];
        // Milliseconds are truncated to seconds before the int cast: 5999 gives 5. A negative
        // result, such as -2 from -2000, is clamped to 0.
        int timestampSecond = (int)(dateTakenValue / 1000L);
        if (timestampSecond < 0) {
            DmpLog.error(TAG, "dateTaken to second illegal, timestampSecond:" + 0 + ", args[0]:" + args[0]);
            timestampSecond = 0;
        }
        return new Object[]{timestampSecond};
    }

    private static String getMediaType(int value) {
        String mediaType = "";
        switch(value) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                mediaType = PHOTO_TYPE;
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                mediaType = VIDEO_TYPE;
                break;
            default:
        }
        return mediaType;
    }

    public static Object setPayloadAndAddress(Object... args) {
        // Exactly four arguments are required, otherwise null is returned. dateTaken, latitude and
        // longitude must be non-null because they are unboxed.
        if (args == null || args.length != PAYLOAD_AND_ADDRESS_LENGTH) {
            return null;
        }
        long dateTaken = (Long) args[0];
        double lat = (Double) args[1];
        double longitude = (Double) args[2];
        String address = (String) args[3];

        if (address == null) {
            address = "";
        }

        if (dateTaken <= 0) {
            DmpLog.error(TAG, "setPayloadAndAddress dateTaken illegal");
            dateTaken = 0;
        }
        // 使用拍摄时间为默认payload
        ArrayMap<String, Long> payloadMap = new ArrayMap<>();
        // The map holds only this entry, and the parser's constructor removes it. The parser's map
        // therefore ends up empty, and every lookup returns this default payload.
        payloadMap.put(DEFAULT_TERM, PackingUtils.packShortWithLong(DEFAULT_PAYLOAD, dateTaken));

        POIPayloadParser payloadParser = new POIPayloadParser(payloadMap);
        return new Object[] {payloadParser, 0, address};
    }

    public static Object setDataToMainContent(Object... args) {
        if (args == null || args.length != MAIN_CONTENT_LENGTH) {
            // On a wrong argument count this returns an empty String, not an array as the normal
            // path does.
            return "";
        }
        String removed = (String) args[0];
        String city = (String) args[1];
        String town = (String) args[2];
        long dateTaken = (Long) args[3];
        int mediaType = (int) args[4];
        String originalFileName = (String) args[5];
        String time = (String) args[6];

        // Null text parts are skipped, and each present part is followed by one space. The date
        // and media label are always present, so an unknown media type gives an empty label and
        // two spaces in a row.
        String output = (removed == null ? "" : removed + SPACE) +
                (city == null ? "" : city + SPACE) +
                (town == null ? "" : town + SPACE) +
                tsToDate(dateTaken) +
                SPACE +
                getMediaType(mediaType) +
                SPACE +
                (originalFileName == null ? "" : originalFileName + SPACE) + (time != null ? time + SPACE : "");
        return new Object[]{output};
    }

    public static Object getPoiVersion(Object... args) {
        return new Object[] {0};
    }

    public static Object timeStampToDate(Object... args) {
        String timeStampStr = (String) args[0];
        // The formatter's result is returned as is, not wrapped in an array as the other
        // converters do.
        return TimeUtils.formatMillisString(timeStampStr);
    }

    public static Object noTransfer(Object... args) {
        return null;
    }

    public static Object dataToChecksum(Object... args) {
        // Needs exactly sixteen arguments. dateAdded, id and mediaType must be non-null, while a
        // null degree or poiVersion becomes -1 and a null latitude or longitude becomes 0.
        if (args == null || args.length != CHECK_SUM_LENGTH) {
            return null;
        }
        long dateAdded = (Long)args[0];
        int id = (int)args[1];
        String bucketId = (String)args[2];
        String bucketName = (String)args[3];
        String data = (String)args[4];
        String displayName = (String)args[5];
        int degree = (Integer)args[6] == null ? -1 : (int)args[6];
        int mediaType = (int)args[7];
        double latitude = args[8] == null ? 0 : (double)args[8];
        double longitude = args[9] == null ? 0 : (double)args[9];
        String province = (String)args[10];
        String city = (String)args[11];
        String region = (String)args[12];
        String summary = (String)args[13];
        String title = (String)args[14];
        int poiVersion = args[15] == null ? -1 : (int)args[15];
        long checkSum;

        StringBuilder builder = new StringBuilder("");
        builder.append(dateAdded);
        builder.append(id);
        builder.append(bucketId);
        builder.append(bucketName);
        builder.append(data);
        builder.append(displayName);
        builder.append(region);
        // Two CRC32 values are taken: one over the identity and path fields plus region, and one
        // over the remaining fields. They are packed into one long and passed through Math.abs.
        // Changing which fields go into either string, or their order, changes every checksum.
        int addressCrc = Crc32Util.computeCrc32(builder.toString());
        builder.delete(0, builder.length()).append(degree).append(mediaType).append(latitude).append(longitude)
                .append(province).append(city).append(summary).append(title).append(poiVersion);
        checkSum = PackingUtils.packLongs(addressCrc, Crc32Util.computeCrc32(builder.toString()));
        return new Object[]{Math.abs(checkSum)};
    }

    private static String tsToDate(long ts) {
        sCalendar.setTimeInMillis(ts);
        // Calendar.MONTH is zero-based, hence the +1; the year, month and day are each followed by
        // a fixed label.
        return sCalendar.get(Calendar.YEAR) + "年" + (sCalendar.get(Calendar.MONTH) + 1) + "月" + sCalendar.get(Calendar.DAY_OF_MONTH) + "日";
    }

    public static class POIPayloadParser implements PayloadProvider {
        ArrayMap<String, Long> mPoiPayloadMap;
        int mFieldId;
        long mDefaultPayload;

        /**
         * Throws IndexDataErrorException with code 6003 when the map lacks the default term. It
         * keeps the caller's map by reference, so the removal below also changes the caller's map.
         */
        public POIPayloadParser(ArrayMap<String, Long> payloadMap) {
            Long defaultPayload = payloadMap.get(DEFAULT_TERM);
            if (defaultPayload == null) {
                throw new IndexDataErrorException("no default term payload", 6003);
            }
            mPoiPayloadMap = payloadMap;
            int resourceId = ConfigManager.getInstance().getResourceId("gallery");
            mFieldId = ConfigManager.getInstance().getIndexConfig(resourceId).getSearchFieldId(LOCATION_FIELD);
            mDefaultPayload = defaultPayload;
            // 默认payload已单独保存，从map中移除
            payloadMap.remove(DEFAULT_TERM);
        }

        @Override
        public long getPayload(String term, int fieldId) {
            // Only queries for the location field look in the map, returning the first entry whose
            // key contains the term as a substring. All other fields, and any miss, get the
            // default payload.
            if (fieldId == mFieldId) {
                for (Map.Entry<String, Long> entry : mPoiPayloadMap.entrySet()) {
                    if (entry.getKey().contains(term)) {
                        return entry.getValue();
                    }
                }
            }
            return mDefaultPayload;
        }
    }

}
