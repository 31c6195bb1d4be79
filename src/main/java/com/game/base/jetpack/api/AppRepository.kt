/*
 * Suspend wrappers around the app's HTTP endpoints. Each builds an RxHttp request against a
 * "ct/ac" query path, adds form fields, picks a response type with toParser and suspends on await
 * until the reply is parsed. All of them are form POSTs except the update check, which is a GET.
 * Calls that add httpSignMap1 build their signature fields from SPSConstance.uid, so that uid must
 * be set before they run. The two login functions chain three requests: the login reply carries a
 * uid, that uid feeds getUserInfo and myInfo, and the three results are merged into one AccessUser
 * response.
 */
package com.game.base.jetpack.api

import com.blankj.utilcode.util.AppUtils
import com.game.base.app.SPSConstance
import com.game.base.entity.AccessUser
import com.game.base.entity.AppUpdate
import com.game.base.entity.BargainPaymentResponse
import com.game.base.entity.BargainRecord
import com.game.base.entity.ClassifyTab
import com.game.base.entity.GameBean
import com.game.base.entity.GameDetails
import com.game.base.entity.MallDetails
import com.game.base.entity.MineLottery
import com.game.base.entity.SearchHot
import com.game.base.entity.UserAddress
import com.game.base.entity.UserInfo
import com.game.base.entity.UserInvite
import com.game.base.entity.UserMine
import com.game.base.entity.WelfareGiftGetResponse
import com.game.base.http.CustomException
import com.game.base.http.HttpResponseData
import com.game.base.http.HttpResponseDataE
import com.game.base.http.HttpResponseDataT
import com.game.base.utils.HttpSignUtils
import rxhttp.RxHttp
import rxhttp.delay
import rxhttp.toParser

// 用户登陆
suspend fun appLogin(userName: String, passwd: String): HttpResponseDataT<AccessUser> {
    // Login signature fields come from httpSignMap2 over the raw credentials, because no stored
    // uid exists yet; the reply's data string is then used as the user's uid.
    val appLogin = RxHttp.postForm("/?ct=app&ac=login")
        .addAll(HttpSignUtils.httpSignMap2(userName, passwd))
        .add("user_name", userName)
        .add("passwd", passwd)
        .toParser<HttpResponseDataT<String>>()
        .await()
    // Only code 1 counts as success. Any other code, for example 0 with a server message, is
    // rethrown as a CustomException carrying the code as text, so callers never receive a failed
    // login as a normal return value.
    if (appLogin.code == 1) {
        // setAssemblyEnabled(false) opts this request out of RxHttp's globally registered
        // parameter assembly. The profile request runs only after the login request has finished,
        // since it needs the returned uid.
        val userInfo = RxHttp.postForm("/?ct=user&ac=getUserInfo").setAssemblyEnabled(false)
            .add("uid", appLogin.data)
            .toParser<HttpResponseDataT<UserInfo>>()
            .await()
        // This runs after getUserInfo completes, so the two profile fetches happen one after the
        // other, not in parallel.
        val userMine = RxHttp.postForm("/?ct=user&ac=myInfo").setAssemblyEnabled(false)
            .add("uid", appLogin.data)
            .toParser<HttpResponseDataT<UserMine>>()
            .await()
        // The profile replies' codes are not inspected; their data goes into AccessUser as
        // returned. Code and message are then copied from the login reply, so the merged result
        // reports the login outcome.
        val result = HttpResponseDataT(AccessUser(appLogin.data, userInfo.data, userMine.data))
        result.code = appLogin.code
        result.message = appLogin.message
        return result
    } else {
        throw CustomException(appLogin.code.toString(), appLogin.message)
    }
}

// 一键登录
suspend fun appLoginOneKey(token: String): HttpResponseDataT<AccessUser> {
    // One-key login sends the token and a signature built from it; on code 1 it follows the same
    // uid → getUserInfo → myInfo chain as appLogin.
    val loginOneKey = RxHttp.postForm("/?ct=user&ac=yjdl")
        .addAll(HttpSignUtils.httpSignMap2(token))
        .add("token", token)
        .toParser<HttpResponseDataT<String>>()
        .await()
    if (loginOneKey.code == 1) {
        val userInfo = RxHttp.postForm("/?ct=user&ac=getUserInfo").setAssemblyEnabled(false)
            .add("uid", loginOneKey.data)
            .toParser<HttpResponseDataT<UserInfo>>()
            .await()
        val userMine = RxHttp.postForm("/?ct=user&ac=myInfo").setAssemblyEnabled(false)
            .add("uid", loginOneKey.data)
            .toParser<HttpResponseDataT<UserMine>>()
            .await()
        val result = HttpResponseDataT(AccessUser(loginOneKey.data, userInfo.data, userMine.data))
        result.code = loginOneKey.code
        result.message = loginOneKey.message
        return result
    } else {
        // A non-1 code is rethrown as a CustomException, in the same way as password login.
        throw CustomException(loginOneKey.code.toString(), loginOneKey.message)
    }
}

