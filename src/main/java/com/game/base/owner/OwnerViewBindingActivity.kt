/*
 * Base activity that builds its binding in onCreate from the function that getInflate returns, for
 * example ActivityAgreeBinding::inflate. It sets the binding root as the content view before
 * calling initView and initData, so both can use mViewBinding. Reading mViewBinding before
 * onCreate fails, because the field is lateinit.
 */
package com.game.base.owner

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

/**
 *ViewBinding 基类: 加载布局后依次调用 initView、initData
 */
abstract class OwnerViewBindingActivity<VB : ViewBinding> : AppCompatActivity() {

    lateinit var mViewBinding: VB

    abstract fun getInflate(): (LayoutInflater) -> VB

    abstract fun initView()

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mViewBinding = getInflate()(layoutInflater)
        setContentView(mViewBinding.root)
        initView()
        initData()
    }
}
