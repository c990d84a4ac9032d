package xyz.pelmeno.baidu.disk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The file a rapid upload created, as the pre-create answer describes it.
 */
@Serializable
public data class NetDiskPreCreateFile(
    val path: String,
    val size: Long = 0,
    val ctime: Long = 0,
    val mtime: Long = 0,
    @SerialName("fs_id")
    val fsId: Long,
    val md5: String? = null,
)
