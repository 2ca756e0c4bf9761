package com.quaririo.zhengdian.data.db

import java.io.File
import java.util.UUID

/**
 * 照片、原图与贴纸文件所在的目录。数据库只存文件名，文件名不得跳出 [photosDir]。
 */
class PhotoFileStore(val photosDir: File) {

    /** 以随机文件名写入，返回文件名；扩展名缺省时按内容判断。 */
    fun saveBytes(bytes: ByteArray, extension: String? = null): String {
        photosDir.mkdirs()
        val ext = sanitizeExtension(extension) ?: detectImageExtension(bytes)
        val fileName = "${UUID.randomUUID()}.$ext"
        File(photosDir, fileName).writeBytes(bytes)
        return fileName
    }

    /** 文件名合法且文件存在时返回它。 */
    fun resolveExistingFile(fileName: String?): File? =
        fileName?.let(::resolveSafeFile)?.takeIf { it.isFile }

    /** 只接受目录下的单层文件名，其余返回 null。 */
    fun resolveSafeFile(fileName: String): File? {
        val name = fileName.trim()
        if (name.isEmpty() || name == "." || name == ".." || name.contains('/') || name.contains('\\') || name.contains('\u0000')) {
            return null
        }
        return File(photosDir, name)
    }

    fun deleteFile(fileName: String): Boolean = resolveExistingFile(fileName)?.delete() == true

    /** 删除目录中不在 [referencedFileNames] 里的文件，返回删除数量。 */
    fun cleanOrphanFiles(referencedFileNames: Set<String>): Int =
        photosDir.listFiles().orEmpty().count { file ->
            file.isFile && file.name !in referencedFileNames && file.delete()
        }

    companion object {
        /** 去掉前导点并转小写；只接受 1 到 8 位字母数字。 */
        fun sanitizeExtension(extension: String?): String? =
            extension?.trim()?.removePrefix(".")?.lowercase()?.takeIf { ext ->
                ext.length in 1..8 && ext.all { it in 'a'..'z' || it in '0'..'9' }
            }

        /** 按文件头判断图片格式，认不出时按 jpg。 */
        fun detectImageExtension(header: ByteArray): String {
            fun at(index: Int): Int = header.getOrNull(index)?.toInt()?.and(0xFF) ?: -1
            fun ascii(from: Int, length: Int): String =
                if (header.size < from + length) "" else String(header, from, length, Charsets.US_ASCII)
            return when {
                at(0) == 0x89 && ascii(1, 3) == "PNG" -> "png"
                ascii(0, 4) == "RIFF" && ascii(8, 4) == "WEBP" -> "webp"
                ascii(4, 4) == "ftyp" && ascii(8, 4) in setOf("heic", "heix", "mif1", "msf1") -> "heic"
                else -> "jpg"
            }
        }
    }
}
