// Stand-in for NewPipe Extractor's streams (org.schabi.newpipe.extractor.stream): StreamInfo,
// StreamInfoItem, AudioStream and the enums the app compares against.
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.services.youtube.InnerTube
import org.schabi.newpipe.extractor.services.youtube.YoutubeService

/** Kinds of streams. */
enum class StreamType { VIDEO_STREAM, AUDIO_STREAM, LIVE_STREAM }

/** How a stream's content is fetched. */
enum class DeliveryMethod { PROGRESSIVE_HTTP }

/** What an audio track carries besides the original sound. */
enum class AudioTrackType { ORIGINAL, DUBBED, DESCRIPTIVE }

/** A song or video found by a search, a playlist or a radio; [duration] in seconds, -1 when unknown. */
class StreamInfoItem(
    url: String,
    name: String,
    thumbnails: List<Image>,
    val uploaderName: String?,
    val duration: Long,
    val streamType: StreamType,
) : InfoItem(url, name, thumbnails)

/** One audio stream: [content] is its URL when [isUrl]; [averageBitrate] in kbit/s, -1 when unknown. */
class AudioStream(
    val content: String,
    val isUrl: Boolean,
    val deliveryMethod: DeliveryMethod,
    val format: MediaFormat?,
    val averageBitrate: Int,
    val audioTrackType: AudioTrackType?,
)

/** A video's details and audio streams. */
class StreamInfo(
    val name: String,
    val uploaderName: String,
    val duration: Long,
    val thumbnails: List<Image>,
    val audioStreams: List<AudioStream>,
) {
    companion object {
        /** Loads the video of [url] (`watch?v=ID`): its details and streams. */
        @JvmStatic
        fun getInfo(service: YoutubeService, url: String): StreamInfo = InnerTube.stream(service.streamLHFactory.getId(url))
    }
}
