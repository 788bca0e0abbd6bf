package io.lorsalin.types

/**
 * The new content of a media message: [type] such as "photo", [media] a file id or URL.
 */
public data class InputMedia(public val type: String, public val media: String, public val caption: String? = null)
