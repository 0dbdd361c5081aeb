package net.norvetro.util;

/**
 * Chooses how to handle a view rect with zero width or height.
 */
public enum ZeroSizePolicy
{
    /**
     * Never grows the edge.
     */
    NEVER,
    /**
     * Grows the edge by one pixel only if the view has zero size in that dimension.
     */
    IF_ZERO_SIZE,
    /**
     * Always grows the edge by one pixel.
     */
    ALWAYS;

    /**
     * Returns a fresh array, so callers may modify it without touching the others.
     */
    public static ZeroSizePolicy[] copyValues()
    {
        return values().clone();
    }
}
