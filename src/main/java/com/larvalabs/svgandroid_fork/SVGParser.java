/*
 * Streams an SVG document through an XML pull parser and records each supported shape onto Android
 * canvases while it reads. A stack of State entries, one per open element, carries the cumulative
 * matrix, the inherited style properties and the canvases to draw into. startElement pushes an
 * entry and endElement pops it, and a skip counter keeps the subtrees named in SKIPPED out
 * entirely. The root svg element starts recording the main Picture, and each requested g adds its
 * own canvas that its descendants also draw into. Every shape widens the drawn limits, and shapes
 * with an id also become elements; static helpers built on NumberReader parse path data,
 * transforms, colours and lengths.
 */
package com.larvalabs.svgandroid_fork;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.Xml;

import com.larvalabs.svgandroid_fork.elements.OvalSVGElement;
import com.larvalabs.svgandroid_fork.elements.PathSVGElement;
import com.larvalabs.svgandroid_fork.elements.RectFSVGElement;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses an SVG document into an {@link SVG}: the drawing as a {@link Picture}, the shapes with
 * ids as hit-testable {@link SVGElement}s, and the requested {@code g} layers as their own
 * pictures. The pull parser never loads a DTD.
 */
public class SVGParser {

    /**
     * Parses the document; {@code layers} names the ids of the {@code g} elements that are also
     * recorded into their own pictures (may be null).
     */
    public static SVG getSVGFromInputStream(InputStream svgData, String[] layers)
            throws XmlPullParserException, IOException {
        XmlPullParser xml = Xml.newPullParser();
        // With namespace processing on, getName returns local names, so a prefixed root still
        // matches "svg".
        xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser detect the encoding from the stream itself.
        xml.setInput(svgData, null);
        return new SVGParser(layers).parse(xml);
    }

    /**
     * Matched by local name; the whole subtree under such an element is neither drawn nor turned
     * into elements.
     */
    private static final List<String> SKIPPED = Arrays.asList("defs", "symbol", "clipPath",
            "mask", "pattern", "marker", "linearGradient", "radialGradient", "metadata", "title",
            "desc", "style");

    /**
     * Ids of the g elements to record separately; an empty list when the caller passed null.
     */
    private final List<String> mLayerIds;
    /**
     * Set only by startDocument; still null after parsing means no root svg was seen, and parse
     * throws.
     */
    private Picture mPicture;
    /**
     * The document size, which also sizes every layer picture.
     */
    private RectF mBounds;
    /**
     * The box, in document coordinates, around the bounds of every shape drawn so far; null until
     * the first shape.
     */
    private RectF mLimits;
    /**
     * Insertion order follows end tags, so a nested layer is stored before the layer that contains
     * it.
     */
    private final Map<String, Picture> mLayers = new LinkedHashMap<String, Picture>();
    /**
     * Only shapes with an id are stored; a repeated id adds to this list but replaces the entry in
     * mElementMap.
     */
    private final List<SVGElement> mElements = new ArrayList<SVGElement>();
    private final Map<String, SVGElement> mElementMap = new HashMap<String, SVGElement>();
    /** One entry per open element: its cumulative matrix, properties and canvases. */
    private final ArrayList<State> mStack = new ArrayList<State>();

    /**
     * The canvases list is shared by reference with the parent, except that a recorded layer
     * starts its own copy.
     */
    private static class State {
        Matrix matrix;
        Map<String, String> props;
        List<Canvas> canvases;
        String layerId;
        Picture layer;
    }

    private SVGParser(String[] layers) {
        // Arrays.asList wraps the caller's array rather than copying it.
        mLayerIds = layers == null ? new ArrayList<String>() : Arrays.asList(layers);
    }

    private SVG parse(XmlPullParser xml) throws XmlPullParserException, IOException {
        // Each start tag inside a skipped element raises the depth and each end tag lowers it, so
        // the depth returns to 0 at the skipped element's own end tag. endElement is never called
        // for these tags, which keeps mStack balanced with startElement.
        int skipDepth = 0;
        for (int ev = xml.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
            if (ev == XmlPullParser.START_TAG) {
                if (skipDepth > 0 || SKIPPED.contains(xml.getName())) {
                    skipDepth++;
                } else {
                    startElement(xml);
                }
            } else if (ev == XmlPullParser.END_TAG) {
                if (skipDepth > 0) {
                    skipDepth--;
                } else {
                    endElement();
                }
            }
        }
        if (mPicture == null) {
            throw new XmlPullParserException("No svg element");
        }
        // The limits stay null if no shape was drawn.
        SVG svg = new SVG(mPicture, mLayers, mBounds, mElements, mElementMap);
        svg.setLimits(mLimits);
        return svg;
    }

