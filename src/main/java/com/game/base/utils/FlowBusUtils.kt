/*
 * Keyed event bus built on MutableSharedFlow, with ordinary and sticky flows kept in two separate
 * concurrent maps, so one key names two independent channels. Posting uses tryEmit, which does not
 * suspend and, with one extra buffer slot and DROP_OLDEST, does not fail. Observers get the flow
 * wrapped by asLiveData, so delivery follows LiveData rules on the main thread. A key's value type
 * is not checked: post and observe must agree on T for the same key.
 */
package com.game.base.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.concurrent.ConcurrentHashMap

/**
 *事件总线,实现粘黏事件和非粘黏事件的使用逻辑
 */

object FlowBusUtils {
    /**
     * 普通事件
     */
    private val events = ConcurrentHashMap<Any, MutableSharedFlow<Any>>()

    /**
     * 粘黏事件
     */
    private val stickyEvents = ConcurrentHashMap<Any, MutableSharedFlow<Any>>()

    /**
     * 创建普通事件
     */
    private fun <T> with(objectKey: Any): MutableSharedFlow<T> {
        if (!events.containsKey(objectKey)) {
            // Replay 0 means a post with no active collector is dropped, and a slow collector only
            // sees the newest value.
            events[objectKey] = MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST)
        }
        return events[objectKey] as MutableSharedFlow<T>
    }

    /**
     * 创建粘黏事件
     */
    private fun <T> withSticky(objectKey: Any): MutableSharedFlow<T> {
        if (!stickyEvents.containsKey(objectKey)) {
            // Replay 1 keeps the last posted value, so an observer that registers later receives
            // it at once.
            stickyEvents[objectKey] = MutableSharedFlow(1, 1, BufferOverflow.DROP_OLDEST)
        }
        return stickyEvents[objectKey] as MutableSharedFlow<T>
    }

    //region 允许跨组件观察消息事件的几种方法

    /**
     * 普通类型跟随lifecycleOwner生命周期
     * */
    fun <T> observe(owner: LifecycleOwner, objectKey: Any, observer: Observer<T>) {
        // Each call builds a new LiveData, which collects the flow only while the owner is active.
        with<T>(objectKey).asLiveData().observe(owner, observer)
    }

    /**
     * 普通类型跟随进程生命周期(必须手动移除监听)
     * */
    fun <T> observeForever(objectKey: Any, observer: Observer<T>) {
        with<T>(objectKey).asLiveData().observeForever(observer)
    }

    /**
     * 粘性类型跟随lifecycleOwner生命周期(会在被创建的时候获取粘性事件)
     * */
    fun <T> observeSticky(owner: LifecycleOwner, objectKey: Any, observer: Observer<T>) {
        withSticky<T>(objectKey).asLiveData().observe(owner, observer)
    }

    /**
     * 粘性类型跟随进程生命周期(必须手动移除监听,会在被创建的时候获取粘性事件)
     * */
    fun <T> observerStickyForever(objectKey: Any, observer: Observer<T>) {
        withSticky<T>(objectKey).asLiveData().observeForever(observer)
    }

    /**
     * 发送普通事件
     * */
    fun <T> post(objectKey: Any, objectValue: T) {
        // The Boolean result of tryEmit is ignored.
        with<T>(objectKey).tryEmit(objectValue)
    }

    /**
     * 发送粘性事件
     * */
    fun <T> postSticky(objectKey: Any, objectValue: T) {
        withSticky<T>(objectKey).tryEmit(objectValue)
    }
    //endregion

}
