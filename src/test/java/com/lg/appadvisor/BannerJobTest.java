package com.lg.appadvisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lg.appadvisor.phone.Phone;
import com.lg.appadvisor.util.NativeNinePatch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** The banner, its nine-patch image from the native library, its taps, landscape. */
public class BannerJobTest extends PhoneTest {

	@Test
	public void bannerShowsAsNinePatchHeaderIsLoggedAndOpensItsPage() throws Exception {
		start("se").tap("OK");
		phone.tap("Browse");
		phone.tap("United Kingdom");
		ImageView banner = bannerImage();
		assertTrue(banner.getDrawable() instanceof NinePatchDrawable);
		// The view line is checked before any tap, so it is logged when the list shows the banner.
		assertStandInSaw("action=bannerview userkey=356938035643809 paramkeys=id paramvalues=winter_uk");
		phone.tap("banner");
		assertEquals("android.intent.action.VIEW http://www.vendor.example/winter", phone.opened.get(0));
		assertStandInSaw("action=bannerclick userkey=356938035643809 paramkeys=id paramvalues=winter_uk");

		// Landscape sets the banner's height to 0. Portrait restores 120 dp converted by the
		// display density, e.g. 240 px at density 2.0.
		phone.tap("rotate");
		assertEquals(0, banner.getLayoutParams().height);
		phone.tap("rotate");
		assertEquals((int) (120 * banner.getResources().getDisplayMetrics().density), banner.getLayoutParams().height);

		phone.tap("Browse");
		phone.tap("Germany");
		phone.tap("banner");
		assertTrue(phone.top() instanceof BannerActivity);
		WebView page = (WebView) ((ViewGroup) phone.top().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.vendor.example/winter/de", shadowOf(page).getLastLoadedUrl());
		assertStandInSaw("paramkeys=id paramvalues=winter_de");

		// After back leaves the German page, a tap on the Danish banner keeps the list on top,
		// opens no second intent and logs no click for winter_dk.
		phone.tap("back");
		phone.tap("Browse");
		phone.tap("Denmark");
		phone.tap("banner");
		assertEquals("AppAdvisor - Denmark (ENG)", phone.top().getTitle().toString());
		assertEquals(1, phone.opened.size());
		assertFalse(Phone.standInLog.stream().anyMatch(line -> line.contains("bannerclick") && line.contains("winter_dk")));
	}

	/**
	 * Row 0 is built through the adapter rather than read from the drawn list, and the banner
	 * image is found inside it.
	 */
	private ImageView bannerImage() {
		ListView list = (ListView) phone.top().findViewById(R.id.adviselist_AppList);
		return (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.adviselist_banner);
	}

	@Test
	public void nativeLibraryMakesTheChunkFromTheBorderMarkers() {
		Bitmap image = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.TRANSPARENT);
		// A bitmap with no black border markers yields no chunk at all.
		assertNull(new NativeNinePatch(image).getNinePatchChunk());
		// Top x 3..5 and left y 2..4 mark the stretch areas; bottom x 2..7 and right y 1..5 mark
		// the content area. Inside the 1-pixel frame, the 8 by 6 inner area gets x divs 2..5, y
		// divs 1..4 (ends exclusive) and paddings 1, 1, 0, 1.
		for (int x = 3; x <= 5; x++) image.setPixel(x, 0, Color.BLACK);
		for (int y = 2; y <= 4; y++) image.setPixel(0, y, Color.BLACK);
		for (int x = 2; x <= 7; x++) image.setPixel(x, 7, Color.BLACK);
		for (int y = 1; y <= 5; y++) image.setPixel(9, y, Color.BLACK);
		image.setPixel(4, 4, Color.RED);

		ByteBuffer chunk = ByteBuffer.wrap(new NativeNinePatch(image).getNinePatchChunk()).order(ByteOrder.nativeOrder());
		// Android's serialized nine-patch layout: a 32-byte header, then 4 bytes each for 2 x
		// divs, 2 y divs and 9 region colours (3 columns by 3 rows), so 84 bytes.
		assertEquals(32 + 4 * (2 + 2 + 9), chunk.capacity());
		assertEquals(0, chunk.get(0));
		assertEquals(2, chunk.get(1));
		assertEquals(2, chunk.get(2));
		assertEquals(9, chunk.get(3));
		// Ints from byte 4: x-div offset 32, y-div offset 40, paddings left 1, right 1, top 0 and
		// bottom 1, colour offset 48, then the divs 2, 5 and 1, 4.
		int[] expected = {32, 40, 1, 1, 0, 1, 48, 2, 5, 1, 4};
		for (int i = 0; i < expected.length; i++) {
			assertEquals("int " + i, expected[i], chunk.getInt(4 + 4 * i));
		}
		// Byte 48 is the colour offset checked above, so this reads the first region's colour
		// word.
		assertEquals(1, chunk.getInt(48));
	}
}
