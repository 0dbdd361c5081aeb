/*
 * Holds an immutable place of an event in a nested-set hierarchy, with a Builder that creates it;
 * two places are equal exactly when their ids match.
 */
package ru.jallarel.data;

public class Place {

  public final long id, eventId;
  
  /**
   * Boxed, so the parent id may be null.
   */
  public final Long parentId;

  /**
   * Left and right bounds of the place in the nested set place hierarchy
   */
  public final int left, right;
  
  public final String title, svgId, mapUrl;
  
  public Place(long id, long eventId, Long parentId, int left, int right, String title, String svgId, String mapUrl) {
    this.id = id;
    this.eventId = eventId;
    this.parentId = parentId;
    this.left = left;
    this.right = right;
    this.title = title;
    this.svgId = svgId;
    this.mapUrl = mapUrl;
  }
  
  @Override
  public int hashCode() {
    // Hashes the boxed id, so equal ids give equal hashes, which matches equals.
    return ((Long) id).hashCode();
  }

  @Override
  public boolean equals(Object o) {
    // Only the id is compared: two places with the same id but different titles, bounds or event
    // ids count as equal, e.g. in a HashSet.
    return (o instanceof Place) && ((Place) o).id == id;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private long mId;

    private long mEventId;

    private Long mParentId;

    private int mLeft, mRight;

    private String mTitle, mSvgId, mMapUrl;

    public Builder setId(long id) {
      mId = id;
      return this;
    }

    public Builder setEventId(long eventId) {
      mEventId = eventId;
      return this;
    }

    public Builder setParentId(Long parentId) {
      mParentId = parentId;
      return this;
    }

    public Builder setLeft(int left) {
      mLeft = left;
      return this;
    }

    public Builder setRight(int right) {
      mRight = right;
      return this;
    }

    public Builder setTitle(String title) {
      mTitle = title;
      return this;
    }

    public Builder setSvgId(String svgId) {
      mSvgId = svgId;
      return this;
    }

    public Builder setMapUrl(String mapUrl) {
      mMapUrl = mapUrl;
      return this;
    }

    /**
     * Unset bounds default to 0, and an unset parent id and strings to null.
     */
    public Place create() {
      return new Place(mId, mEventId, mParentId, mLeft, mRight, mTitle, mSvgId, mMapUrl);
    }
  }
}
