/*
 * Calls the repository request functions against a local server that StandIn starts once per
 * class, in BeforeClass. This sets app.api.host before Robolectric creates the application for
 * each test. User-scoped calls rely on the uid in SPSConstance, so tests either sign in through
 * signIn or set the uid directly, and an empty uid acts as logged out. Some refusals come back as
 * an envelope with a message, while others, such as a wrong password, are thrown as
 * CustomException, and each test asserts the form it expects.
 */
package com.game.base.jetpack.api

import com.game.base.StandIn
import com.game.base.app.SPSConstance
import com.game.base.http.CustomException
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {

    companion object {
        private lateinit var standIn: StandIn

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            standIn = StandIn()
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() = standIn.close()
    }

    /** 登录页保存登录用户 */
    private suspend fun signIn(name: String = "player", passwd: String = "123456") {
        // Both levels use !!, so a failed login fails the test here rather than at a later call.
        SPSConstance.uid = appLogin(name, passwd).data!!.uid!!
    }

    @Test
    fun signInWithPasswordAndOneKey() = runBlocking {
        // runBlocking is needed inside the lambda because assertThrows takes a plain function, not
        // a suspend one.
        val e = assertThrows(CustomException::class.java) { runBlocking { appLogin("player", "wrong") } }
        assertEquals("0", e.code)
        assertEquals("账号或密码错误", e.message)

        val user = appLogin("player", "123456")
        assertEquals(1, user.code)
        assertEquals("1001", user.data!!.uid)
        assertNotNull(user.data!!.userInfo)
        assertNotNull(user.data!!.userMine)

        val oneKey = appLoginOneKey("onekey-13900000000").data!!
        assertNotNull(oneKey.userInfo)
        assertNotNull(oneKey.userMine)
        assertThrows(CustomException::class.java) { runBlocking { appLoginOneKey("expired") } }
        // Without this line the runBlocking block, and so the test method, would return the last
        // assertThrows result. JUnit requires test methods that return nothing.
        Unit
    }

    @Test
    fun passwordsAndPhone() = runBlocking {
        SPSConstance.uid = appLoginOneKey("onekey-13900000000").data!!.uid!!
        // Setting a password succeeds once; a second attempt is refused in the envelope's message,
        // not by an exception.
        assertEquals(1, appSettingPasswd("abc123", "abc123").code)
        assertEquals("已设置过密码", appSettingPasswd("x1", "x1").message)
        assertEquals("原密码错误", appEditPasswd("nope", "n1", "n1").message)
        assertEquals(1, appEditPasswd("abc123", "n1", "n1").code)
        // Signing in with the number from the one-key token and the new password shows that the
        // edit was stored.
        signIn("13900000000", "n1")

        // Binding is refused until appVerifyCode accepts the right code for the same session id,
        // so these calls must run in this order.
        assertEquals("请先验证手机号", appBindPhone("13800000000", "s-1", "2468").message)
        assertEquals("验证码错误", appVerifyCode("13800000000", "0000", "s-1").message)
        assertEquals(1, appVerifyCode("13800000000", "2468", "s-1").code)
        assertEquals(1, appBindPhone("13800000000", "s-1", "2468").code)
    }

    @Test
    fun catalogue() = runBlocking {
        // The expected sizes follow the server's sample data, so changing that data means updating
        // these counts. A search with no match returns an empty list, not an error.
        assertEquals(2, appClassify().data!!.size)
        assertEquals(3, appClassifyGame("1", "1").data!!.size)
        assertEquals(1, appClassifyGame("1", "2").data!!.size)
        assertEquals(1, appRanking("1", "2", "1").data!!.size)
        assertEquals(3, appHotSearch().data!!.size)
        assertEquals(2, appSearchInfo("星").data!!.size)
        assertEquals(0, appSearchInfo("不存在").data!!.size)
        assertEquals(1, appGameInfo("5").code)
        assertEquals("游戏不存在", appGameInfo("99").message)
    }

    @Test
    fun favourites() = runBlocking {
        // Clearing the uid sends the request anonymously, and the server answers with a login
        // prompt.
        SPSConstance.uid = ""
        assertEquals("请先登录", appCollectAdd("1", "1").message)
        signIn()
        assertEquals(1, appCollectAdd("1", "1").code)
        // The second add and the second delete are each refused by message, which shows the server
        // tracks each favourite's state.
        assertEquals("已收藏", appCollectAdd("1", "1").message)
        assertEquals(1, appCollectDel("1", "1").code)
        assertEquals("未收藏", appCollectDel("1", "1").message)
    }

    @Test
    fun trading() = runBlocking {
        signIn()
        // The count is read before ordering because earlier orders may already exist; a successful
        // buy must add exactly one entry.
        val before = appTradeMy("1", "1").data!!.size
        val order = appTradeBuy("1", "1", "88.00")
        assertEquals(1, order.code)
        assertEquals("下单成功，订单待支付", order.message)
        assertEquals(before + 1, appTradeMy("1", "1").data!!.size)
        // The same order with a different last argument is refused.
        assertEquals("订单信息有误", appTradeBuy("1", "1", "1.00").message)
    }

    @Test
    fun welfareAndMall() = runBlocking {
        signIn()
        assertEquals(2, appLotteryLog("1", "2").data!!.size)
        assertEquals(1, appLotteryLog("2", "2").data!!.size)
        assertEquals(1, appGetGift("1").code)
        // A gift can be claimed only once; the second claim is refused by message.
        assertEquals("已领取过该礼包", appGetGift("1").message)
        assertNotNull(appInviteFriend().data)
        assertEquals(1, appMallInfo("1").code)
        assertEquals(1, appMyAddress().data!!.size)
        assertEquals(1, appMallBuy("1", "1", "1").code)
        // The same purchase with a last argument of 2 instead of 1 is refused for lack of stock.
        assertEquals("库存不足", appMallBuy("1", "1", "2").message)
    }

    @Test
    fun installAndUpdate() = runBlocking {
        // The device id is stored before the install report is sent.
        SPSConstance.deviceId = "device-1"
        assertEquals(1, appInstallFinish().code)
        // The elapsed-time check shows that appIsUpDate(300) takes at least 300 ms to return its
        // data.
        val start = System.currentTimeMillis()
        assertNotNull(appIsUpDate(300).data)
        assertTrue(System.currentTimeMillis() - start >= 300)
    }
}
