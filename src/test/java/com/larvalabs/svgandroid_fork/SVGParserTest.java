/*
 * Tests the SVG parser under Robolectric with native graphics. One test parses a whole document
 * and checks its size, its limits, the ordered elements and their map, and hit tests. It also
 * renders the picture and a named layer to compare pixels. Two smaller tests check path-data
 * bounds and transform lists. The render helper draws into a 200 by 100 bitmap, the document's own
 * size.
 */
package com.larvalabs.svgandroid_fork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.RectF;

import com.larvalabs.svgandroid_fork.elements.OvalSVGElement;
import com.larvalabs.svgandroid_fork.elements.PathSVGElement;
import com.larvalabs.svgandroid_fork.elements.RectFSVGElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class SVGParserTest {
    // The DTD's address refuses connections: loading it would fail the parse.
    private static final String DOC = "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://localhost:1/svg11.dtd\">\n"
            + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\" viewBox=\"0 0 400 200\">"
            + "<defs><rect id=\"hidden\" width=\"400\" height=\"200\"/></defs>"
            + "<g transform=\"translate(10,0)\" opacity=\"0.5\"><g id=\"wifi\" transform=\"scale(2)\" fill=\"#00f\">"
            + "<rect id=\"r\" x=\"1\" y=\"2\" width=\"3\" height=\"4\" style=\"fill:#f00;opacity:.5\" fill=\"#0f0\"/>"
            + "<circle id=\"c\" cx=\"10\" cy=\"10\" r=\"5\"/></g></g>"
            + "<path id=\"p\" d=\"M200 100h20v20h-20z\"/>"
            + "<line x1=\"0\" y1=\"180\" x2=\"400\" y2=\"180\" stroke=\"rgb(0,255,0)\" stroke-width=\"4\"/>"
            + "<polygon id=\"pg\" points=\"300,0 310,0 310,10\"/></svg>";

    @Test
    public void documentGivesPictureElementsLayersAndLimits() throws Exception {
        // The second argument names the groups to keep as layers. The document has no group called
        // cafe, so only wifi appears.
        SVG svg = SVGParser.getSVGFromInputStream(new ByteArrayInputStream(DOC.getBytes("UTF-8")),
                new String[]{"wifi", "cafe"});
        // Bounds follow the width and height attributes, 200 by 100, not the 400 by 200 viewBox.
        assertEquals(new RectF(0, 0, 200, 100), svg.getBounds());
        assertEquals(200, svg.getPicture().getWidth());
        // The line reaches x 400 and y 180 in viewBox units, which becomes 200 and 90 at scale
        // 0.5. The 200-high rect inside defs would reach 100, so it does not count.
        assertEquals(new RectF(0, 0, 200, 90), svg.getLimits());

        List<String> ids = new ArrayList<String>();
        for (SVGElement e : svg.getElements()) {
            ids.add(e.getId());
        }
        // The line without an id, the rect inside defs and the groups are not in the list; order
        // follows the document.
        assertEquals(java.util.Arrays.asList("r", "c", "p", "pg"), ids);
        assertTrue(svg.getElementMap().get("r") instanceof RectFSVGElement);
        assertTrue(svg.getElementMap().get("c") instanceof OvalSVGElement);
        // For the rect checked below, x 1..4 doubles to 2..8, shifts by 10 to 12..18 and halves to
        // 6..9. Likewise y 2..6 doubles to 4..12 and halves to 2..6.
        assertTrue(svg.getElementMap().get("pg") instanceof PathSVGElement);
        // viewBox scale 0.5, translate(10,0), scale(2)
        assertEquals(new RectF(6, 2, 9, 6), svg.getElementMap().get("r").getTransformedBounds(null));
        // The path covers 200..220 by 100..120 in viewBox units, which is 100..110 by 50..60 on
        // screen. So (105,55) lies inside and (115,55) outside.
        SVGElement p = svg.getElementMap().get("p");
        assertTrue(p.hasPoint(105, 55));
        assertFalse(p.hasPoint(115, 55));

        // Pixel (7,4) lies in the rect's 6..9 by 2..6 box. The circle's centre 10,10 doubles to
        // 20,20, shifts to 30,20 and halves to (15,10), the pixel checked for the inherited blue.
        Bitmap main = render(svg.getPicture());
        // style beats the attribute; opacities multiply (0.5 * 0.5)
        assertEquals(Color.RED, main.getPixel(7, 4) | 0xff000000);
        // A quarter of 255 is about 64, hence the tolerance of 2.
        assertEquals(64, Color.alpha(main.getPixel(7, 4)), 2);
        // fill inherited from g
        assertEquals(Color.argb(128, 0, 0, 255), main.getPixel(15, 10), 0x02000000);
        // The path is outside the half-opacity group and has no fill attribute, so it renders
        // opaque black.
        assertEquals(Color.BLACK, main.getPixel(105, 55));
        // The line lies at y 180, which maps to 90, with a 4-unit stroke 2 pixels wide.
        // rgb(0,255,0) equals Color.GREEN.
        assertEquals(Color.GREEN, main.getPixel(50, 90));

        assertEquals(Collections.singleton("wifi"), svg.getLayers().keySet());
        Bitmap layer = render(svg.getLayers().get("wifi"));
        // The layer pixel equals the full picture's pixel, so the layer keeps the outer group's
        // shift and opacity. The path outside the group is left out, leaving 0 (transparent) at
        // (105,55).
        assertEquals(main.getPixel(15, 10), layer.getPixel(15, 10));
        assertEquals(0, layer.getPixel(105, 55));
    }

    private static Bitmap render(Picture picture) {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawPicture(picture);
        return b;
    }

    private static RectF bounds(String d) {
        RectF r = new RectF();
        SVGParser.parsePath(d).computeBounds(r, true);
        // Rounding to three decimals keeps float error in curve bounds from breaking the exact
        // RectF equality.
        return new RectF(round(r.left), round(r.top), round(r.right), round(r.bottom));
    }

    private static float round(float f) {
        return Math.round(f * 1000) / 1000f;
    }

    @Test
    public void pathDataInAllItsForms() {
        // After l10 0, the pair 0 10 repeats the relative lineto; h-10 and z then close the
        // square.
        assertEquals(new RectF(10, 10, 20, 20), bounds("M10 10l10 0 0 10h-10z"));
        // implicit lineto after moveto, numbers without separators, exponents
        assertEquals(new RectF(-20, 0, 1.5f, 3), bounds("M0,0 1.5.5-2e1 3"));
        // sweep 1 goes over the top, sweep 0 under; flags written without separators
        assertEquals(new RectF(0, 0, 100, 50), bounds("M0 50a50,50 0 01100,0"));
        // In the line above, 01100,0 splits into large-arc 0, sweep 1 and the relative end 100,0,
        // i.e. (100,50). Here the same end is given absolutely with sweep 0.
        assertEquals(new RectF(0, 50, 100, 100), bounds("M0 50A50 50 0 0 0 100 50"));
        // S and T reflect the previous control point
        assertEquals(new RectF(0, -10, 20, 10), bounds("M0 0C0 10 10 10 10 0s10-10 10 0"));
        // The expected y range of ±10 shows the computed bounds include control points. For C and
        // s, control (10,10) reflects to (10,-10) and the second control is (20,-10). For Q and T,
        // control (5,10) reflects to (15,-10).
        assertEquals(new RectF(0, -10, 20, 10), bounds("M0 0Q5 10 10 0T20 0"));
        // a relative moveto after z starts from the closed subpath's start; bad data ends the path
        assertEquals(new RectF(0, 0, 15, 15), bounds("M0 0h10v10z m5 5h10v10 L#"));
    }

    @Test
    public void transformLists() {
        float[] pt = {1, 1};
        // The rightmost transform applies first: (1,1) scales to (2,1), rotates 90 degrees to
        // (-1,2), then shifts by 5 to (4,2). Commas and spaces both separate the transforms.
        SVGParser.parseTransform("translate(5) rotate(90), scale(2,1)").mapPoints(pt);
        assertEquals(4, pt[0], 1e-4);
        assertEquals(2, pt[1], 1e-4);
        pt = new float[]{1, 1};
        // skewX(45) adds y times tan 45 to x, so (1,1) becomes (2,1); the matrix then shifts it by
        // 3 and 4 to (5,5).
        SVGParser.parseTransform("matrix(1 0 0 1 3 4) skewX(45)").mapPoints(pt);
        assertEquals(5, pt[0], 1e-4);
        assertEquals(5, pt[1], 1e-4);
    }
}
