/*
 * Holds an immutable person attached to an event, optionally linked to a company, and a fluent
 * Builder to assemble one field at a time.
 */
package ru.jallarel.data;

public class Person {
  
  public final long id, eventId;
  
  public final String name, info;

  /**
   * Boxed so that a person without a company id can hold null; the company name and position are
   * separate strings stored as given.
   */
  public final Long companyId;
  
  public final String companyName, companyPosition;
  
  public final String phone, email, photoUrl;
  
  public Person(long id, long eventId, String name, String info, Long companyId, String companyName,
      String companyPosition, String phone, String email, String photoUrl) {
    this.id = id;
    this.eventId = eventId;
    this.name = name;
    this.info = info;
    this.companyId = companyId;
    this.companyName = companyName;
    this.companyPosition = companyPosition;
    this.phone = phone;
    this.email = email;
    this.photoUrl = photoUrl;
  }
  
  public static Builder builder() {
    return new Builder();
  }
  
  public static class Builder {
    private long mId;
    
    private long mEventId;
    
    private String mName;
    
    private String mInfo;
    
    private Long mCompanyId;
    
    private String mCompanyName;
    
    private String mCompanyPosition;
    
    private String mPhone;
    
    private String mEmail;
    
    private String mPhotoUrl;
    
    /**
     * Unlike the company id setter, these take primitive longs, so the id and event id can never
     * be null.
     */
    public Builder setId(long id) {
      mId = id;
      return this;
    }
    
    public Builder setEventId(long eventId) {
      mEventId = eventId;
      return this;
    }
    
    public Builder setName(String name) {
      mName = name;
      return this;
    }
    
    public Builder setInfo(String info) {
      mInfo = info;
      return this;
    }
    
    /**
     * Null is kept as is and reaches the created Person unchanged.
     */
    public Builder setCompanyId(Long companyId) {
      mCompanyId = companyId;
      return this;
    }
    
    public Builder setCompanyName(String companyName) {
      mCompanyName = companyName;
      return this;
    }
    
    public Builder setCompanyPosition(String companyPosition) {
      mCompanyPosition = companyPosition;
      return this;
    }
    
    public Builder setPhone(String phone) {
      mPhone = phone;
      return this;
    }
    
    public Builder setEmail(String email) {
      mEmail = email;
      return this;
    }
    
    public Builder setPhotoUrl(String photoUrl) {
      mPhotoUrl = photoUrl;
      return this;
    }
    
    /**
     * Each call builds a new Person from the current values, with unset strings and company id as
     * null and unset ids as 0, so the builder can be reused.
     */
    public Person create() {
      return new Person(mId, mEventId, mName, mInfo, mCompanyId, mCompanyName,
          mCompanyPosition, mPhone, mEmail, mPhotoUrl);
    }
  }
}
