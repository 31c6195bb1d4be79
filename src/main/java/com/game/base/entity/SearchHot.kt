package com.game.base.entity

/**
 *热门搜索
 */
class SearchHot
