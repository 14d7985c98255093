/*
 * Runs dictionary maintenance off the caller's thread: it rebuilds the shared English custom-word
 * trie from dictionary files and deletes dictionary files that are not listed as valid, both on
 * one bounded thread pool. Each build is recorded under a key made from its source and calling
 * package, so awaitTaskCompletion or cancelTask can later reach its Future, and whichever of the
 * two runs first clears the record. A per-key lock taken inside the task makes builds for the same
 * key run one at a time. Builds for different keys may run at once against the same trie and cache
 * singletons.
 */
package com.search.queryparser.init

import com.search.dalib.NativeDictConfig
import com.search.queryparser.utils.ASCUtil
import com.search.queryparser.utils.DictConfigSpUtils
import com.search.queryparser.utils.EnCustomDictTrie
import com.search.queryparser.utils.EnCustomDictTrieCache
import com.search.queryparser.utils.QpLog
import org.apache.commons.io.FileUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

/**
 *
 * 管理词典更新任务，实现异步并发构建和删除
 */
class AsyncDictUpdateManager private constructor() {

    // 词典更新线程池
    private val executorService: ExecutorService

    // 词典级别的锁，防止并发问题（按 source:callingPackage 粒度加锁）
    private val dictLocks: ConcurrentHashMap<String, ReentrantLock> = ConcurrentHashMap()

    // 当前执行的任务，key为 source:callingPackage
    private val taskStates: ConcurrentHashMap<String, AsyncTaskState> = ConcurrentHashMap()

    // 异步任务状态
    data class AsyncTaskState(
        val future: Future<Boolean>,
        val submitTime: Long
    )

    // 英文词典Trie
    private val enDictTrie= EnCustomDictTrie.getInstance()

    //缓存trie
    private val enDictCache= EnCustomDictTrieCache.getInstance()

