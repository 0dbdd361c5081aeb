/*
 * Immutable action belonging to an event: a title, a start time, an optional end time, and
 * optional section and place, each carried as an id plus a display name. The Builder collects
 * values through chained setters, and create() passes them to the constructor. Any value never set
 * stays 0 for primitives and null for objects. Nothing is validated on either path.
 */
package ru.jallarel.data;

public class Action {
	
	public final long id;
	public final long eventId;
	public final String title;
	public final long dateStart;
	/**
	 * Boxed, unlike dateStart, so it can hold null.
	 */
	public final Long dateEnd;
	/**
	 * Boxed so it can be null; sectionName is stored independently and is not checked against it.
	 */
	public final Long sectionId;
	public final String sectionName;
	public final Long placeId;
	public final String placeTitle;
	
	public Action(long id, long eventId, String title, long dateStart, Long dateEnd, Long sectionId, String sectionName, Long placeId, String placeTitle) {
		super();
		this.id = id;
		this.eventId = eventId;
		this.title = title;
		this.dateStart = dateStart;
		this.dateEnd = dateEnd;
		this.sectionId = sectionId;
		this.sectionName = sectionName;
		this.placeId = placeId;
		this.placeTitle = placeTitle;
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static class Builder {
		
		private long mId;
		private long mEventId;
		private String mTitle;
		private long mDateStart;
		private Long mDateEnd;
		private Long mSectionId;
		private String mSectionName;
		private Long mPlaceId;
		private String mPlaceTitle;
		
		public Builder setId(long id) { 
			mId = id; 
			return this;
		}
		public Builder setEventId(long eventId) { 
			mEventId = eventId; 
			return this;
		}
		public Builder setTitle(String title) { 
			mTitle = title; 
			return this;
		}
		public Builder setDateStart(long dateStart) { 
			mDateStart = dateStart; 
			return this;
		}
		public Builder setDateEnd(Long dateEnd) { 
			mDateEnd = dateEnd; 
			return this;
		}
		public Builder setSectionId(Long sectionId) { 
			mSectionId = sectionId; 
			return this;
		}
		public Builder setSectionName(String sectionName) { 
			mSectionName = sectionName; 
			return this;
		}
		public Builder setPlaceId(Long placeId) { 
			mPlaceId = placeId; 
			return this;
		}
		public Builder setPlaceTitle(String placeTitle) { 
			mPlaceTitle = placeTitle; 
			return this;
		}
		/**
		 * Each call builds a new Action from the current values, so one builder can be reused or
		 * changed between calls.
		 */
		public Action create() {
			return new Action( 
					mId, mEventId, mTitle, mDateStart, mDateEnd,
					mSectionId, mSectionName, mPlaceId, mPlaceTitle );
		}
	}
	
}
