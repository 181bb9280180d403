// Stand-in for the QQ open SDK's Tencent class, which no registry here serves. The app reaches it
// by reflection only, to grant the SDK its privacy permission.
package com.tencent.tauth

class Tencent private constructor() {
    companion object {
        @Volatile
        @JvmStatic
        var isPermissionGranted = false
            private set

        @JvmStatic
        fun setIsPermissionGranted(granted: Boolean) {
            isPermissionGranted = granted
        }
    }
}
