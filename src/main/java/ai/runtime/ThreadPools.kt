package ai.runtime

import android.os.Handler
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import android.os.HandlerThread
import app.ai.task.ServiceProvider as ThreadingProvider

/**
 * Each value is built on first access. The getter casts throw ClassCastException if the provider
 * returns another type.
 */
object ThreadPools {
    /**
     * The index picks what ThreadingProvider builds. Changing it changes the object behind the
     * property.
     */
    @JvmField
    val singleThreadExecutor = lazy(ThreadingProvider(22)) // 单线程执行器
    val taskHandlerThread = lazy(ThreadingProvider(23)) // 任务处理线程
    val mainHandler = lazy(ThreadingProvider(24)) // 主线程处理器
    val downloadThreadPool = lazy(ThreadingProvider(25)) // 下载线程池
    val networkExecutor = lazy { ThreadingProvider(26).invoke() as HandlerThread } // 网络请求执行器
    val ioExecutor = lazy(ThreadingProvider(27)) // IO操作执行器
    val cacheExecutor = lazy { ThreadingProvider(28).invoke() as Handler } // 缓存操作执行器

    /** The general pool that runs the app's start and request work. */
    @get:JvmName("executorPool")
    val executor: ThreadPoolExecutor get() = singleThreadExecutor.value as ThreadPoolExecutor

    /** The "AITrack" handler that events and tracks are posted to. */

    fun getExecutor(): ExecutorService {
        return ioExecutor.value as ExecutorService
    }

    fun getDownloadPool(): ThreadPoolExecutor {
        return downloadThreadPool.value as ThreadPoolExecutor
    }

    fun getMainHandler(): Handler {
        return mainHandler.value as Handler
    }
}