// 游戏分类
suspend fun appClassify(): HttpResponseDataE<ClassifyTab> {
    return RxHttp.postForm("/?ct=app&ac=fenlei")
        .toParser<HttpResponseDataE<ClassifyTab>>()
        .await()
}

// 分类游戏
suspend fun appClassifyGame(type: String, page: String): HttpResponseDataE<GameBean> {
    // The page number is passed as a string in field "p", the paging field also used by ranking,
    // trade records and the lottery log.
    return RxHttp.postForm("/?ct=app&ac=fenlei_game")
        .add("type", type)
        .add("p", page)
        .toParser<HttpResponseDataE<GameBean>>()
        .await()
}

// 游戏排行
suspend fun appRanking(type: String, cid: String, page: String): HttpResponseDataE<GameBean> {
    // The parameter names cross over here: the argument "type" is sent as field "t", while "cid"
    // is sent as field "type".
    return RxHttp.postForm("/?ct=app&ac=paihang")
        .add("t", type)
        .add("type", cid)
        .add("p", page)
        .toParser<HttpResponseDataE<GameBean>>()
        .await()
}

// 热门搜索
suspend fun appHotSearch(): HttpResponseDataE<SearchHot> {
    return RxHttp.postForm("/?ct=app&ac=hot_so")
        .toParser<HttpResponseDataE<SearchHot>>()
        .await()
}

// 搜索游戏
suspend fun appSearchInfo(keyword: String): HttpResponseDataE<GameBean> {
    return RxHttp.postForm("/?ct=app&ac=search_info")
        .add("keyword", keyword)
        .toParser<HttpResponseDataE<GameBean>>()
        .await()
}

// 游戏收藏
suspend fun appCollectAdd(gid: String, type: String): HttpResponseData {
    // Adding and removing a favourite send the same fields ("id", "type") and differ only in the
    // action name.
    return RxHttp.postForm("/?ct=app&ac=shoucang_add")
        .addAll(HttpSignUtils.httpSignMap1(SPSConstance.uid))
        .add("id", gid)
        .add("type", type)
        .toParser<HttpResponseData>()
        .await()
}

// 游戏取消收藏
suspend fun appCollectDel(gid: String, type: String): HttpResponseData {
    return RxHttp.postForm("/?ct=app&ac=shoucang_del")
        .addAll(HttpSignUtils.httpSignMap1(SPSConstance.uid))
        .add("id", gid)
        .add("type", type)
        .toParser<HttpResponseData>()
        .await()
}

// 用户交易记录
suspend fun appTradeMy(page: String, type: String): HttpResponseDataE<BargainRecord> {
    return RxHttp.postForm("/?ct=app&ac=trade_my")
        .addAll(HttpSignUtils.httpSignMap1(SPSConstance.uid))
        .add("p", page)
        .add("type", type)
        .toParser<HttpResponseDataE<BargainRecord>>()
        .await()
}

// 用户购买游戏
suspend fun appTradeBuy(type: String, goodsId: String, money: String): BargainPaymentResponse {
    // This call and appGetGift parse straight into their own response classes instead of the
    // HttpResponseData wrappers.
    return RxHttp.postForm("/?ct=app&ac=trade_buy")
        .addAll(HttpSignUtils.httpSignMap1(SPSConstance.uid))
        .add("type", type)
        .add("goods_id", goodsId)
        .add("money", money)
        .toParser<BargainPaymentResponse>()
        .await()
}

// 用户抽奖记录
suspend fun appLotteryLog(page: String, limit: String): HttpResponseDataE<MineLottery> {
    return RxHttp.postForm("?ct=app&ac=choujiang_log")
        .add("p", page)
        .add("limit", limit)
        .toParser<HttpResponseDataE<MineLottery>>()
        .await()
}

// 用户领取福利
suspend fun appGetGift(lid: String): WelfareGiftGetResponse {
    return RxHttp.postForm("/?ct=app&ac=get_lb")
        .addAll(HttpSignUtils.httpSignMap1(SPSConstance.uid))
        .add("id", lid)
        .toParser<WelfareGiftGetResponse>()
        .await()
}

