/*
 * Turns a VAST XML string into an AdList by walking pull-parser events once, in document order,
 * inside parse. Start tags fill builders that live across loop turns. The list builder takes the
 * VAST version, a fresh ad builder per Ad takes header fields, a creative builder takes Linear,
 * Duration, MediaFile and Companion data, and a map collects Impression, Error and Tracking URLs.
 * End tags hand the creative and the map to the ad builder, and the ad is appended at </Ad>.
 * nextText moves the parser onto the element's end tag, so each case reads its attributes before
 * its text.
 */
package kr.co.cynevo.sdk

import android.util.Xml
import kr.co.cynevo.sdk.model.Ad
import kr.co.cynevo.sdk.model.Ad.VastAdBuilder
import kr.co.cynevo.sdk.model.AdList
import kr.co.cynevo.sdk.model.Creative.CreativeBuilder
import kr.co.cynevo.sdk.model.MediaFile.MediaFileBuilder
import kr.co.cynevo.sdk.model.TrackingData
import kr.co.cynevo.sdk.model.TrackingData.TrackingDataBuilder
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.StringReader

internal class VastParser(data: String) {
    /**
     * Set only at start tags and used only in log labels, so during an end tag it still names the
     * last element opened.
     */
    private var currentTag: String? = null
    private val xmlData: String = data

    /**
     * The parser takes the string at construction; parse consumes its events and leaves it at the
     * end of the document.
     */
    private val parser: XmlPullParser = Xml.newPullParser().apply {
        setInput(StringReader(data))
    }

    private fun readText(): String {
        // nextText must start on a START_TAG and throws when the element has child elements; parse
        // turns that into its own error. Only newline characters are removed; spaces and tabs
        // stay.
        val text = parser.nextText().replace("\\n".toRegex(), "")
        // Pads the tag label to 15 characters so log lines align.
        val logLabel = String.format("%-15s", "<${currentTag}>")
        logVerbose(String.format("Processing %s getText() { %s }", logLabel, text))
        return text
    }

    private fun readAttribute(name: String): String? {
        // Uses no namespace and gives null when the attribute is absent or the parser has already
        // left the start tag.
        var value = parser.getAttributeValue(null, name)
        logVerbose(String.format("Processing %-15s getAttr() { %s=%s }", "<${currentTag}>", name, value))
        return value
    }

    fun printResponse() {
        // Breaks the text between adjacent tags: "<a> <b>" becomes "<a>||<b>" and splits into two
        // log lines.
        val lines = xmlData.replace("(>)\\s*(<)".toRegex(), "$1||$2").split("||")
        var builder = StringBuilder("VastParser.printResponse() =========START=========\n")
        for (it in lines) builder.append(it).append("\n")
        logVerbose(builder.toString())
        logVerbose("VastParser.printResponse() ==========END==========")
    }

