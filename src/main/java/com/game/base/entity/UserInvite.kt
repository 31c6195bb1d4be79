package com.game.base.entity

/**
 *邀请好友信息
 */
class UserInvite
