/*
 * Maps the simple name of a processor, data collector, worker or recall class to its fully
 * qualified name. The class-name constants are gathered into one array. A static initializer keys
 * each one by the text after its last dot in a shared static map, and getClass reads that map. The
 * map is filled once, when the class is initialized, so every lookup sees all entries without any
 * setup call.
 */
package com.oplus.oss.config;

import java.util.HashMap;
import java.util.Map;

public class ClassConfig {
    private static final String TAG = "ClassConfig";
    
    // Processor classes
    private static final String CLASS_BACKUP_AI_MEMORY_BILLS_GETTER = 
            "com.oplus.oss.common.utils.processor.BackupAIMemoryBillsGetter";
    /**
     * Every constant in this group sits in the same processor package. It only takes effect once
     * it is listed in FULLY_QUALIFIED_CLASSES.
     */
    private static final String CLASS_BACKUP_CALENDAR_TODO_GETTER = 
            "com.oplus.oss.common.utils.processor.BackupCalendarTodoGetter";
    private static final String CLASS_BACKUP_AI_MEMORY_GETTER = 
            "com.oplus.oss.common.utils.processor.BackupAIMemoryGetter";
    private static final String CLASS_BACKUP_SETTINGS_GETTER = 
            "com.oplus.oss.common.utils.processor.BackupSettingsGetter";
    private static final String CLASS_BACKUP_TODO_GETTER = 
            "com.oplus.oss.common.utils.processor.BackupTodoGetter";
    private static final String CLASS_BACKUP_GALLERY_GETTER = 
            "com.oplus.oss.common.utils.processor.BackupGalleryGetter";
    private static final String CLASS_BACKUP_CALENDAR_GETTER = 
            "com.oplus.oss.common.utils.processor.BackupCalendarGetter";
    private static final String CLASS_BACKUP_NOTE_GETTER = 
            "com.oplus.oss.common.utils.processor.BackupNoteGetter";
    private static final String CLASS_RESTORE_FILE_CONVERTER = 
            "com.oplus.oss.common.utils.processor.RestoreFileConverter";
    private static final String CLASS_BACKUP_FILE_CONVERTER = 
            "com.oplus.oss.common.utils.processor.BackupFileConverter";
    private static final String CLASS_BACKUP_FILE_GETTER = 
            "com.oplus.oss.common.utils.processor.BackupFileGetter";
    private static final String CLASS_RECORDER_CONVERT = 
            "com.oplus.oss.common.utils.processor.RecorderConvert";
    private static final String CLASS_BASE_TYPE_CONVERT = 
            "com.oplus.oss.common.utils.processor.BaseTypeConvert";
    private static final String CLASS_GALLERY_BASE_CONVERT = 
            "com.oplus.oss.common.utils.processor.GalleryBaseConvert";
    private static final String CLASS_SETTINGS_CONVERT = 
            "com.oplus.oss.common.utils.processor.SettingsConvert";
    private static final String CLASS_CALENDAR_CONVERT = 
            "com.oplus.oss.common.utils.processor.CalendarConvert";
    private static final String CLASS_FILE_CONVERT = 
            "com.oplus.oss.common.utils.processor.FileConvert";
    /**
     * This class lives in a different package from the processors above, yet it is still keyed
     * only by its simple name, ChunkConverter.
     */
    private static final String CLASS_CHUNK_DEFAULT_CONVERT = 
            "com.oplus.oss.common.utils.chunkprocessor.ChunkConverter";

