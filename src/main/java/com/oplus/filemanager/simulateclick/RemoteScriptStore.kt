/*
 * Merges scripts from a remote file into the scripts already stored in the app's scripts
 * directory. receiveRemoteScripts parses both sets, then compares each remote script with every
 * stored script of its package through compareWithReceived and compareScripts. A remote script is
 * skipped, written alongside the stored ones, or written while the stored scripts it supersedes
 * become obsolete. storeScriptsToLocal deletes obsolete files first and then writes the new ones.
 */
package com.oplus.filemanager.simulateclick

import android.content.Context
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.nio.file.Files
import kotlin.random.Random

class RemoteScriptStore(val appContext: Context) {
    /**
     * Built on first access and shared by parsing, directory loading and serialisation.
     */
    val gsonLazy = lazy(GsonFactory::createGson)

    fun receiveRemoteScripts(remoteFile: File) {
        val remoteScripts = readRemoteScripts(remoteFile)
        if (remoteScripts == null) {
            AppLog.logE(TAG, "receiveRemoteScripts: No contents in remote file $remoteFile")
            return
        }

        // A failed load aborts the whole merge, so nothing is deleted or written.
        val receivedScripts = try {
            RemoteScriptsLoader.loadFromDirectory(gsonLazy.value, ScriptFiles.getScriptsDir(appContext))
        } catch (e: Throwable) {
            AppLog.logE(TAG, "receiveRemoteScripts: ERROR when read received scripts, $e")
            return
        }
        AppLog.logD(TAG, "receiveRemoteScripts: remote=$remoteScripts, received=$receivedScripts")

        // Sets keep one entry per equal Script, in the order the scripts were added.
        val toWrite = LinkedHashSet<Script>()
        val toObsolete = LinkedHashSet<Script>()
        for (packageName in remoteScripts.getPackageNames()) {
            // Null when the stored set is null or getScripts returns null for this package.
            val received = receivedScripts?.getScripts(packageName)
            val remote = remoteScripts.getScripts(packageName) ?: continue
            for (remoteScript in remote) {
                // No received scripts for this package, none stored, so
                // every remote script is written as new.
                if (received == null) {
                    toWrite.add(remoteScript)
                } else {
                    toObsolete.addAll(compareWithReceived(received, remoteScript, toWrite))
                }
            }
        }
        AppLog.logD(TAG, "receiveRemoteScripts: toWrite=${toWrite.size}, toObsolete=${toObsolete.size}")
        storeScriptsToLocal(toWrite, toObsolete)
    }

    /**
     * Groups the stored scripts by their compareScripts verdict. If any stored script is equal or
     * supersedes the remote one (0 or -1), nothing changes. Otherwise the superseded ones (2) are
     * returned as obsolete and the remote script is queued. If every stored script is incomparable
     * (1), the remote script is queued as a separate variant. An empty receivedScripts gives no
     * groups, so nothing is queued.
     */
    private fun compareWithReceived(
        receivedScripts: Iterable<Script>,
        remoteScript: Script,
        toWrite: LinkedHashSet<Script>,
    ): LinkedHashSet<Script> {
        val obsoleteScripts = linkedSetOf<Script>()
        val compareGroups =
            receivedScripts.groupByTo(LinkedHashMap()) { receivedScript ->
                compareScripts(remoteScript, receivedScript)
            }

        if (compareGroups.containsKey(-1) || compareGroups.containsKey(0)) {
            // 已有相同或更新的脚本，无需写入
        } else if (compareGroups.containsKey(2)) {
            toWrite.add(remoteScript)
            compareGroups[2]?.let {
                obsoleteScripts.addAll(it)
            }
        } else if (compareGroups.containsKey(1)) {
            toWrite.add(remoteScript)
        }
        return obsoleteScripts
    }

