/*
 * Stores itself in the companion field during onCreate and sets up the utility library and RxHttp.
 * RxHttp's base address comes from the app.api.host system property, read once here. Every request
 * gets the uid parameter through a lambda that reads SPSConstance.uid each time it runs, so a
 * later login changes the value sent.
 */
package com.game.base.app

import android.app.Application
import androidx.room.Room
import com.blankj.utilcode.util.Utils
import com.game.base.db.AppDatabase
import rxhttp.RxHttp

/**
 *APP入口: 初始化工具类、数据库与网络请求
 */
class OwnerApplication : Application() {

    companion object {
        lateinit var application: Application

        // 下载管理在主线程读写
        val appDatabase: AppDatabase by lazy {
            // The lazy builder reads application, so the first access must come after onCreate has
            // assigned it; earlier access fails on the uninitialised lateinit field.
            Room.databaseBuilder(application, AppDatabase::class.java, "game_box.db")
                .allowMainThreadQueries()
                .build()
        }
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        Utils.init(this)
        // 接口域名, 可用系统属性 app.api.host 指向别的服务器
        RxHttp.baseUrl = System.getProperty("app.api.host") ?: "https://www.agreement-site.example"
        // 公共参数: 登录用户ID
        RxHttp.setOnParamAssembly { it.add("uid", SPSConstance.uid) }
    }
}
