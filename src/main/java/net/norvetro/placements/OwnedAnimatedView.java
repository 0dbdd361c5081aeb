/*
 * Animated placement bound to an owner object. Equality needs the same logical place and the same
 * owner instance. The hash code adds the owner's hash to the inherited one.
 */
package net.norvetro.placements;

import net.norvetro.BannerPlacement;
import net.norvetro.LogicalPlace;
import net.norvetro.views.BannerContainer;

public abstract class OwnedAnimatedView extends AnimatedView
{
    private final Object owner;

    public OwnedAnimatedView(final LogicalPlace logicalPlace, final BannerContainer view, final Object owner)
    {
        super(logicalPlace, view);

        // The superclass constructor has already run by now; a null owner is rejected because
        // equals and hashCode both use it.
        if (owner == null)
        {
            throw new IllegalArgumentException(
                    "Argument 'owner' must not be null");
        }

        this.owner = owner;
    }


    @Override
    public boolean equals(final Object another)
    {
        // Unlike AnimatedView.equals, the host view is not compared, only the logical place and
        // the owner reference.
        return another instanceof OwnedAnimatedView &&
                ((BannerPlacement) another).getLogicalPlace().equals(getLogicalPlace()) &&
                ((OwnedAnimatedView) another).owner == owner;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode() + owner.hashCode();
    }

    public final Object getOwner()
    {
        return owner;
    }
}
