/*
 * Saves a ListView's scroll state as the first visible adapter position plus that row's top
 * offset, and restores it later. Being Parcelable, it can be kept in a Bundle across recreation.
 */
package ru.jallarel;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ListView;

public class ScrollInfo implements Parcelable {
	public final int position;
	public final int y;
	
	public ScrollInfo( int position, int y ) {
		this.position = position;
		this.y = y;
	}

	public static final Parcelable.Creator<ScrollInfo> CREATOR = new Parcelable.Creator<ScrollInfo>() {
			@Override
			public ScrollInfo createFromParcel(Parcel in) {
				return in == null ? null : new ScrollInfo(in);
			}

			@Override
			public ScrollInfo[] newArray(int size) {
				return new ScrollInfo[size];
			}
		};
	
	/**
	 * Fields must be read in the same order writeToParcel writes them: position, then y.
	 */
	ScrollInfo( Parcel in ) {
		position = in.readInt();
		y = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(position);
		out.writeInt(y);
	}

	/**
	 * y is in pixels and is negative when the first row is partly scrolled off the top; it is 0
	 * when the list has no children yet.
	 */
	public static ScrollInfo getScrollInfo( ListView lv ) {
		return lv == null ? null 
				: new ScrollInfo( 
						lv.getFirstVisiblePosition(), 
						lv.getChildCount() > 0 ? lv.getChildAt(0).getTop() : 0 
				);
	}
	
	public void restoreScrollTo( ListView lv ) {
		if ( lv != null ) {
			// Puts the saved row y pixels below the list top, which reproduces the saved offset.
			lv.setSelectionFromTop(position, y);
		}
	}

}