    fun parse(): AdList {
        logVerbose("VastParser.parse() =========START=========\n")
        val adListBuilder = AdList.AdListBuilder()
        var adBuilder = VastAdBuilder()
        val adList = ArrayList<Ad>()

        // creativeBuilder is replaced only at Linear, or created at Duration when absent, and is
        // not reset when a new Ad starts. trackingEvents is cleared after </TrackingEvents> and
        // </Ad>.
        var creativeBuilder: CreativeBuilder? = null
        var trackingEvents: MutableMap<String, TrackingData>? = null
        var isCompanionAdsRequieredAll: String? = null

        try {
            // Starts at START_DOCUMENT, which falls through both when branches.
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.name
                    logVerbose("Processing <${currentTag}>")
                }

                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (currentTag) {
                            // VAST PATH : /vast
                            "VAST" -> adListBuilder.version(readAttribute("version"))

                            // VAST PATH : /vast/ad
                            "Ad" -> {
                                // The previous builder was already added at </Ad>, so replacing it
                                // loses nothing from a complete Ad.
                                adBuilder = VastAdBuilder()
                                    .id(readAttribute("id"))
                                    .sequence(readAttribute("sequence"))
                                    .conditionalAd(readAttribute("conditionalAd"))
                                    .adType(readAttribute("adType"))
                            }

                            "AdSystem" -> {
                                // Reads the attribute before readText, because after nextText the
                                // parser sits on the end tag.
                                adBuilder.adSystemVersion(readAttribute("version"))
                                adBuilder.adSystem(readText())
                            }

                            "AdTitle" -> adBuilder.adTitle(readText())

                            // VAST PATH : /vast/ad/inline
                            "Advertiser" -> adBuilder
                                .advertiserId(readAttribute("id"))
                                .advertiser(readText())

                            "Impression" -> {
                                // Impression and Error come before Creatives, so they share one
                                // map with the Linear Tracking entries, and all of them reach the
                                // ad at the first </TrackingEvents>, or at </Ad> without one. The
                                // map is keyed by event name, so a repeated Impression replaces
                                // the earlier one.
                                if (trackingEvents == null) trackingEvents = HashMap()
                                val impression = TrackingData.TrackingEvent.IMPRESSION
                                // The event name goes into impressionUrl and the element text into
                                // progressUrl, the same layout the Tracking case uses.
                                trackingEvents[impression.value] = TrackingDataBuilder()
                                    .impressionUrl(impression.value)
                                    .progressUrl(readText())
                                    .build()
                            }

                            "Error" -> {
                                if (trackingEvents == null) trackingEvents = HashMap()
                                val error = TrackingData.TrackingEvent.ERROR
                                trackingEvents[error.value] = TrackingDataBuilder()
                                    .impressionUrl(error.value)
                                    .progressUrl(readText())
                                    .build()
                            }

                            "AdServingId" -> adBuilder.adServingId(readText())

                            // VAST PATH : /vast/ad/inline/creatives/creative[size=1..n]
                            "Linear" -> {
                                // VAST PATH : /vast/ad/inline/creatives/creative/linear
                                creativeBuilder = CreativeBuilder()
                                    // clickUrl 에는 건너뜀 표시 시간(skipoffset) 정보가 전달된다.
                                    .clickUrl(readAttribute("skipoffset"))
                            }

                            "Duration" -> {
                                // The Duration text is stored through imageUrl; when no Linear
                                // came first, a builder is created so the value is kept.
                                if (creativeBuilder == null) creativeBuilder = CreativeBuilder()
                                creativeBuilder.imageUrl(readText())
                            }

                            // VAST PATH : /vast/ad/inline/creatives/creative/linear/mediafiles
                            "MediaFiles" -> {
                                // SKIP
                            }

                            "MediaFile" -> {
                                // Without an earlier Linear or Duration the chain stops at the
                                // null, readText is not called, and the loop walks the MediaFile
                                // content as ordinary tokens.
                                creativeBuilder
                                    ?.title(readAttribute("id"))
                                    ?.delivery(readAttribute("delivery"))
                                    ?.type(readAttribute("type"))
                                    ?.width(readAttribute("width"))
                                    ?.height(readAttribute("height"))
                                    ?.description(readText())
                            }

                            "Tracking" -> {
                                // Read first because readText moves past the attributes; a
                                // Tracking without an event throws at the !! below and fails the
                                // whole parse.
                                val event = readAttribute("event")
                                if (trackingEvents == null) trackingEvents = HashMap()
                                // Keys are event names, so a second Tracking with the same event
                                // replaces the first URL.
                                trackingEvents[event!!] = TrackingDataBuilder()
                                    .impressionUrl(event)
                                    .errorUrl(readAttribute("offset"))
                                    .progressUrl(readText())
                                    .build()
                            }

                            // VAST PATH : /vast/ad/inline/creatives/creative/companionads
                            "CompanionAds" -> {
                                // Held for the next Companion start tag.
                                isCompanionAdsRequieredAll = readAttribute("required")
                            }

                            "Companion" -> {
                                // VAST PATH : /vast/ad/inline/creatives/creative/companionads/companion[size=1..n]
                                val mediaFileBuilder = MediaFileBuilder()
                                    .required(isCompanionAdsRequieredAll)
                                    .url(readAttribute("id"))
                                    .mimeType(readAttribute("width"))
                                    .codec(readAttribute("height"))
                                    .renderingMode(readAttribute("renderingMode"))

                                // Move to the child resource element and read its content
                                parser.nextTag()
                                // Takes the text of the resource child, so the loop resumes inside
                                // the Companion on that child's end tag; nextTag throws if text or
                                // an end tag comes before the child.
                                mediaFileBuilder.deliveryType(readText())
                                // Throws when no Linear or Duration came before, which fails the
                                // whole parse.
                                creativeBuilder!!.mediaFile(mediaFileBuilder.build())
                                // Cleared after one use, so only the first Companion after a
                                // CompanionAds tag gets the required value; later ones get null.
                                isCompanionAdsRequieredAll = null
                            }

                            // SKIP
                            // VAST PATH : /vast/ad/inline/creatives/creative/companionads/companion[size=1..n]/altext
                            // VAST PATH : /vast/ad/inline/creatives/creative/companionads/companion[size=1..n]/trackingevents
                            // VAST PATH : /vast/ad/inline/creatives/creative/companionads/companion[size=1..n]/trackingevents/tracking[size=1..n]

                            // VAST PATH : /vast/ad/inline/creatives/creative/nonlinearads/nonlinear[size=1..n]
                            // VAST PATH : /vast/ad/inline/creatives/creative/nonlinearads/nonlinear[size=1..n]/nonlinearclicks
                            // VAST PATH : /vast/ad/inline/creatives/creative/nonlinearads/nonlinear[size=1..n]/nonlinearclicks/nonlinearclickthrough
                            // VAST PATH : /vast/ad/inline/creatives/creative/nonlinearads/nonlinear[size=1..n]/nonlinearclicks/nonlinearclicktracking[size=1..n]

                            // VAST PATH : /vast/ad/extensions/extension[size=1..n]

                            // VAST PATH : /vast/ad/inline/creatives/creative/universaladid
                            // VAST PATH : /vast/ad/inline/creatives/creative/adparameters
                            else -> logVerbose("  Skipping <${parser.name}>")
                        }
                    }

