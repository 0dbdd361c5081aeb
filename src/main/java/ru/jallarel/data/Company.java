/*
 * Immutable company entry tied to an event by eventId. It holds a participation flag, text fields,
 * contact data, a logo URL and a single cachedPlaceTitles string. The Builder gathers values with
 * chained setters, and create() copies them into a new Company. Values never set stay 0, false or
 * null. No field is checked, so empty and null strings pass through unchanged.
 */
package ru.jallarel.data;

public class Company {

	public final long id;
	public final long eventId;
	/**
	 * Defaults to false when the builder's setter is never called.
	 */
	public final boolean participates;
	public final String name;
	public final String info;
	public final String details;
	public final String phone;
	public final String email;
	public final String site;
	public final String logoUrl;
	/**
	 * Kept as one string exactly as given; no format is imposed here.
	 */
	public final String cachedPlaceTitles;
	
	public Company(long id, long eventId, boolean participates, String name,
			String info, String details, String phone, String email,
			String site, String logoUrl, String cachedPlaceTitles) {
		super();
		this.id = id;
		this.eventId = eventId;
		this.participates = participates;
		this.name = name;
		this.info = info;
		this.details = details;
		this.phone = phone;
		this.email = email;
		this.site = site;
		this.logoUrl = logoUrl;
		this.cachedPlaceTitles = cachedPlaceTitles;
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static class Builder {
		
		private long mId;
		private long mEventId;
		private boolean mParticipates;
		private String mName;
		private String mInfo;
		private String mDetails;
		private String mPhone;
		private String mEmail;
		private String mSite;
		private String mLogoUrl;
		private String mCachedPlaceTitles;
		
		public Builder setId(long id) { 
			mId = id; 
			return this;
		}
		public Builder setEventId(long eventId) { 
			mEventId = eventId; 
			return this;
		}
		public Builder setParticipates(boolean participates) { 
			mParticipates = participates; 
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
		public Builder setDetails(String details) { 
			mDetails = details; 
			return this;
		}
		public Builder setEmail(String email) { 
			mEmail = email; 
			return this;
		}
		public Builder setPhone(String phone) { 
			mPhone = phone; 
			return this;
		}
		public Builder setSite(String site) { 
			mSite = site; 
			return this;
		}
		public Builder setLogoUrl(String logoUrl) { 
			mLogoUrl = logoUrl; 
			return this;
		}
		public Builder setCachedPlaceTitles(String cachedPlaceTitles) { 
			mCachedPlaceTitles = cachedPlaceTitles; 
			return this;
		}
		/**
		 * Arguments are positional and must follow the constructor's parameter order, which
		 * differs from the setter order (phone before email). Adding a field means updating both
		 * in step.
		 */
		public Company create() {
			return new Company( 
					mId, mEventId, mParticipates, mName, mInfo,
					mDetails, mPhone, mEmail, mSite, mLogoUrl,
					mCachedPlaceTitles );
		}
	}
	
}
