/*
 * Holds one immutable news article of an event, with a fluent Builder that collects the fields one
 * at a time and creates the article at the end.
 */
package ru.jallarel.data;

public class NewsArticle {

  public final long id, eventId, date;
  
  public final String title, subtitle, text, imageUrl, thumbUrl;

  /**
   * The thumbnail URL parameter comes before the image URL here, unlike the order of the field
   * declaration.
   */
  public NewsArticle(long id, long eventId, long date, String title, String subtitle, String text, String thumbUrl, String imageUrl) {
    this.id = id;
    this.eventId = eventId;
    this.date = date;
    this.title = title;
    this.subtitle = subtitle;
    this.text = text;
    this.thumbUrl = thumbUrl;
    this.imageUrl = imageUrl;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    
    private long mId;
    
    private long mEventId;
    
    private long mDate;
    
    private String mTitle;
    
    private String mSubtitle;
    
    private String mText;
    
    private String mThumbUrl;
    
    private String mImageUrl;

    /**
     * The setters for id, event id and date take a boxed Long and unbox it into a primitive field,
     * so passing null throws a NullPointerException.
     */
    public Builder setId(Long id) {
      mId = id;
      return this;
    }

    public Builder setEventId(Long eventId) {
      mEventId = eventId;
      return this;
    }

    public Builder setDate(Long date) {
      mDate = date;
      return this;
    }

    public Builder setTitle(String title) {
      mTitle = title;
      return this;
    }

    public Builder setSubtitle(String subtitle) {
      mSubtitle = subtitle;
      return this;
    }

    public Builder setText(String text) {
      mText = text;
      return this;
    }

    public Builder setThumbUrl(String thumbUrl) {
      mThumbUrl = thumbUrl;
      return this;
    }

    public Builder setImageUrl(String imageUrl) {
      mImageUrl = imageUrl;
      return this;
    }
    
    /**
     * Fields that were never set are passed on as 0 or null, and the builder can be reused for
     * further articles.
     */
    public NewsArticle create() {
      return new NewsArticle(mId, mEventId, mDate, mTitle, mSubtitle, mText, mThumbUrl, mImageUrl);
    }
  }
}