                    // Matches on parser.name because currentTag still holds the last start tag,
                    // not the one closing now.
                    XmlPullParser.END_TAG -> {
                        when (parser.name) {
                            "Creatives" -> adBuilder.creative(creativeBuilder!!.build())
                            "Ad" -> {
                                // An ad with no TrackingEvents group still keeps its Impression
                                // and Error.
                                adList.add(adBuilder.trackingEvents(trackingEvents).build())
                                // Lets the next Ad start with an empty map, created by whichever
                                // of Impression, Error or Tracking comes first.
                                trackingEvents = null
                            }
                            // SKIP
                            // VAST PATH : /vast/ad/inline/creatives/creative
                            // VAST PATH : /vast/ad/inline/creatives/creative/linear
                            // VAST PATH : /vast/ad/inline/creatives/creative/linear/mediafiles
                            // VAST PATH : /vast/ad/inline/creatives/creative/linear/mediafiles/mediafile
                            // VAST PATH : /vast/ad/inline/creatives/creative/linear/video-clicks
                            // VAST PATH : /vast/ad/inline/creatives/creative/linear/video-clicks/clicktracking[size=1..n]
                            // VAST PATH : /vast/ad/inline/creatives/creative/companionads
                            "TrackingEvents" -> {
                                // Hands over everything gathered so far, including the Impression
                                // and Error entries read before Creatives.
                                adBuilder.trackingEvents(trackingEvents)
                                // Later Tracking entries start a new map, which the next
                                // TrackingEvents end or </Ad> hands over.
                                trackingEvents = null
                            }
                            else -> {}
                        }
                    }

                    else -> {}
                }

                // nextToken also reports comments, whitespace, CDATA and processing instructions;
                // they all reach the empty else branch and are skipped.
                eventType = parser.nextToken()
            }

            // Reached only when END_DOCUMENT is hit without an exception.
            adListBuilder.items(adList)
        } catch (e: Exception) {
            // Any failure, including NullPointerException from a !! above, is logged with the
            // element name at that point.
            logError("VastParser.parse() :: Parse Error, [${parser.name}] Message : ${e.message}")
            e.printStackTrace()
            // The new exception has no cause attached, so callers see only "Parse Error"; the
            // finally block still logs the end marker.
            throw XmlPullParserException("Parse Error")
        } finally {
            logVerbose("VastParser.parse() ==========END==========\n")
        }

        // Reached only on success, since the catch always rethrows.
        return adListBuilder.build()
    }
}
