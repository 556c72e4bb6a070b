// Stand-in for NewPipe Extractor's ChannelInfoItem (org.schabi.newpipe.extractor.channel).
package org.schabi.newpipe.extractor.channel

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem

/** An artist or channel found by a search; [subscriberCount] is -1 when unknown. */
class ChannelInfoItem(
    url: String,
    name: String,
    thumbnails: List<Image>,
    val subscriberCount: Long,
) : InfoItem(url, name, thumbnails)
