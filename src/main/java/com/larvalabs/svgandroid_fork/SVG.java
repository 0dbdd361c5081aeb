package com.larvalabs.svgandroid_fork;

import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Parsed SVG result: a root Picture plus per-layer pictures and the id-addressable elements, all
 * exposed read-only.
 */
public class SVG {

    private Picture picture;
    private RectF bounds;
    private RectF limits = null;

    private List<SVGElement> elements;
    private Map<String, Picture> layers;
    private Map<String, SVGElement> elementMap;

    SVG(Picture picture, Map<String, Picture> layers, RectF bounds, List<SVGElement> elements,
            Map<String, SVGElement> elementMap) {
        this.picture = picture;
        // Wrapped unmodifiable so callers cannot alter the parsed structure; the wrappers still
        // reflect the maps the constructor was given.
        this.layers = Collections.unmodifiableMap(layers);
        this.bounds = bounds;

        this.elements = Collections.unmodifiableList(elements);
        this.elementMap = Collections.unmodifiableMap(elementMap);
    }

    /**
     * Package-private so only the parser sets limits; getLimits returns null until it does.
     */
    void setLimits(final RectF limits) {
        this.limits = limits;
    }

    /**
     * @return a new {@link PictureDrawable} of the SVG.
     */
    public PictureDrawable createPictureDrawable() {
        // Each call builds a new drawable around the same shared Picture.
        return new PictureDrawable(picture);
    }

    /**
     * @return the internal {@link Picture} object representing the SVG.
     */
    public Picture getPicture() {
        return picture;
    }

    /**
     * @return the internal bounds of the SVG which have the width and height values.
     */
    public RectF getBounds() {
        return bounds;
    }

    /**
     * @return the limits on the drawing commands in the SVG.
     */
    public RectF getLimits() {
        return limits;
    }

    /**
     * Returns the target {@link Map} of the <b>id</b>s to the
     * {@link SVGElement}s that can have <b>id</b>s.
     *
     * @return the SVG element {@link Map} with <b>id</b>s as keys.
     */
    public Map<String, SVGElement> getElementMap() {
        return elementMap;
    }

    /**
     * Returns all the {@link SVGElement}s inside the SVG.
     *
     * @return the {@link List} of all {@link SVGElement}s inside the SVG.
     */
    public List<SVGElement> getElements() {
        return elements;
    }

    /**
     * Returns the layers which is a target {@link Map} of all the direct
     * sub-{@link Picture}s that compose the SVG.
     *
     * @return the target {@link Map} of sub- {@link Picture}s.
     */
    public Map<String, Picture> getLayers() {
        return layers;
    }

}
