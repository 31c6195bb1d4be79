package com.game.box.callback

/**
 *网页调用原生方法的对象, 在网页中名为 nativeMethod
 */
class AppJsInterfaceObject