    // 返回 0：相同；2：远端覆盖已接收；-1：已接收覆盖远端；1：不可比较
    private fun compareScripts(remoteScript: Script, received: Script): Int {
        // A verdict other than 1 needs every dimension to point the same way: version range, the
        // three screen flags and the skills. Scripts at different paths are never compared
        // further.
        val remotePath = ScriptPathUtils.getScriptPath(remoteScript)
        val receivedPath = ScriptPathUtils.getScriptPath(received)
        if (remotePath != receivedPath) {
            return 1
        }

        // Each gives 2 when the remote range is wider at that end: remote min 10 against stored 12
        // gives 2, and max 20 against 20 gives 0.
        val compareFlagMinMax: (Int, Int) -> Int = { l, r -> if (l < r) 2 else if (l == r) 0 else -1 }
        val compareMaxVersion: (Int, Int) -> Int = { l, r -> if (l > r) 2 else if (l == r) 0 else -1 }
        val minVersionResult = compareFlagMinMax(remoteScript.appMinVersion, received.appMinVersion)
        val maxVersionResult = compareMaxVersion(remoteScript.appMaxVersion, received.appMaxVersion)
        // An equal end defers to the other end, and opposite ends conflict: min 2 with max 0 gives
        // 2, while min 2 with max -1 (15 against 20) gives 1.
        val versionResult =
            if (minVersionResult == maxVersionResult || maxVersionResult == 0) {
                minVersionResult
            } else if (minVersionResult == 0) {
                maxVersionResult
            } else {
                1
            }
        if (versionResult == 1) {
            return 1
        }

        // 比较 ScreenDisplay 的 ScreenFlag
        var screenFlagComparedResult =
            compareFlags(remoteScript.screenDisplay, received.screenDisplay)
        // The display flags must match the range verdict: a range result of 0 with remote 0b011
        // against stored 0b001 (2) becomes 1.
        screenFlagComparedResult = if (screenFlagComparedResult == 1) {
            screenFlagComparedResult
        } else if (screenFlagComparedResult == versionResult) {
            screenFlagComparedResult
        } else {
            1
        }

        if (screenFlagComparedResult == 1) {
            return 1
        // 比较横竖屏 ScreenOrientation 配置
        } else {
            // Orientation and then rotation must match the running verdict in the same way.
            val comparedResult =
                compareFlags(remoteScript.screenOrientation, received.screenOrientation)
            screenFlagComparedResult = if (comparedResult == 1) {
                1
            } else if (comparedResult == screenFlagComparedResult) {
                comparedResult
            } else {
                1
            }
        }
        if (screenFlagComparedResult == 1) {
            return 1
        } else {
            val comparedResult = compareFlags(remoteScript.screenRotation, received.screenRotation)
            screenFlagComparedResult = if (comparedResult == 1) {
                1
            } else if (comparedResult == screenFlagComparedResult) {
                comparedResult
            } else {
                1
            }
        }
        if (screenFlagComparedResult == 1) {
            return 1
        }

        val remoteSkills = remoteScript.skills
        val receivedSkills = received.skills
        val skillCompareResult =
            if (remoteSkills == null || receivedSkills == null) {
                if (remoteSkills == receivedSkills) 0 else 1
            } else {
                // Equality compares names regardless of order, while the superset checks use
                // containsAll on the Skill objects themselves.
                val remoteSkillNames = remoteSkills.map { it.skillName }.sortedWith(compareBy { it })
                val receivedSkillNames = receivedSkills.map { it.skillName }.sortedWith(compareBy { it })
                when {
                    remoteSkillNames == receivedSkillNames -> 0
                    remoteSkills.containsAll(receivedSkills) -> 2
                    receivedSkills.containsAll(remoteSkills) -> -1
                    else -> 1
                }
            }
        // The skill verdict must equal the flag verdict, which already carries the version-range
        // direction.
        if (skillCompareResult == 1 || skillCompareResult != screenFlagComparedResult) {
            return 1
        }

        // A wider remote script needs a version at least as high to supersede (2). With equal
        // content, the higher version wins and equal versions mean the same script (0). A narrower
        // remote script loses (-1) only when its version is not higher.
        return if (skillCompareResult == 2) {
            if (remoteScript.scriptVersion >= received.scriptVersion) 2 else 1
        } else if (skillCompareResult == 0) {
            if (remoteScript.scriptVersion > received.scriptVersion) {
                2
            } else {
                if (remoteScript.scriptVersion == received.scriptVersion) 0 else -1
            }
        } else if (skillCompareResult == -1 && remoteScript.scriptVersion <= received.scriptVersion) {
            -1
        } else {
            1
        }
    }

