/*
 * Checks FlowBusUtils delivery on one activity controller. A plain event reaches observers already
 * registered but is not replayed to a later one. A sticky event posted before observing is
 * delivered on subscribe. Observers stop receiving once their owner is destroyed. idle drains the
 * main looper after each step, because subscribing and delivering both complete only on the
 * looper.
 */
package com.game.base.utils

import android.os.Looper
import androidx.lifecycle.Observer
import com.game.box.main.mine.MineRichTextActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlowBusUtilsTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun plainAndStickyEvents() {
        // buildActivity with setup keeps the controller, which the end of the test needs to drive
        // pause, stop and destroy.
        val controller = Robolectric.buildActivity(MineRichTextActivity::class.java).setup()
        val owner = controller.get()
        val first = mutableListOf<String>()
        FlowBusUtils.observe(owner, "plain", Observer<String> { first.add(it) })
        idle()
        FlowBusUtils.post("plain", "a")
        idle()
        assertEquals(listOf("a"), first)

        // 普通事件不重放给后来的观察者
        val later = mutableListOf<String>()
        FlowBusUtils.observe(owner, "plain", Observer<String> { later.add(it) })
        idle()
        assertEquals(emptyList<String>(), later)

        // 粘性事件发给后来的观察者
        FlowBusUtils.postSticky("sticky", "s")
        val sticky = mutableListOf<String>()
        FlowBusUtils.observeSticky(owner, "sticky", Observer<String> { sticky.add(it) })
        idle()
        assertEquals(listOf("s"), sticky)

        // 随生命周期结束停止接收
        controller.pause().stop().destroy()
        FlowBusUtils.post("plain", "b")
        idle()
        // first still holds only a, so the destroyed owner's observer no longer receives events.
        assertEquals(listOf("a"), first)
    }
}
