package com.game.base.entity

/**
 *游戏分类
 */
class ClassifyTab