    /**
     * Returns null when the path is not an existing regular file or when parsing throws.
     */
    fun readRemoteScripts(remoteFile: File): ScriptsByPackage? {
        return if (remoteFile.exists() && remoteFile.isFile) {
            try {
                FileReader(remoteFile).use { reader ->
                    RemoteScriptsLoader.parseScripts(appContext, gsonLazy.value, reader)
                }
            } catch (e: Throwable) {
                AppLog.logE(TAG, "readFileSetFromRemoteFile: ERROR! $e")
                null
            }
        } else null
    }

    fun readReceivedScripts(): ScriptsByPackage? {
        return try {
            val scriptsDir = ScriptFiles.getScriptsDir(appContext)
            RemoteScriptsLoader.loadFromDirectory(gsonLazy.value, scriptsDir)
        } catch (e: Throwable) {
            AppLog.logE(TAG, "readFileSetFromReceived: ERROR! $e")
            // Null here cannot be told apart from nothing stored.
            null
        }
    }

    fun storeScriptsToLocal(
        toWrite: LinkedHashSet<Script>,
        toObsolete: LinkedHashSet<Script>,
    ) {
        // Deleting first frees a superseded file's path, so a new script with that same path keeps
        // its name instead of being renamed.
        toObsolete.forEach { script ->
            val filePath = script.filePath
            if (!filePath.isNullOrEmpty()) {
                val file = File(filePath)
                runCatching {
                    // Files.delete throws for a missing or undeletable file; the error is logged
                    // and the loop goes on.
                    Files.delete(file.toPath())
                }.onFailure {
                    AppLog.logE(TAG, "storeScriptsToLocal: ERROR when delete obsolete file $file, $it")
                }
            } else {
                AppLog.logE(TAG, "storeScriptsToLocal: ERROR! No file path of obsolete script, $script")
            }
        }
        toWrite.forEach { script ->
            val path = script.filePath
            if (!path.isNullOrEmpty()) {
                // An existing file is never overwritten; a taken path leads to a prefixed name in
                // the same directory.
                val file = uniqueFile(File(path))
                runCatching {
                    file.parentFile?.let { dir ->
                        if (!dir.exists()) {
                            val mkdirs = dir.mkdirs()
                            AppLog.logD(TAG, "storeScriptsToLocal: mkdirs=$mkdirs, dir=${dir.absolutePath}")
                        }
                    }
                    FileWriter(file).use { fw ->
                        val json = script.originFileJson
                        // Stored original JSON is written verbatim, and only scripts without it
                        // are serialised through Gson.
                        if (!json.isNullOrEmpty()) {
                            fw.write(json)
                        } else {
                            gsonLazy.value.toJson(script, Script::class.java, fw)
                        }
                    }
                }.onFailure {
                    AppLog.logE(TAG, "storeScriptsToLocal: ERROR when write script file $file")
                }
            } else {
                AppLog.logE(TAG, "storeScriptsToLocal: ERROR! No file path to write script, $script")
            }
        }
    }

    companion object {
        private const val TAG = "RemoteScriptStore"

        /**
         * Treats flags as bit sets: equal gives 0, a remote superset gives 2, a subset gives -1,
         * and anything else gives 1. Remote 0b011 against stored 0b001 gives 2, and 0b010 against
         * 0b001 gives 1.
         */
        fun compareFlags(remoteFlag: ScreenFlag, receivedFlag: ScreenFlag): Int {
            return if (remoteFlag.flag == receivedFlag.flag) {
                0
            } else if ((receivedFlag.flag or remoteFlag.flag) == remoteFlag.flag) {
                2
            } else if ((remoteFlag.flag or receivedFlag.flag) == receivedFlag.flag) {
                -1
            } else {
                1
            }
        }

        /**
         * Retries names of the form <millis>_<random>_<name>, where random runs from 0 to 999998,
         * until one does not exist.
         */
        fun uniqueFile(targetFile: File): File {
            if (!targetFile.exists()) return targetFile
            while (true) {
                val random = Random.nextInt(0, 999999)
                val newFileName = "${System.currentTimeMillis()}_${random}_${targetFile.name}"
                val uniqueFile = File(targetFile.parentFile, newFileName)
                if (!uniqueFile.exists()) return uniqueFile
            }
        }
    }
}
