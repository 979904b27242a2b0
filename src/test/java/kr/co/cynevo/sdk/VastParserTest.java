/*
 * Feeds fixed VAST XML strings to VastParser and checks the Ad list it returns, using
 * DiloUtilKt.toSeconds to turn the time strings into whole seconds. The first ad is a hybrid ad
 * with a skip offset, a fractional duration, linear tracking and a companion. The second is a
 * plain audio ad with no adType, no skip offset and no tracking group. The second test covers an
 * answer with no ads and a document cut short.
 */
package kr.co.cynevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalmevo.tbs.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParserException;

import java.util.List;

import kr.co.cynevo.sdk.model.Ad;
import kr.co.cynevo.sdk.model.Creative;

/** The rules VastParser reads a VAST answer by, as DiloService then plays it. */
@RunWith(HostRunner.class)
public class VastParserTest {

    /**
     * Two InLine ads in one answer: AD100 has a Linear creative and a Companion creative; AD200
     * has only a Linear creative with an MM:SS duration.
     */
    private static final String VAST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\">"
            + "<Ad id=\"AD100\" sequence=\"1\" adType=\"hybrid\"><InLine><AdSystem version=\"1.0\">ads</AdSystem>"
            + "<AdTitle>Han River Bikes</AdTitle><Advertiser id=\"A1\">Seoul Bikes</Advertiser><AdServingId>R1</AdServingId>"
            + "<Impression>https://ad.example/tr/impression</Impression><Error>https://ad.example/tr/error</Error>"
            + "<Creatives><Creative id=\"c1\"><Linear skipoffset=\"00:00:03\"><Duration>00:00:06.500</Duration><TrackingEvents>"
            + "<Tracking event=\"start\">https://ad.example/tr/start</Tracking>"
            + "<Tracking event=\"progress\" offset=\"00:00:02\">https://ad.example/tr/progress</Tracking></TrackingEvents>"
            + "<MediaFiles><MediaFile id=\"AD100-audio\" delivery=\"progressive\" type=\"audio/mpeg\">https://ad.example/ad100.mp3</MediaFile>"
            + "</MediaFiles></Linear></Creative><Creative id=\"c2\"><CompanionAds required=\"all\">"
            + "<Companion id=\"AD100-comp\" width=\"320\" height=\"100\" renderingMode=\"concurrent\">"
            + "<IFrameResource>https://ad.example/companion/AD100.html</IFrameResource>"
            + "<TrackingEvents><Tracking event=\"creativeView\">https://ad.example/tr/view</Tracking></TrackingEvents>"
            + "<CompanionClickThrough>https://ad.example/tr/clk</CompanionClickThrough></Companion></CompanionAds></Creative>"
            + "</Creatives></InLine></Ad>"
            + "<Ad id=\"AD200\" sequence=\"2\"><InLine><AdTitle>Metro Card</AdTitle><Advertiser>Seoul Metro</Advertiser>"
            + "<Impression>https://ad.example/tr/impression200</Impression><Creatives><Creative><Linear><Duration>00:05</Duration><MediaFiles>"
            + "<MediaFile id=\"AD200-audio\">https://ad.example/ad200.mp3</MediaFile></MediaFiles></Linear></Creative></Creatives>"
            + "</InLine></Ad></VAST>";

    @Test
    public void eachAdKeepsItsMediaCompanionAndAllItsTracking() throws Exception {
        // getItems keeps the ads in document order.
        List<Ad> ads = new VastParser(VAST).parse().getItems();
        assertEquals(2, ads.size());

        Ad hybrid = ads.get(0);
        // adType="hybrid" in the XML maps to the HYBRID enum value.
        assertEquals(Ad.AdType.HYBRID, hybrid.getAdType());
        assertEquals("Seoul Bikes", hybrid.getAdvertiser());
        assertEquals("Han River Bikes", hybrid.getAdTitle());
        Creative media = hybrid.getMedia();
        assertEquals(3, DiloUtilKt.toSeconds(media.getSkipOffset(), 0));
        // 00:00:06.500 gives 6: the fraction of a second is dropped.
        assertEquals(6, DiloUtilKt.toSeconds(media.getDuration(), 0));
        assertEquals("https://ad.example/ad100.mp3", media.getMediaUrl());
        // The companion's getUrl returns the Companion element's id, getMimeType its width, and
        // getCompanionUrl the IFrameResource URL.
        assertEquals("AD100-comp", media.getCompanion().getUrl());
        assertEquals("320", media.getCompanion().getMimeType());
        assertEquals("https://ad.example/companion/AD100.html", media.getCompanion().getCompanionUrl());
        // the companion's own tracking group adds to the linear one, it does not replace it
        assertEquals("https://ad.example/tr/impression", hybrid.getTrackingEvents().get("impression").getProgressUrl());
        assertEquals("https://ad.example/tr/start", hybrid.getTrackingEvents().get("start").getProgressUrl());
        // For a tracking entry with an offset, the offset string is what getErrorUrl returns.
        assertEquals("00:00:02", hybrid.getTrackingEvents().get("progress").getErrorUrl());
        assertEquals("https://ad.example/tr/view", hybrid.getTrackingEvents().get("creativeView").getProgressUrl());

        Ad audio = ads.get(1);
        // With no adType attribute, getAdType gives null, not a default type.
        assertNull(audio.getAdType());
        // With no skipoffset attribute, toSeconds with a fallback of 0 gives 0.
        assertEquals(0, DiloUtilKt.toSeconds(audio.getMedia().getSkipOffset(), 0));
        // "00:05" has only minutes and seconds and still gives 5.
        assertEquals(5, DiloUtilKt.toSeconds(audio.getMedia().getDuration(), 0));
        assertNull(audio.getMedia().getCompanion());
        // an ad with no TrackingEvents group keeps its own Impression, and nothing of the ad before
        assertEquals(1, audio.getTrackingEvents().size());
        assertEquals("https://ad.example/tr/impression200", audio.getTrackingEvents().get("impression").getProgressUrl());
    }

    @Test
    public void noAdIsAnEmptyListAndABrokenAnswerAParseError() throws Exception {
        // A VAST root with no Ad gives an empty list, not null or an error.
        assertTrue(new VastParser("<VAST version=\"3.0\"></VAST>").parse().getItems().isEmpty());
        try {
            // The document ends inside AdTitle; parse throws rather than returning what it had
            // read.
            new VastParser("<VAST><Ad><InLine><AdTitle>cut").parse();
            throw new AssertionError("parsed");
        } catch (Exception e) {
            // The parser's XmlPullParserException comes out as is, not wrapped in another
            // exception.
            assertTrue(e instanceof XmlPullParserException);
        }
    }
}