    /**
     * The queue holds 100 tasks, so the pool grows past its 2 core threads only once 100 tasks are
     * waiting. If 4 threads are busy and the queue is full, CallerRunsPolicy runs the new task on
     * the submitting thread, and the async methods then block their caller until the work ends.
     * Threads above the core 2 exit after 60 idle seconds.
     */
    init {
        // 创建带有合理配置的线程池
        executorService = ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            KEEP_ALIVE_TIME,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(QUEUE_CAPACITY),
            DictUpdateThreadFactory(), ThreadPoolExecutor.CallerRunsPolicy()
        )
    }

    /**
     * 自定义线程工厂，命名和配置动态线程
     */
    private class DictUpdateThreadFactory : ThreadFactory {
        private val threadNumber = AtomicInteger(1)
        private val namePrefix = "DictUpdate-"

        override fun newThread(r: Runnable): Thread {
            val thread = Thread(r, namePrefix + threadNumber.getAndIncrement())
            // With NORM_PRIORITY at 5, dictionary threads get priority 4 and are scheduled below
            // normal-priority work.
            thread.priority = Thread.NORM_PRIORITY - 1 // 略低于默认优先级
            // Non-daemon threads keep the JVM alive, and core threads do not time out by default,
            // so two threads stay alive until shutdown is called.
            thread.isDaemon = false
            return thread
        }
    }

    /**
     * 异步构建 EnCustomDictTrie
     *
     * @param source 数据源
     * @param callingPackage 调用者包名
     * @param dictConfigs 词典配置列表
     * @return Future<Boolean> 异步任务结果，true 表示成功，false 表示失败
     */
    fun buildEnCustomDictTrieAsync(
        source: String,
        callingPackage: String,
        dictConfigs: List<NativeDictConfig>
    ): Future<Boolean> {
        val dictKey = getLockKey(source, callingPackage)
        QpLog.i(TAG, "[buildEnCustomDictTrieAsync] submit task for $dictKey")

        // 提交异步任务
        val future = executorService.submit(Callable {
            // The lock is taken on the worker thread, so submission never waits for a running
            // build. A second build for the same key waits in its own worker until the first
            // releases the lock.
            val lock = getLock(source, callingPackage)
            lock.lock()
            try {
                return@Callable buildEnCustomDictTrieInternal(source, callingPackage, dictConfigs)
            } finally {
                lock.unlock()
            }
        })
        // The record is made after submit and replaces any earlier entry for the key, so only the
        // newest build can be awaited or cancelled. Under CallerRunsPolicy the task may already be
        // finished here, and a later await simply reads its stored result.
        val currentTimeMillis = System.currentTimeMillis()
        // 记录任务状态
        taskStates[dictKey] = AsyncTaskState(future,currentTimeMillis)

        return future
    }

    /**
     * 异步删除过期词典文件
     *
     * @param dictFilesPrefix 词典文件父目录
     * @param validDictConfigs 有效的词典配置
     * @return Future<Boolean> 异步任务结果，true 表示成功，false 表示失败
     */
    fun cleanOldDictFilesAsync(
        dictFilesPrefix: String,
        validDictConfigs: Collection<NativeDictConfig>
    ): Future<Boolean> {
        QpLog.i(TAG, "[cleanOldDictFilesAsync] submit task for $dictFilesPrefix")

        // The names are copied into a set before submission, so later changes to validDictConfigs
        // do not reach the running task.
        val validDictFileNames = validDictConfigs.map { it.dictFileName }.toHashSet()

        return executorService.submit(Callable {
            cleanOldDictFilesInternal(dictFilesPrefix, validDictFileNames)
        })
    }

    /**
     * 等待指定任务完成（根据 source 和 callingPackage）
     *
     * @param source 数据源
     * @param callingPackage 调用者包名
     * @param timeoutMs 超时时间（毫秒）
     * @return 任务是否成功完成, true 表示成功，false 表示失败
     */
    fun awaitTaskCompletion(source: String, callingPackage: String, timeoutMs: Long): Boolean {
        val dictKey = getLockKey(source, callingPackage)
        val taskState = taskStates[dictKey]
        // No entry means no build was recorded for this key, or it was already awaited or
        // cancelled, and this case counts as success.
        if (taskState == null) {
            QpLog.d(TAG, "[awaitTaskCompletion] no task for $dictKey")
            return true
        }

        try {
            // Waits at most timeoutMs. A timeout, a cancellation or an exception thrown by the
            // task all land in the catch, and a null result also gives false.
            val result: Boolean? = taskState.future.get(timeoutMs, TimeUnit.MILLISECONDS)
            QpLog.i(TAG, "[awaitTaskCompletion] task completed for $dictKey, result: $result")
            return result==true
        } catch (e: Exception) {
            QpLog.e(TAG, "[awaitTaskCompletion] task failed or timeout for $dictKey: ${e.message}")
            return false
        } finally {
            // The two-argument remove deletes the entry only while it is still this task, so a
            // newer build recorded during the wait stays in place. The entry is dropped in every
            // outcome, even when a timeout leaves the task still running.
            taskStates.remove(dictKey, taskState)
        }
    }

    /**
     * 取消指定任务
     */
    fun cancelTask(source: String, callingPackage: String): Boolean {
        val dictKey = getLockKey(source, callingPackage)
        // The entry is removed even when the task has already finished, and the method then
        // returns false.
        val taskState = taskStates.remove(dictKey)
        if (taskState != null && !taskState.future.isDone) {
            // Passing true interrupts the worker if the build has already started. The result
            // tells whether the Future moved to the cancelled state.
            val cancelled = taskState.future.cancel(true)
            QpLog.i(TAG, "[cancelTask] cancelled task for $dictKey, result: $cancelled")
            return cancelled
        }
        return false
    }

    /**
     * 获取活跃线程数
     */
    fun getActiveThreadCount(): Int {
        return if (executorService is ThreadPoolExecutor) {
            executorService.activeCount
        } else 0
    }

    /**
     * 获取队列中等待的任务数
     */
    fun getPendingTaskCount(): Int {
        return if (executorService is ThreadPoolExecutor) {
            executorService.queue.size
        } else 0
    }

    /**
     * 关闭线程池，释放资源
     */
    fun shutdown() {
        QpLog.i(TAG, "[shutdown] shutting down async manager")
        executorService.shutdown()
        try {
            // The wait is 10 seconds, despite the constant's name, because the unit passed is
            // SECONDS.
            if (!executorService.awaitTermination(AWAIT_TIME_MS, TimeUnit.SECONDS)) {
                QpLog.w(TAG, "[shutdown] forcing shutdown")
                executorService.shutdownNow()
            }
        } catch (e: InterruptedException) {
            QpLog.e(TAG, "[shutdown] interrupted: ${e.message}")
            executorService.shutdownNow()
        }
    }

    /**
     * 内部方法：同步构建 EnCustomDictTrie
     */
    private fun buildEnCustomDictTrieInternal(
        source: String,
        callingPackage: String,
        dictConfigs: List<NativeDictConfig>,
    ):Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        val dictKey = getLockKey(source, callingPackage)

        try {
            val fullDictFilesPath =
                DictConfigSpUtils.getInstance().getFullDictFilesPath(source, callingPackage)
            val dictFolder = File(fullDictFilesPath)

            // Returning here leaves the trie untouched, since no dictionary has been removed yet.
            if (!dictFolder.exists() || !dictFolder.isDirectory) {
                QpLog.w(TAG, "[buildEnCustomDictTrieInternal] dict folder not exists: $fullDictFilesPath")
                return false
            }

            QpLog.i(TAG, "[buildEnCustomDictTrieInternal] start building for $dictKey")

            // 清空现有词典中的旧词项
            for (config: NativeDictConfig in dictConfigs) {
                // Every listed dictionary is removed before any file is read. If one of its files
                // turns out to be missing below, that dictionary ends up empty rather than keeping
                // its old words.
                enDictTrie.removeDict(config.dictName)
            }

            // 批量收集所有词项和对应的词典名，再一次性插入Trie树
            val wordDictMap: MutableMap<String, MutableSet<String>> = LinkedHashMap()
            // For example, if "apple" appears in the files of dictionaries A and B, the map holds
            // apple → {A, B}, and batchInsert gets the word once with both names.
            for (config in dictConfigs) {
                val dictFileName = config.dictFileName
                val dictFile = File(dictFolder, dictFileName)
                if (!dictFile.exists() || !dictFile.isFile) {
                    QpLog.w(TAG, "[buildEnCustomDictTrieInternal] dict file not exists: ${dictFile.absolutePath}")
                    continue
                }
                val dictName = config.dictName
                readEnWordsFromDictFile(dictFile, dictName, wordDictMap)
            }

            if (!wordDictMap.isEmpty()) {
                enDictTrie.batchInsert(wordDictMap)
            }

            // This counts the words in the whole trie, which may include dictionaries this call
            // did not rebuild.
            val enTrieWordCnt = enDictTrie.getWordCount()
            QpLog.i(TAG, "[buildEnCustomDictTrieInternal] finished, word count: $enTrieWordCnt")
            // The trie is cached only when it holds words. A failed save is only logged, and the
            // build still returns true.
            if (enTrieWordCnt > 0) {
                if (enDictCache.saveTrie(enDictTrie)) {
                    QpLog.d(TAG, "[buildEnCustomDictTrieInternal] saved to cache successfully")
                } else {
                    QpLog.w(TAG, "[buildEnCustomDictTrieInternal] failed to save to cache")
                }
            }
            QpLog.i(TAG,"[buildEnCustomDictTrieInternal] cost: ${System.currentTimeMillis() - currentTimeMillis}ms for $dictKey")
            return true
        } catch (e: Exception) {
            // An exception thrown after the removals leaves those dictionaries removed from the
            // trie while the method returns false.
            QpLog.e(TAG, "[buildEnCustomDictTrieInternal] failed: ${e.message}")
            return false
        }
    }

    /**
     * 内部方法：同步删除旧词典文件
     */
    private fun cleanOldDictFilesInternal(
        dictFilesPrefix: String,
        validDictFileNames: Set<String>
    ): Boolean {
        val currentTimeMillis = System.currentTimeMillis()

        try {
            QpLog.i(TAG, "[cleanOldDictFilesInternal] start cleaning for $dictFilesPrefix")
            val parentFile = File(dictFilesPrefix)
            // A missing path or a plain file counts as failure. An existing empty directory passes
            // and returns true with nothing deleted.
            if (!parentFile.exists() || parentFile.isFile()) {
                QpLog.w(TAG, "[cleanOldDictFilesInternal] dir not exists or is file: $dictFilesPrefix")
                return false
            }
            val files = parentFile.listFiles()
            if (files == null) {
                QpLog.w(TAG, "[cleanOldDictFilesInternal] no child files in: $dictFilesPrefix")
                return false
            }
            var deleteCount = 0
            var failCnt = 0
            for (file: File in files) {
                val fileName = file.name
                // Only the bare name is compared, and both files and whole directory trees whose
                // names are not listed get deleted.
                if (validDictFileNames.contains(fileName)) {
                    QpLog.d(TAG, "[cleanOldDictFilesInternal] keep file: $fileName")
                    continue
                }
                try {
                    if (file.isFile) {
                        FileUtils.delete(file)
                        deleteCount++
                        QpLog.d(TAG, "[cleanOldDictFilesInternal] deleted file: $fileName")
                    } else {
                        FileUtils.deleteDirectory(file)
                        deleteCount++
                        QpLog.d(TAG, "[cleanOldDictFilesInternal] deleted directory: $fileName")
                    }
                } catch (e: IOException) {
                    // Only an IOException is counted per entry. Any other exception reaches the
                    // outer catch and stops the remaining deletions.
                    failCnt++
                    QpLog.w(TAG, "[cleanOldDictFilesInternal] delete failed: $fileName, error: ${e.message}")
                }
            }
            QpLog.i(TAG, "[cleanOldDictFilesInternal] finished, deleted: $deleteCount, failed: $failCnt, cost: ${System.currentTimeMillis() - currentTimeMillis}ms")
            return failCnt == 0
        } catch (e: Exception) {
            QpLog.e(TAG, "[cleanOldDictFilesInternal] failed: ${e.message}")
            return false
        }
    }

    /**
     * 获取词典级别的锁，避免多线程并发问题
     * 相同的词典源使用同一把锁，不同的词典源使用不同的锁
     */
    private fun getLock(source: String, callingPackage: String): ReentrantLock {
        val key = getLockKey(source, callingPackage)
        // computeIfAbsent on a ConcurrentHashMap is atomic, so threads asking for the same key
        // always get the same lock. Locks are never removed, so the map keeps one lock for every
        // key ever used.
        return dictLocks.computeIfAbsent(key) { ReentrantLock() }
    }

    private fun getLockKey(source: String, callingPackage: String): String {
        return "$source:$callingPackage"
    }

    /**
     * 读取词典文件中的词
     */
    private fun readEnWordsFromDictFile(
        dictFile: File,
        dictName: String,
        wordDictMap: MutableMap<String, MutableSet<String>>
    ) {
        try {
            BufferedReader(
                InputStreamReader(
                    FileInputStream(dictFile), StandardCharsets.UTF_8
                )
            ).use { br ->
                var line: String?
                var lineCount = 0
                var wordCount = 0
                while ((br.readLine().also { line = it }) != null) {
                    lineCount++
                    val word = line!!.trim()
                    if (word.isEmpty()) continue
                    // After trimming, a line like "  hello " becomes "hello" and is kept, while
                    // "new york" is skipped because of its inner space.
                    if (word.contains(" ")) continue  // 提前过滤，避免无意义的 insert 调用
                    if (!ASCUtil.isAscCode(word)) continue

                    // 收集到工作列表（每条词项→词典名的映射），不在此处插入Trie
                    wordDictMap.computeIfAbsent(word) {
                        // A LinkedHashSet keeps dictionary names in the order files were read and
                        // stores each name once. So a word repeated within one file maps to that
                        // name once, though wordCount rises for every repeat.
                        LinkedHashSet()
                    }.add(dictName)
                    wordCount++
                }
                QpLog.d(TAG,
                    "[readEnWordsFromDictFile] loaded dict:" + dictName + ",lines:" + lineCount + ",wordCnt: " + wordCount
                )
            }
        } catch (e: IOException) {
            // The error is only logged. Words read before the failure stay in the map, and the
            // build moves on to the next file and can still return true.
            QpLog.e(TAG, "[readEnWordsFromDictFile] failed: ${e.message}")
        }
    }

    /**
     * INSTANCE is built when the companion initializes, so the pool and its threads come from that
     * single object, which getInstance returns.
     */
    companion object {
        private const val TAG = "AsyncDictUpdateManager"
        private const val CORE_POOL_SIZE: Int = 2
        private const val MAX_POOL_SIZE: Int = 4
        private const val KEEP_ALIVE_TIME: Long = 60
        private const val QUEUE_CAPACITY: Int = 100
        private const val AWAIT_TIME_MS: Long = 10

        // 单例
        @JvmStatic
        val INSTANCE: AsyncDictUpdateManager = AsyncDictUpdateManager()

        @JvmStatic
        fun getInstance(): AsyncDictUpdateManager {
            return INSTANCE
        }
    }
}