    private void startElement(XmlPullParser xml) {
        String name = xml.getName();
        State parent = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        State s = new State();
        // The matrix and properties are copied so that changes made by this element never leak
        // back to its parent; the canvases list is shared.
        s.matrix = parent == null ? new Matrix() : new Matrix(parent.matrix);
        s.props = parent == null ? new HashMap<String, String>() : new HashMap<String, String>(parent.props);
        s.canvases = parent == null ? new ArrayList<Canvas>() : parent.canvases;
        // The entry is pushed even for elements that draw nothing, because endElement pops one
        // entry for every end tag it sees.
        mStack.add(s);
        // A root other than svg gets a stack entry but starts no picture, so nothing is recorded
        // and parse throws at the end.
        if (parent == null && !"svg".equals(name)) {
            return;
        }
        // Opacity multiplies down the tree; the other properties are inherited as set.
        float opacity = parseFloat(s.props.get("opacity"), 1f);
        // The parent's effective opacity is taken out first, so an element without its own opacity
        // reads 1 below and keeps the parent's value. For example, a parent at 0.5 and a child
        // with opacity="0.4" give 0.2, while a child without opacity stays at 0.5.
        s.props.remove("opacity");
        for (String p : new String[]{"fill", "stroke", "stroke-width", "opacity"}) {
            String v = xml.getAttributeValue(null, p);
            if (v != null) {
                s.props.put(p, v.trim());
            }
        }
        // Style declarations are read after the attributes, so a declaration overrides the
        // attribute of the same name; any other declared property is inherited too, but draw reads
        // only fill, stroke, stroke-width and opacity.
        String style = xml.getAttributeValue(null, "style");
        if (style != null) {
            for (String decl : style.split(";")) {
                int colon = decl.indexOf(':');
                // A declaration with no colon, or with the colon first, is ignored.
                if (colon > 0) {
                    s.props.put(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
                }
            }
        }
        s.props.put("opacity", Float.toString(opacity * parseFloat(s.props.get("opacity"), 1f)));
        String transform = xml.getAttributeValue(null, "transform");
        if (transform != null) {
            // preConcat applies this element's transform to a point before the inherited matrix
            // does.
            s.matrix.preConcat(parseTransform(transform));
        }

        String id = xml.getAttributeValue(null, "id");
        if ("svg".equals(name) && parent == null) {
            startDocument(xml, s);
        } else if ("g".equals(name)) {
            // A layer only starts inside a root whose picture is already recording. The canvases
            // list is copied so that the layer canvas reaches this group's descendants but not its
            // siblings.
            if (id != null && mLayerIds.contains(id) && mPicture != null) {
                s.layerId = id;
                s.layer = new Picture();
                s.canvases = new ArrayList<Canvas>(s.canvases);
                s.canvases.add(s.layer.beginRecording(Math.round(mBounds.width()), Math.round(mBounds.height())));
            }
        } else if ("path".equals(name)) {
            shape(id, s, parsePath(attr(xml, "d", "")));
        } else if ("line".equals(name)) {
            Path path = new Path();
            // A missing coordinate reads as 0 through num.
            path.moveTo(num(xml, "x1"), num(xml, "y1"));
            path.lineTo(num(xml, "x2"), num(xml, "y2"));
            shape(id, s, path);
        } else if ("polyline".equals(name) || "polygon".equals(name)) {
            Path path = new Path();
            NumberReader r = new NumberReader(attr(xml, "points", ""));
            // Coordinates are read in pairs, the first as a moveTo; with an odd count the last
            // next() finds no number and its NumberFormatException leaves parse.
            for (boolean first = true; r.hasMore(); first = false) {
                float x = r.next();
                float y = r.next();
                if (first) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if ("polygon".equals(name)) {
                path.close();
            }
            shape(id, s, path);
        } else if ("rect".equals(name)) {
            float x = num(xml, "x");
            float y = num(xml, "y");
            RectF r = new RectF(x, y, x + num(xml, "width"), y + num(xml, "height"));
            // A percentage gives null here, which is handled the same as a missing radius.
            Float rx = parseLength(xml.getAttributeValue(null, "rx"));
            Float ry = parseLength(xml.getAttributeValue(null, "ry"));
            Path path = new Path();
            if (rx == null && ry == null) {
                path.addRect(r, Path.Direction.CW);
            } else {
                // When only one radius is given, it is used for both; rx="5" alone gives 5 by 5
                // corners.
                path.addRoundRect(r, rx == null ? ry : rx, ry == null ? rx : ry, Path.Direction.CW);
            }
            draw(s, path);
            // The element keeps the untransformed rectangle together with the matrix, while
            // addElement widens the limits by its transformed box.
            addElement(id, r, new RectFSVGElement(id, r, s.matrix));
        } else if ("circle".equals(name) || "ellipse".equals(name)) {
            float cx = num(xml, "cx");
            float cy = num(xml, "cy");
            float rx = "circle".equals(name) ? num(xml, "r") : num(xml, "rx");
            float ry = "circle".equals(name) ? rx : num(xml, "ry");
            // For a circle at cx=10, cy=10 with r=5, the rectangle is (5, 5, 15, 15).
            RectF r = new RectF(cx - rx, cy - ry, cx + rx, cy + ry);
            Path path = new Path();
            path.addOval(r, Path.Direction.CW);
            draw(s, path);
            addElement(id, r, new OvalSVGElement(id, r, s.matrix));
        }
    }

    /** The root: the picture is recorded at the document's size, the viewBox scaled to it. */
    private void startDocument(XmlPullParser xml, State s) {
        // The unit of width or height is dropped, and a percentage counts as missing.
        Float width = parseLength(xml.getAttributeValue(null, "width"));
        Float height = parseLength(xml.getAttributeValue(null, "height"));
        String viewBox = xml.getAttributeValue(null, "viewBox");
        if (viewBox != null) {
            NumberReader r = new NumberReader(viewBox);
            // The viewBox holds min-x, min-y, width and height, in that order.
            RectF box = new RectF(r.next(), r.next(), 0, 0);
            box.right = box.left + r.next();
            box.bottom = box.top + r.next();
            width = width == null ? box.width() : width;
            height = height == null ? box.height() : height;
            Matrix m = new Matrix();
            // CENTER scales uniformly and centres. A viewBox of "0 0 100 50" in a 200 by 200
            // document scales by min(2, 4) = 2, giving 200 by 100, and shifts down by (200 - 100)
            // / 2 = 50.
            m.setRectToRect(box, new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
            // Because startElement has already applied the svg element's own transform, the
            // viewBox mapping runs before that transform on each point.
            s.matrix.preConcat(m);
        }
        // Without a size or a viewBox, the picture is recorded at 0 by 0.
        width = width == null ? 0 : width;
        height = height == null ? 0 : height;
        mBounds = new RectF(0, 0, width, height);
        mPicture = new Picture();
        // Child states share this list, so every later shape draws into the main picture.
        s.canvases.add(mPicture.beginRecording(Math.round(width), Math.round(height)));
    }

    private void endElement() {
        State s = mStack.remove(mStack.size() - 1);
        // Finished layers are stored under their id; a later layer with the same id replaces the
        // earlier one.
        if (s.layer != null) {
            s.layer.endRecording();
            mLayers.put(s.layerId, s.layer);
        } else if (mStack.isEmpty() && mPicture != null) {
            mPicture.endRecording();
        }
    }

    private void shape(String id, State s, Path path) {
        draw(s, path);
        RectF bounds = new RectF();
        // computeBounds includes the control points, so a curve's box can be larger than the drawn
        // curve.
        path.computeBounds(bounds, false);
        addElement(id, bounds, new PathSVGElement(id, s.matrix, path));
    }

    private void addElement(String id, RectF bounds, SVGElement element) {
        RectF drawn = new RectF();
        // The top of the stack is the state of the element being added, so its matrix is the
        // shape's full transform. mapRect yields the axis-aligned box around the transformed
        // rectangle.
        mStack.get(mStack.size() - 1).matrix.mapRect(drawn, bounds);
        // RectF.union would skip lines, which have no area.
        if (mLimits == null) {
            mLimits = drawn;
        } else {
            mLimits.set(Math.min(mLimits.left, drawn.left), Math.min(mLimits.top, drawn.top),
                    Math.max(mLimits.right, drawn.right), Math.max(mLimits.bottom, drawn.bottom));
        }
        if (id != null) {
            mElements.add(element);
            mElementMap.put(id, element);
        }
    }

    private void draw(State s, Path path) {
        // The opacity stored by startElement is already multiplied down from all ancestors.
        float opacity = parseFloat(s.props.get("opacity"), 1f);
        // Fill defaults to black and stroke to none; a value that does not parse as a colour
        // disables that paint.
        Paint fill = paint(s.props.get("fill"), "black", opacity);
        Paint stroke = paint(s.props.get("stroke"), "none", opacity);
        if (stroke != null) {
            stroke.setStyle(Paint.Style.STROKE);
            Float w = parseLength(s.props.get("stroke-width"));
            // Without a readable stroke-width the width is 1, in the shape's own units, since the
            // canvas matrix scales it.
            stroke.setStrokeWidth(w == null ? 1f : w);
        }
        for (Canvas canvas : s.canvases) {
            // save and restore keep one shape's matrix from staying on a canvas that later shapes
            // share.
            canvas.save();
            canvas.concat(s.matrix);
            if (fill != null) {
                // The fill is drawn before the stroke, so the stroke lies on top.
                canvas.drawPath(path, fill);
            }
            if (stroke != null) {
                canvas.drawPath(path, stroke);
            }
            canvas.restore();
        }
    }

    /** Returns null for "none" and colours it cannot read. */
    private static Paint paint(String value, String dflt, float opacity) {
        Integer color = parseColor(value == null ? dflt : value);
        if (color == null) {
            return null;
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        // Opacity is clamped to 0..1 and scales the colour's own alpha; an opaque colour at 0.5
        // gets Math.round(127.5) = 128.
        p.setAlpha(Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, opacity))));
        return p;
    }

    static Integer parseColor(String v) {
        v = v.trim();
        try {
            if (v.startsWith("#") && v.length() == 4) {
                // Each digit of the short form is repeated, which is the same as multiplying by
                // 17; #f80 gives (255, 136, 0).
                return Color.rgb(Integer.parseInt(v.substring(1, 2), 16) * 17,
                        Integer.parseInt(v.substring(2, 3), 16) * 17,
                        Integer.parseInt(v.substring(3, 4), 16) * 17);
            }
            if (v.startsWith("rgb(") && v.endsWith(")")) {
                String[] c = v.substring(4, v.length() - 1).split(",");
                int[] rgb = new int[3];
                for (int i = 0; i < 3; i++) {
                    String part = c[i].trim();
                    // A percentage is scaled by 2.55, so 50% gives Math.round(127.5) = 128. Fewer
                    // than three parts throw an index exception, which the catch turns into null.
                    rgb[i] = part.endsWith("%")
                            ? Math.round(Float.parseFloat(part.substring(0, part.length() - 1)) * 2.55f)
                            : Integer.parseInt(part);
                }
                return Color.rgb(rgb[0], rgb[1], rgb[2]);
            }
            // Anything else, including "none", goes to Color.parseColor, whose
            // IllegalArgumentException for unknown values becomes null.
            return Color.parseColor(v.toLowerCase());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String attr(XmlPullParser xml, String name, String dflt) {
        String v = xml.getAttributeValue(null, name);
        return v == null ? dflt : v;
    }

    private static float num(XmlPullParser xml, String name) {
        Float f = parseLength(xml.getAttributeValue(null, name));
        return f == null ? 0f : f;
    }

    private static float parseFloat(String v, float dflt) {
        Float f = parseLength(v);
        return f == null ? dflt : f;
    }

    /** A number with an optional unit, which is ignored; null for none, percentages or junk. */
    static Float parseLength(String v) {
        // Without this check, "50%" would read as 50.
        if (v == null || v.trim().endsWith("%")) {
            return null;
        }
        NumberReader r = new NumberReader(v);
        // Only the leading number counts: "12px" gives 12 and "12.5.3" gives 12.5, while text that
        // cannot begin a number gives null.
        return r.hasMore() ? r.next() : null;
    }

    /** Parses a transform list such as {@code translate(10 20) rotate(45, 5, 5)}. */
    static Matrix parseTransform(String s) {
        Matrix result = new Matrix();
        int pos = 0;
        while (true) {
            int open = s.indexOf('(', pos);
            int close = s.indexOf(')', open + 1);
            // The loop stops at the first name with no opening or closing parenthesis after pos,
            // and text that follows is ignored.
            if (open < 0 || close < 0) {
                return result;
            }
            // The name is the text since the previous closing parenthesis, with commas removed
            // because list items may be separated by commas.
            String name = s.substring(pos, open).replace(",", " ").trim();
            NumberReader r = new NumberReader(s.substring(open + 1, close));
            List<Float> a = new ArrayList<Float>();
            while (r.hasMore()) {
                a.add(r.next());
            }
            Matrix m = new Matrix();
            // An unknown name or a wrong number of arguments leaves m as the identity, so that
            // item has no effect. matrix(a b c d e f) fills the rows [a c e], [b d f] and [0 0 1].
            if ("matrix".equals(name) && a.size() == 6) {
                m.setValues(new float[]{a.get(0), a.get(2), a.get(4), a.get(1), a.get(3), a.get(5), 0, 0, 1});
            } else if ("translate".equals(name) && a.size() > 0) {
                m.setTranslate(a.get(0), a.size() > 1 ? a.get(1) : 0);
            } else if ("scale".equals(name) && a.size() > 0) {
                m.setScale(a.get(0), a.size() > 1 ? a.get(1) : a.get(0));
            } else if ("rotate".equals(name) && a.size() > 0) {
                if (a.size() > 2) {
                    m.setRotate(a.get(0), a.get(1), a.get(2));
                } else {
                    m.setRotate(a.get(0));
                }
            } else if ("skewX".equals(name) && a.size() > 0) {
                m.setSkew((float) Math.tan(Math.toRadians(a.get(0))), 0);
            } else if ("skewY".equals(name) && a.size() > 0) {
                m.setSkew(0, (float) Math.tan(Math.toRadians(a.get(0))));
            }
            // preConcat makes the rightmost item act first on a point: in translate(10 20)
            // rotate(45), the point is rotated and then translated.
            result.preConcat(m);
            pos = close + 1;
        }
    }

    /** Parses path data: every command in absolute and relative form, with implicit repeats. */
    static Path parsePath(String d) {
        Path p = new Path();
        NumberReader r = new NumberReader(d);
        float x = 0, y = 0, startX = 0, startY = 0;
        // The last control point, for the reflection of S and T.
        float ctrlX = 0, ctrlY = 0;
        char cmd = 0, prev = 0;
        // A path is drawn up to the first error in its data.
        try {
            while (true) {
                r.skipSeparators();
                if (!r.hasMoreChars()) {
                    return p;
                }
                char c = r.peek();
                // A letter starts a new command, except e and E, which belong to exponents. A
                // number with no letter before it repeats the previous command.
                if (Character.isLetter(c) && c != 'e' && c != 'E') {
                    r.pos++;
                    cmd = c;
                } else if (cmd == 0) {
                    return p;
                }
                boolean rel = Character.isLowerCase(cmd);
                // For a lowercase command, coordinates are offsets from the current point.
                float ox = rel ? x : 0, oy = rel ? y : 0;
                switch (Character.toUpperCase(cmd)) {
                    case 'M':
                        x = ox + r.next();
                        y = oy + r.next();
                        p.moveTo(x, y);
                        startX = x;
                        startY = y;
                        // Further pairs after a moveto are linetos.
                        cmd = rel ? 'l' : 'L';
                        break;
                    case 'L':
                        x = ox + r.next();
                        y = oy + r.next();
                        p.lineTo(x, y);
                        break;
                    case 'H':
                        x = ox + r.next();
                        p.lineTo(x, y);
                        break;
                    case 'V':
                        y = oy + r.next();
                        p.lineTo(x, y);
                        break;
                    case 'Z':
                        p.close();
                        // Closing moves the current point back to the start of the subpath, so
                        // later relative commands are measured from there.
                        x = startX;
                        y = startY;
                        break;
                    case 'C':
                    case 'S': {
                        float x1, y1;
                        if (Character.toUpperCase(cmd) == 'C') {
                            x1 = ox + r.next();
                            y1 = oy + r.next();
                        } else {
                            // The first control point mirrors the last second control point
                            // through the current point, but only after C or S. Ending at (10, 10)
                            // with a control at (8, 6) gives (12, 14); otherwise the current point
                            // is used.
                            boolean smooth = "CS".indexOf(Character.toUpperCase(prev)) >= 0;
                            x1 = smooth ? 2 * x - ctrlX : x;
                            y1 = smooth ? 2 * y - ctrlY : y;
                        }
                        ctrlX = ox + r.next();
                        ctrlY = oy + r.next();
                        x = ox + r.next();
                        y = oy + r.next();
                        p.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                        break;
                    }
                    case 'Q':
                    case 'T':
                        if (Character.toUpperCase(cmd) == 'Q') {
                            ctrlX = ox + r.next();
                            ctrlY = oy + r.next();
                        } else {
                            // Same reflection as for S, but after Q or T, using the last quadratic
                            // control point.
                            boolean smooth = "QT".indexOf(Character.toUpperCase(prev)) >= 0;
                            ctrlX = smooth ? 2 * x - ctrlX : x;
                            ctrlY = smooth ? 2 * y - ctrlY : y;
                        }
                        x = ox + r.next();
                        y = oy + r.next();
                        p.quadTo(ctrlX, ctrlY, x, y);
                        break;
                    case 'A': {
                        // The radii and the angle are never offset by the current point, even for
                        // a relative arc.
                        float rx = r.next(), ry = r.next(), angle = r.next();
                        // Flags are single characters, so "0 1050 50" reads angle 0, flags 1 and
                        // 0, then the point (50, 50).
                        boolean large = r.nextFlag(), sweep = r.nextFlag();
                        float x2 = ox + r.next(), y2 = oy + r.next();
                        arcTo(p, x, y, x2, y2, rx, ry, angle, large, sweep);
                        x = x2;
                        y = y2;
                        break;
                    }
                    default:
                        // An unknown command letter ends the path at that point.
                        return p;
                }
                prev = cmd;
                if (Character.toUpperCase(cmd) == 'Z') {
                    // Z takes no numbers, so nothing may follow it implicitly.
                    cmd = 0;
                }
            }
        } catch (NumberFormatException e) {
            // A number that runs out or cannot be parsed ends the path with the segments read so
            // far.
            return p;
        }
    }

    /** An elliptical arc as cubic Béziers of at most 90 degrees each. */
    private static void arcTo(Path p, float x1, float y1, float x2, float y2, float rx, float ry,
            float angle, boolean large, boolean sweep) {
        // Identical endpoints draw nothing, and a zero radius draws a straight line.
        if (x1 == x2 && y1 == y2) {
            return;
        }
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        if (rx == 0 || ry == 0) {
            p.lineTo(x2, y2);
            return;
        }
        double phi = Math.toRadians(angle), cos = Math.cos(phi), sin = Math.sin(phi);
        double dx = (x1 - x2) / 2.0, dy = (y1 - y2) / 2.0;
        // The half difference of the endpoints is rotated by minus the arc angle into the
        // ellipse's own axes.
        double x1p = cos * dx + sin * dy, y1p = -sin * dx + cos * dy;
        double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
        // A lambda above 1 means the radii cannot reach between the endpoints, so both are scaled
        // by sqrt(lambda) until the endpoints lie exactly on the ellipse.
        if (lambda > 1) {
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        }
        double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
        // Math.max(0, …) keeps rounding from giving a negative value under the root after that
        // scaling. The denominator is not zero, because equal endpoints returned earlier.
        double coef = Math.sqrt(Math.max(0, num / (rx * rx * y1p * y1p + ry * ry * x1p * x1p)));
        // Of the two centres that fit, the sign picks the one that matches the large-arc and sweep
        // flags.
        if (large == sweep) {
            coef = -coef;
        }
        double cxp = coef * rx * y1p / ry, cyp = -coef * ry * x1p / rx;
        double cx = cos * cxp - sin * cyp + (x1 + x2) / 2.0;
        double cy = sin * cxp + cos * cyp + (y1 + y2) / 2.0;
        double t1 = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
        double dt = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx) - t1;
        // With sweep the angle must increase and without it decrease, so dt is moved by a full
        // turn when its sign disagrees.
        if (sweep && dt < 0) {
            dt += 2 * Math.PI;
        } else if (!sweep && dt > 0) {
            dt -= 2 * Math.PI;
        }
        // Each piece covers at most a quarter turn, and the small epsilon keeps an exact 90
        // degrees at one piece. dt = π gives 2 pieces of π/2, with k = 4/3 · tan(π/8) ≈ 0.552.
        int segments = (int) Math.ceil(Math.abs(dt) / (Math.PI / 2) - 1e-6);
        double step = dt / segments, k = 4.0 / 3.0 * Math.tan(step / 4);
        for (int i = 0; i < segments; i++) {
            double a = t1 + i * step, b = a + step;
            double[] pa = arcPoint(cx, cy, rx, ry, cos, sin, a), pb = arcPoint(cx, cy, rx, ry, cos, sin, b);
            double[] da = arcDerivative(rx, ry, cos, sin, a), db = arcDerivative(rx, ry, cos, sin, b);
            // The control points follow the tangent at each end of the piece, scaled by k. The
            // final point is set to x2, y2 exactly so that rounding leaves no gap before the next
            // command.
            p.cubicTo((float) (pa[0] + k * da[0]), (float) (pa[1] + k * da[1]),
                    (float) (pb[0] - k * db[0]), (float) (pb[1] - k * db[1]),
                    i == segments - 1 ? x2 : (float) pb[0], i == segments - 1 ? y2 : (float) pb[1]);
        }
    }

    private static double[] arcPoint(double cx, double cy, double rx, double ry, double cos, double sin, double t) {
        // A point on the ellipse at parameter t, rotated by the arc angle and moved to the centre.
        double ex = rx * Math.cos(t), ey = ry * Math.sin(t);
        return new double[]{cx + cos * ex - sin * ey, cy + sin * ex + cos * ey};
    }

    private static double[] arcDerivative(double rx, double ry, double cos, double sin, double t) {
        // The tangent at parameter t, rotated by the arc angle; it has no centre term.
        double ex = -rx * Math.sin(t), ey = ry * Math.cos(t);
        return new double[]{cos * ex - sin * ey, sin * ex + cos * ey};
    }

    /** Reads numbers separated by whitespace, commas or nothing (as in "1.5.5-2e1"). */
    static class NumberReader {
        private final String s;
        /**
         * Package-visible so that parsePath can step past a command letter it has peeked.
         */
        int pos;

        NumberReader(String s) {
            this.s = s;
        }

        void skipSeparators() {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) {
                pos++;
            }
        }

        boolean hasMoreChars() {
            return pos < s.length();
        }

        char peek() {
            return s.charAt(pos);
        }

        boolean hasMore() {
            skipSeparators();
            // True only when the next character can begin a number; letters, including a lone e,
            // return false.
            return pos < s.length() && "+-.0123456789".indexOf(s.charAt(pos)) >= 0;
        }

        /** Arc flags are one digit each and may be written without separators. */
        boolean nextFlag() {
            skipSeparators();
            if (pos >= s.length()) {
                throw new NumberFormatException("Flag expected in '" + s + "'");
            }
            // Only '1' reads as true; any other character, including '0', reads as false and is
            // consumed.
            return s.charAt(pos++) == '1';
        }

        float next() {
            skipSeparators();
            int start = pos;
            // A sign counts only at the start, so "10-5" reads as 10 and then -5.
            if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                pos++;
            }
            boolean dot = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                // A second dot ends the number, so "1.5.5" reads as 1.5 and then .5.
                if (c == '.' && !dot) {
                    dot = true;
                } else if ((c == 'e' || c == 'E') && pos + 1 < s.length()
                        && "+-0123456789".indexOf(s.charAt(pos + 1)) >= 0) {
                    if (s.charAt(pos + 1) == '+' || s.charAt(pos + 1) == '-') {
                        pos++;
                    }
                    dot = true;
                } else if (!Character.isDigit(c)) {
                    break;
                }
                pos++;
            }
            // With no characters read, the empty string makes Float.parseFloat throw
            // NumberFormatException.
            return Float.parseFloat(s.substring(start, pos));
        }
    }
}

