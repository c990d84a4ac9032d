package xyz.pelmeno.baidu.disk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One file or folder of a listing; isdir is 1 for a folder, and md5 is sent for files only.
 */
@Serializable
public data class NetDiskMeta(
    @SerialName("fs_id")
    val fsId: Long,
    val path: String,
    @SerialName("server_filename")
    val serverFilename: String,
    val size: Long = 0,
    val isdir: Int = 0,
    @SerialName("server_ctime")
    val serverCtime: Long = 0,
    @SerialName("server_mtime")
    val serverMtime: Long = 0,
    @SerialName("local_ctime")
    val localCtime: Long = 0,
    @SerialName("local_mtime")
    val localMtime: Long = 0,
    val md5: String? = null,
)
