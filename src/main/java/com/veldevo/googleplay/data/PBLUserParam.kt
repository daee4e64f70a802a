/*
 * Keeps the user id, carrier, app number and version code in one process-wide object; setUserInfo
 * replaces all four together.
 */
package com.veldevo.googleplay.data

/**
 * 課金処理で使うユーザー情報
 */
object PBLUserParam {
    private var uid = ""
    private var carrier = 0
    private var appId = 0
    private var versionCode = 0L

    fun setUserInfo(uid: String, carrier: Int, appId: Int, versionCode: Long) {
        this.uid = uid
        this.carrier = carrier
        this.appId = appId
        this.versionCode = versionCode
    }
}