// 用户商品兑换
suspend fun appMallBuy(goodId: String, addressId: String, num: String): HttpResponseDataT<String> {
    return RxHttp.postForm("/?ct=app&ac=mall_buy")
        .addAll(HttpSignUtils.httpSignMap1(SPSConstance.uid))
        .add("id", goodId)
        .add("address_id", addressId)
        .add("num", num)
        .toParser<HttpResponseDataT<String>>()
        .await()
}

// 用户邀请好友
suspend fun appInviteFriend(): HttpResponseDataT<UserInvite> {
    return RxHttp.postForm("/?ct=app&ac=app_friend")
        .addAll(HttpSignUtils.httpSignMap1(SPSConstance.uid))
        .toParser<HttpResponseDataT<UserInvite>>()
        .await()
}

// 我的地址管理
suspend fun appMyAddress(): HttpResponseDataE<UserAddress> {
    return RxHttp.postForm("/?ct=app&ac=my_address")
        .addAll(HttpSignUtils.httpSignMap1(SPSConstance.uid))
        .toParser<HttpResponseDataE<UserAddress>>()
        .await()
}


// 安装完成通知
suspend fun appInstallFinish(): HttpResponseData {
    // A null device id is sent as an empty "device_id" field instead of leaving the field out.
    return RxHttp.postForm("/?ct=app&ac=install_finish")
        .add("device_id", SPSConstance.deviceId ?: "")
        .toParser<HttpResponseData>()
        .await()
}

// 商品详情
suspend fun appMallInfo(id: String): HttpResponseDataT<MallDetails> {
    return RxHttp.postForm("/?ct=app&ac=mall_info")
        .add("id", id)
        .toParser<HttpResponseDataT<MallDetails>>()
        .await()
}

// 应用升级检测
suspend fun appIsUpDate(delay: Long = 0): HttpResponseDataT<AppUpdate> {
    // This is the only GET, so these fields travel in the query string. The installed version code
    // comes from AppUtils. The delay argument, in milliseconds and defaulting to 0, holds back the
    // result from await for that long.
    return RxHttp.get("/?ct=app&ac=isupdate")
        .add("versionCode", AppUtils.getAppVersionCode())
        .add("id", "12")
        .toParser<HttpResponseDataT<AppUpdate>>()
        .delay(delay)
        .await()
}

// 密码重置
suspend fun appEditPasswd(
    oldPasswd: String, // 旧密码
    passwd: String, // 输入密码
    rePasswd: String // 确认密码
): HttpResponseData {
    // All three password fields are sent as entered, and the uid-based signature ties the change
    // to the stored user.
    return RxHttp.postForm("/?ct=app&ac=edit_passwd")
        .addAll(HttpSignUtils.httpSignMap1(SPSConstance.uid))
        .add("oldpasswd", oldPasswd)
        .add("passwd", passwd)
        .add("repasswd", rePasswd)
        .toParser<HttpResponseData>()
        .await()
}

// 首次设置密码
suspend fun appSettingPasswd(
    passwd: String,
    rePasswd: String
): HttpResponseData {
    // Unlike edit_passwd, first-time password setup adds no signature fields.
    return RxHttp.postForm("/?ct=user&ac=setPwd")
        .add("passwd", passwd)
        .add("repasswd", rePasswd)
        .toParser<HttpResponseData>()
        .await()
}

// 绑定手机号
suspend fun appBindPhone(
    phone: String, // 手机号
    sessionId: String, // sessionId
    code: String // 验证码
): HttpResponseDataT<UserInfo> {
    // On success the reply carries a UserInfo, so callers get the updated profile from this one
    // call.
    return RxHttp.postForm("/?ct=app&ac=bind_phone")
        .addAll(HttpSignUtils.httpSignMap1(SPSConstance.uid))
        .add("phone", phone)
        .add("sessionid", sessionId)
        .add("code", code)
        .toParser<HttpResponseDataT<UserInfo>>()
        .await()
}

// 短信验证
suspend fun appVerifyCode(
    phone: String,
    code: String,
    sessionId: String
): HttpResponseData {
    // The "sessionid" value here pairs the code with an earlier SMS request, and appBindPhone
    // sends the same field.
    return RxHttp.postForm("/?ct=app&ac=verifyCode")
        .add("phone", phone)
        .add("code", code)
        .add("sessionid", sessionId)
        .toParser<HttpResponseData>()
        .await()
}

// 游戏详情
suspend fun appGameInfo(gid: String): HttpResponseDataT<GameDetails> {
    return RxHttp.postForm("/?ct=app&ac=game_info")
        .add("id", gid)
        .toParser<HttpResponseDataT<GameDetails>>()
        .await()
}
