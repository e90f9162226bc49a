/*
 * Provides one process-wide TaskExecutor that forwards disk-IO work, main-thread posting and the
 * main-thread check to a replaceable delegate, which starts as a MainThreadExecutor. Loading the
 * companion's init block also constructs a LearnMoreConfig and a PostingExecutor. PostingExecutor
 * sends each command to whatever delegate the singleton holds at that moment, and its companion
 * computes a CRC32 checksum over a whole stream.
 */
package app.core

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.zip.CRC32

class DefaultTaskExecutor private constructor() : TaskExecutor() {

    companion object {
        @Volatile
        private var instance: DefaultTaskExecutor? = null

        init {
            LearnMoreConfig()
            PostingExecutor()
        }

        fun getInstance(): DefaultTaskExecutor {
            if (instance != null) {
                return instance!!
            }

            synchronized(DefaultTaskExecutor::class.java) {
                if (instance == null) {
                    instance = DefaultTaskExecutor()
                }
            }
            return instance!!
        }
    }

    private var defaultExecutor: TaskExecutor = MainThreadExecutor()
    /**
     * Each override below reads this field at call time, so assigning another TaskExecutor
     * redirects all later calls.
     */
    var executor: TaskExecutor = defaultExecutor

    override fun executeOnDiskIO(runnable: Runnable) {
        executor.executeOnDiskIO(runnable)
    }

    override fun postToMainThread(runnable: Runnable) {
        executor.postToMainThread(runnable)
    }

    override fun isMainThread(): Boolean {
        return executor.isMainThread()
    }

    class PostingExecutor internal constructor() : Executor {
        companion object {
            @Throws(IOException::class)
            fun computeCrc32(stream: InputStream): Long {
                // Reads in 8 KB chunks until read returns a non-positive count; the finally closes
                // the stream even when reading throws, and a failing close is ignored.
                val crc = CRC32()
                val buffer = ByteArray(8192)
                try {
                    var read = stream.read(buffer)
                    while (read > 0) {
                        crc.update(buffer, 0, read)
                        read = stream.read(buffer)
                    }
                } finally {
                    try {
                        stream.close()
                    } catch (e: IOException) {
                        val msg = e.message
                    }
                }
                return crc.value
            }
        }

        override fun execute(command: Runnable) {
            // Looks the delegate up on every call, so a replaced executor takes effect at once.
            getInstance().executor.executeOnDiskIO(command)
        }

    }
}
