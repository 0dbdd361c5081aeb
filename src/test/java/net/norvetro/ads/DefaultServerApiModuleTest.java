/*
 * Plain JUnit tests of DefaultServerApiModule.parseBanner: each builds a banner JSON object,
 * passes it with a freshly constructed module and reads back the parsed place or content.
 */
package net.norvetro.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.norvetro.banner.ContentData;
import net.norvetro.banner.SideBannerPlace;

import org.json.JSONObject;
import org.junit.Test;

public class DefaultServerApiModuleTest {

	/**
	 * Wraps the given place JSON in an otherwise fixed banner and casts the parsed place, so a
	 * place of another type fails with ClassCastException.
	 */
	private static SideBannerPlace sidePlace(String place) throws Exception {
		JSONObject banner = new JSONObject("{\"id\": \"s\", \"sections\": [\"a\"], \"place\": " + place
				+ ", \"show_on\": {\"waiting\": {}}, \"content\": {\"data_type\": \"img\","
				+ " \"portrait\": {\"data_url\": \"banner.png\", \"aspect_ratio\": 2}}}");
		return (SideBannerPlace) DefaultServerApiModule.parseBanner(new DefaultServerApiModule(), banner).place;
	}

	@Test
	public void sideBannerOverlaysContentUnlessToldNotTo() throws Exception {
		assertTrue(sidePlace("{\"type\": \"side\", \"side\": \"top\"}").overlay);
		// Only an explicit dont_overlay of true turns overlay off; leaving it out keeps it on.
		assertFalse(sidePlace("{\"type\": \"side\", \"side\": \"top\", \"dont_overlay\": true}").overlay);
	}

	@Test
	public void mediaKeepTheirOrientation() throws Exception {
		ContentData content = DefaultServerApiModule.parseBanner(new DefaultServerApiModule(), new JSONObject(
				"{\"id\": \"o\", \"sections\": [\"a\"], \"place\": {\"type\": \"fullscreen\"},"
				+ " \"show_on\": {\"waiting\": {}}, \"content\": {\"data_type\": \"img\","
				+ " \"portrait\": {\"data_url\": \"p.png\", \"aspect_ratio\": 0.5},"
				+ " \"landscape\": {\"data_url\": \"l.png\", \"aspect_ratio\": 2}}}")).content;
		assertEquals("p.png", content.portraitData.dataUrl);
		assertEquals(0.5, content.portraitData.aspectRatio, 0);
		// Each orientation's URL lands in its own field, not swapped or merged.
		assertEquals("l.png", content.landscapeData.dataUrl);
	}
}
