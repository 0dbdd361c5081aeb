/*
 * Immutable event with name, description, time span, contacts, address, optional GPS position and
 * logo URL. The constructor rejects a null or empty name. The Builder keeps every value boxed and
 * holds latitude and longitude separately. create() makes a GPSCoordinates only when both are
 * present, then unboxes id and the two times into the constructor's long parameters. Those three
 * must therefore be set before create(), or a NullPointerException is thrown.
 */
package ru.jallarel.data;

public class Event {
	
	public final long id;
	public final String name;
	public final String info;
	public final long timeStart;
	public final long timeEnd;
	public final String phone;
	public final String email;
	public final String address;
	/**
	 * Null when the builder lacked either latitude or longitude.
	 */
	public final GPSCoordinates coordinates;
	public final String logoUrl;
	
	public Event(long id, String name, String info, long timeStart,
			long timeEnd, String phone, String email, String address,
			GPSCoordinates coordinates, String logoUrl) {
		// Only the exact empty string is rejected; a whitespace-only name such as " " passes.
		if ( name == null || "".equals(name) ) throw new IllegalArgumentException("Argument 'name' must not be null nor empty");
		this.id = id;
		this.name = name;
		this.info = info;
		this.timeStart = timeStart;
		this.timeEnd = timeEnd;
		this.phone = phone;
		this.email = email;
		this.address = address;
		this.coordinates = coordinates;
		this.logoUrl = logoUrl;
	}

	public static Builder builder() {
		return new Builder();
	}
	
	public static class Builder {
		
		/**
		 * Boxed so an unset value is null; create() unboxes it, so leaving it null makes create()
		 * throw.
		 */
		private Long mId;
		private String mName; 
		private String mInfo;
		private Long mTimeStart;
		private Long mTimeEnd;
		private String mPhone;
		private String mEmail;
		private String mAddress;
		/**
		 * Kept apart so they can be set one at a time; setGpsCoordinates sets or clears both
		 * together.
		 */
		private Double mGpsLatitude;
		private Double mGpsLongitude;
		private String mLogoUrl;
		
		public Builder() {
			super();
		}
		
		public Builder setId(Long id) { 
			mId = id; 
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
		public Builder setTimeStart(Long timeStart) { 
			mTimeStart = timeStart; 
			return this;
		}
		public Builder setTimeEnd(Long timeEnd) { 
			mTimeEnd = timeEnd; 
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
		public Builder setAddress(String address) { 
			mAddress = address; 
			return this;
		}
		public Builder setGpsLatitude(Double gpsLatitude) { 
			mGpsLatitude = gpsLatitude; 
			return this;
		}
		public Builder setGpsLongitude(Double gpsLongitude) { 
			mGpsLongitude = gpsLongitude; 
			return this;
		}
		public Builder setLogoUrl(String logoUrl) { 
			mLogoUrl = logoUrl; 
			return this;
		}
		public Builder setGpsCoordinates(GPSCoordinates coord) {
			// A null argument clears both parts, so create() yields null coordinates.
			if ( coord == null ) {
				mGpsLatitude = null;
				mGpsLongitude = null;
			} else {
				mGpsLatitude = coord.latitude;
				mGpsLongitude = coord.longitude; 
			}
			return this;
		}
		public Event create() {
			GPSCoordinates coordinates;
			// A partial pair is dropped: with only latitude set, coordinates stay null.
			if ( mGpsLatitude != null && mGpsLongitude != null ) {
				coordinates = new GPSCoordinates(mGpsLatitude, mGpsLongitude);
			} else {
				coordinates = null;
			}
			// The constructor's name check runs here, so create() throws IllegalArgumentException
			// if the name was never set or was set to "".
			return new Event(mId, mName, mInfo, mTimeStart, mTimeEnd, mPhone, mEmail, mAddress, coordinates, mLogoUrl);
		}
	
	}
	
	
}