    // DataCollect classes
    private static final String CLASS_SETTINGS_DATA_COLLECTOR = 
            "com.oplus.oss.bussiness.settings.datacollector.SettingsDataCollector";
    /**
     * Most business areas here come as a DataCollector plus a OneTimeWorker, each pair under its
     * own subpackage. Both halves must be listed in the array for getClass to find them.
     */
    private static final String CLASS_SETTINGS_ONETIME_WORKER = 
            "com.oplus.oss.bussiness.settings.work.SettingsOneTimeWorker";
    private static final String CLASS_GALLERY_DATA_COLLECTOR = 
            "com.oplus.oss.bussiness.gallery.datacollector.GalleryDataCollector";
    private static final String CLASS_GALLERY_ONETIME_WORKER = 
            "com.oplus.oss.bussiness.gallery.work.GalleryOneTimeWorker";
    private static final String CLASS_RECORDER_DATA_COLLECTOR = 
            "com.oplus.oss.bussiness.recorder.datacollector.RecorderDataCollector";
    private static final String CLASS_RECORDER_ONETIME_WORKER = 
            "com.oplus.oss.bussiness.recorder.work.RecorderOneTimeWorker";
    private static final String CLASS_FILE_DATA_COLLECTOR = 
            "com.oplus.oss.bussiness.file.datacollector.FileDataCollector";
    private static final String CLASS_FILE_ONETIME_WORKER = 
            "com.oplus.oss.bussiness.file.work.FileOneTimeWorker";
    private static final String CLASS_CALENDAR_DATA_COLLECTOR = 
            "com.oplus.oss.bussiness.calendar.datacollector.CalendarDataCollector";
    private static final String CLASS_CALENDAR_ONETIME_WORKER = 
            "com.oplus.oss.bussiness.calendar.work.CalendarOneTimeWorker";
    private static final String CLASS_CALENDAR_TODO_DATA_COLLECTOR = 
            "com.oplus.oss.bussiness.calendar.datacollector.CalendarTodoDataCollector";
    private static final String CLASS_CALENDAR_TODO_ONETIME_WORKER = 
            "com.oplus.oss.bussiness.calendar.work.CalendarTodoOneTimeWorker";

    // 不走搜索用
    private static final String CLASS_GALLERY_SEARCH =
            "com.oplus.oss.bypasssearch.gallery.GalleryRecallStrategy";
    /**
     * Note attachments and AI memory register only a OneTimeWorker, with no DataCollector
     * constant. A lookup such as getClass("NoteAttachmentDataCollector") therefore returns null.
     */
    private static final String CLASS_NOTE_ATTACHMENT_ONETIME_WORKER = 
            "com.oplus.oss.bussiness.note.work.NoteAttachmentOneTimeWorker";
    private static final String CLASS_AI_MEMORY_ONETIME_WORKER = 
            "com.oplus.oss.bussiness.aimemory.work.AIMemoryOneTimeWorker";
    
    //localApp
    private static final String CLASS_LOCAL_APP_DATA_COLLECTOR = 
            "com.oplus.oss.bussiness.localapp.datacollector.LocalAppDataCollector";
    private static final String CLASS_LOCAL_APP_ONETIME_WORKER = 
            "com.oplus.oss.bussiness.localapp.work.LocalAppOneTimeWorker";

    //standard data

    //FLIGHT
    private static final String CLASS_STANDARD_DATA_FLIGHT_COLLECTOR =
            "com.oplus.oss.bussiness.deviceflight.datacollector.DeviceFlightDataCollector";
    /**
     * The flight, train and hotel groups follow the same collector-and-worker pattern. Their
     * simple names all begin with Device, which keeps them apart from the other keys.
     */
    private static final String CLASS_STANDARD_DATA_FLIGHT_WORKER =
            "com.oplus.oss.bussiness.deviceflight.work.DeviceFlightOneTimeWorker";

    //TRAIN
    private static final String CLASS_STANDARD_DATA_TRAIN_COLLECTOR =
            "com.oplus.oss.bussiness.devicetrain.datacollector.DeviceTrainDataCollector";
    private static final String CLASS_STANDARD_DATA_TRAIN_WORKER =
            "com.oplus.oss.bussiness.devicetrain.work.DeviceTrainOneTimeWorker";
    //Hotel
    private static final String CLASS_STANDARD_DATA_HOTEL_COLLECTOR =
            "com.oplus.oss.bussiness.devicehotel.datacollector.DeviceHotelDataCollector";
    private static final String CLASS_STANDARD_DATA_HOTEL_WORKER =
            "com.oplus.oss.bussiness.devicehotel.work.DeviceHotelOneTimeWorker";
    

