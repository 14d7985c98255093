/*
 * Runs text recognition on bitmaps through the aiunit OCR detector, kept as one shared, lazily
 * created instance. initialize checks device support and connects to the service, whose callbacks
 * alone set the ready flag. Until that flag is true, recognize drops any detector and returns an
 * empty string. Each recognition runs under the object's lock: it creates and starts the detector
 * if needed, processes the bitmap, joins the block texts and pushes back a release timer, so an
 * idle detector is stopped on the scheduler thread.
 */
package com.oplus.oss.common.utils.image

import android.annotation.SuppressLint
import android.graphics.Bitmap
import com.oplus.aiunit.toolkits.AiToolkit
import com.oplus.oss.common.system.SystemProps
import com.oplus.oss.common.utils.AppAccessManager
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.common.utils.DmpLog
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object OcrUtil {
    /**
     * Written only by the service callbacks in initialize, and read without the lock by recognize.
     */
    private val ready = AtomicBoolean(false)
    private val scheduler = Executors.newSingleThreadScheduledExecutor()

    @SuppressLint("StaticFieldLeak")
    private var ocrDetector: com.oplus.aiunit.vision.detector.ocr.OcrDetector? = null
    /**
     * The one pending delayed release, replaced after every successful recognition.
     */
    private var releaseTask: ScheduledFuture<*>? = null
    /**
     * Null until the first detector is created, then cached for the life of the object.
     */
    private var npuSupported: Boolean? = null
    /**
     * The setting value detectorConfig was built with; a different value forces a rebuild.
     */
    private var foregroundEnabled = false
    private var detectorConfig: com.oplus.aiunit.ocr.detector.OcrNpuParameters? = null
    private val npuPlatforms = listOf("MT6991", "SM8750")
    /**
     * Fixed once at object init: 2 when ro.hardware contains qcom, otherwise 3. It is used for all
     * four performance fields.
     */
    private val precisionMode = when {
        SystemProps.getString("ro.hardware").contains("qcom") -> 2
        else -> 3
    }


    @JvmStatic
    private fun formatOcrResult(ocr: com.oplus.aiunit.vision.result.ocr.OcrResult): String {
        // A result with no blocks is reported and yields an empty string rather than failing.
        if (ocr.blocks == null) {
            DmpLog.report("ImageOCRUtil", "formOcrToString result getItem is null")
            return ""
        }
        val out = StringBuilder()
        val size = ocr.blocks.size
        for (i in 0 until size) {
            // Each block's text is followed by one space, so blocks "ab" and "cd" give "ab cd "
            // with a trailing space.
            out.append(ocr.blocks[i].text + " ")
        }
       return out.toString()
    }

    @JvmStatic
    fun recognize(bitmap: Bitmap, fileName: String): String {
        // Checked before taking the lock; until the service has connected, any detector is stopped
        // and nothing is recognized.
        if (!ready.get()) {
            DmpLog.report("ImageOCRUtil", "not support OCR")
            release()
            return ""
        }
        synchronized(this) {
        // Detector creation and use hold the same monitor that release takes, so the scheduler
        // cannot stop the detector mid-process.
        initDetector()
        val inputSlot = ocrDetector?.createInputSlot()
        val outputSlot = ocrDetector?.createOutputSlot()
        if (inputSlot != null && outputSlot != null) {
            inputSlot.setBitmap(bitmap)
            ocrDetector?.process(inputSlot, outputSlot)
            // The !! makes a missing result throw a NullPointerException out of recognize instead
            // of returning empty.
            val ocr = outputSlot.ocrResult!!
            val orcString = formatOcrResult(ocr)
            if(AppAccessManager.isDebugLogEnabled()) {
                DmpLog.info("ImageOCRUtil", "fileName ${fileName}, fromOCRToData orcString:${orcString}")
            }
            // Scheduled only after a successful pass, which restarts the idle countdown.
            scheduleRelease()
            return orcString
        } else {
            DmpLog.report("ImageOCRUtil", "inputSlot or outputSlot is null")
            // release re-enters the monitor already held here, which JVM locks allow; the method
            // then falls through to return an empty string.
            release()
        }
        }
        return ""
    }

    @JvmStatic
    fun initialize() {
        DmpLog.debug("ImageOCRUtil", "ocr initialized")
        val context = ContextUtils.getContext()
        if (!AiToolkit.isAiUnitSupported(context!!)) {
            DmpLog.debug("ImageOCRUtil", "fromOCRToData is not support AIUnit")
            return
        }
        // Either failed check returns before connecting, so this call never sets ready.
        if (!AiToolkit.isDetectSupported(context, "ocr_ar")) {
            DmpLog.debug("ImageOCRUtil", "fromOCRToData is not support two fangshi")
            return
        }

        DmpLog.debug(
            "ImageOCRUtil", "fromOCRToData unitsupported:" + AiToolkit.isDetectSupported(
                context, "ocr_ar"
            )
        )

        val ser: com.oplus.aiunit.core.callback.ServiceStatus = object : com.oplus.aiunit.core.callback.ServiceStatus {
            override fun onServiceConnect() {
                DmpLog.debug("ImageOCRUtil", "onServiceConnect")
                ready.set(true)
            }

            override fun onServiceConnectFailed(err: Int) {
                DmpLog.error("ImageOCRUtil", "onServiceConnectFailed: $err")
                ready.set(false)
            }

            override fun onServiceDisconnect() {
                DmpLog.report("ImageOCRUtil", "onServiceDisconnect")
                ready.set(false)
            }
        }
        // The connection completes asynchronously; ready becomes true only when onServiceConnect
        // fires.
        AiToolkit.connect(context, ser, false)
    }

    @JvmStatic
    private fun initDetector() {
        // Runs only while no detector exists; a live detector keeps whatever parameters it started
        // with.
        if(ocrDetector == null) {
            DmpLog.debug("ImageOCRUtil", "initialize detector")
            val context = ContextUtils.getContext()
            ocrDetector = com.oplus.aiunit.vision.detector.ocr.OcrDetector(context, "ocr_ar")
            var platform = ""
            if (npuSupported == null) {
                platform = SystemProps.getStringWithDefault("ro.soc.model", "")
                // Matched by substring, so any ro.soc.model containing one of the listed names
                // counts as NPU-capable.
                npuSupported = npuPlatforms.any { platform.contains(it) }
                DmpLog.debug("ImageOCRUtil", "Platform $platform NPU support: $npuSupported")
            }
            if (npuSupported == false) {
                ocrDetector?.start()
            } else {
                DmpLog.debug("ImageOCRUtil", "Platform " + platform + " support OCR NPU")
                // Read each time a detector is created, so a settings change takes effect after
                // the next release.
                val foreground = DmpSettings.getBoolean("ForegroundOCRService", false)
                if (detectorConfig == null || foregroundEnabled != foreground) {
                    detectorConfig = com.oplus.aiunit.ocr.detector.OcrNpuParameters.create { builder ->
                        configureDetector(foreground, builder)
                    }
                    foregroundEnabled = foreground
                }
                ocrDetector?.setParameters(detectorConfig)
                ocrDetector?.start()
            }
        }
    }

    private fun configureDetector(foreground: Boolean, builder: com.oplus.aiunit.ocr.detector.OcrNpuParameters.Builder) {
        // The SDK's setter letters are paired b/f, c/g, d/h, e/i (performance, psl); they are mapped to
        // the Builder's first four stages in the order it declares them.
        builder.performanceOcrDetection = precisionMode
        // Foreground use gets psl 2 for every stage and background use gets 5; performance is
        // precisionMode throughout.
        builder.pslOcrDetection = if (foreground) 2 else 5
        builder.performanceOcrLanguagedetection = precisionMode
        builder.pslOcrLanguagedetection = if (foreground) 2 else 5
        builder.performanceOcrRecognition = precisionMode
        builder.pslOcrRecognition = if (foreground) 2 else 5
        builder.performanceOcrPredetection = precisionMode
        builder.pslOcrPredetection = if (foreground) 2 else 5
    }

    @JvmStatic
    private fun release() {
        DmpLog.debug("ImageOCRUtil", "release detector")
        synchronized(this) {
            // Does nothing when no detector exists; nulling the field makes the next recognize
            // build a new one.
            ocrDetector?.let {
                it.stop()
                ocrDetector = null
            }
        }
    }

    // Releases the detector once it has not been used for 120 seconds
    @JvmStatic
    private fun scheduleRelease() {
        // cancel(false) lets a release that is already running finish; for example, recognitions
        // at 0 s and 100 s leave a single release due at 220 s.
        releaseTask?.cancel(false)
        releaseTask = scheduler.schedule({ releaseNow() }, 120L, TimeUnit.SECONDS)
    }

    private fun releaseNow() {
        // Runs on the scheduler thread and waits on the monitor until any recognition in progress
        // ends.
        release()
    }
}
