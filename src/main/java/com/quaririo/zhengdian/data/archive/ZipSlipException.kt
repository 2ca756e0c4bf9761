package com.quaririo.zhengdian.data.archive

/**
 * 路径遍历（zip-slip）安全异常。
 */
class ZipSlipException(message: String) : SecurityException(message)