    /**
     * Only names in this array reach the map, so a new constant left out of it makes getClass
     * return null for its simple name. Order matters only on a clash, because the later of two
     * entries with the same simple name wins. The 41 entries listed here all have distinct simple
     * names.
     */
    private static final String[] FULLY_QUALIFIED_CLASSES = {
        CLASS_BACKUP_AI_MEMORY_BILLS_GETTER,
        CLASS_BACKUP_CALENDAR_TODO_GETTER,
        CLASS_BACKUP_AI_MEMORY_GETTER,
        CLASS_BACKUP_SETTINGS_GETTER,
        CLASS_BACKUP_TODO_GETTER,
        CLASS_BACKUP_GALLERY_GETTER,
        CLASS_BACKUP_CALENDAR_GETTER,
        CLASS_BACKUP_NOTE_GETTER,
        CLASS_RESTORE_FILE_CONVERTER,
        CLASS_BACKUP_FILE_CONVERTER,
        CLASS_BACKUP_FILE_GETTER,
        CLASS_RECORDER_CONVERT,
        CLASS_BASE_TYPE_CONVERT,
        CLASS_GALLERY_BASE_CONVERT,
        CLASS_SETTINGS_CONVERT,
        CLASS_CALENDAR_CONVERT,
        CLASS_FILE_CONVERT,
        CLASS_CHUNK_DEFAULT_CONVERT,

        // DataCollect
        CLASS_SETTINGS_DATA_COLLECTOR,
        CLASS_SETTINGS_ONETIME_WORKER,
        CLASS_GALLERY_DATA_COLLECTOR,
        CLASS_GALLERY_ONETIME_WORKER,
        CLASS_RECORDER_DATA_COLLECTOR,
        CLASS_RECORDER_ONETIME_WORKER,
        CLASS_FILE_DATA_COLLECTOR,
        CLASS_FILE_ONETIME_WORKER,
        CLASS_CALENDAR_DATA_COLLECTOR,
        CLASS_CALENDAR_ONETIME_WORKER,
        CLASS_CALENDAR_TODO_DATA_COLLECTOR,
        CLASS_CALENDAR_TODO_ONETIME_WORKER,

        // 不走搜索用
        CLASS_GALLERY_SEARCH,

        CLASS_NOTE_ATTACHMENT_ONETIME_WORKER,
        CLASS_AI_MEMORY_ONETIME_WORKER,
        CLASS_LOCAL_APP_DATA_COLLECTOR,
        CLASS_LOCAL_APP_ONETIME_WORKER,

        //standardData 
        CLASS_STANDARD_DATA_FLIGHT_COLLECTOR,
        CLASS_STANDARD_DATA_FLIGHT_WORKER,
        CLASS_STANDARD_DATA_TRAIN_COLLECTOR,
        CLASS_STANDARD_DATA_TRAIN_WORKER,
        CLASS_STANDARD_DATA_HOTEL_COLLECTOR,
        CLASS_STANDARD_DATA_HOTEL_WORKER
    };

    /**
     * Keyed by simple name, valued by full name. It is written only by the static initializer
     * below, so after class initialization it holds one entry per distinct simple name.
     */
    private static Map<String, String> sClassMap = new HashMap<>();
    static {
        for (String fullyQualifiedClass : FULLY_QUALIFIED_CLASSES) {
            // lastIndexOf finds the final dot, so the key is the text after it, for example
            // BackupNoteGetter. A string with no dot gives -1 + 1 = 0, and the whole string
            // becomes the key. HashMap.put replaces any earlier value under the same key.
            sClassMap.put(fullyQualifiedClass.substring(fullyQualifiedClass.lastIndexOf(".") + 1), fullyQualifiedClass);
        }
    }

    /**
     * Matches the exact, case-sensitive simple name, so getClass("ChunkConverter") returns
     * "com.oplus.oss.common.utils.chunkprocessor.ChunkConverter". A full name, an unlisted name or
     * null all give null, so callers must check the result. The String parameter makes this a
     * static overload, separate from Object.getClass().
     */
    public static String getClass(String className) {
        return sClassMap.get(className);
    }
}
