/*
 * Stand-in for another maker's library class that no registry serves. The project only passes it
 * to the launcher in an Intent, so it holds a package name and a layout, and is Parcelable.
 */
package mobi.intuitit.android.widget;

import android.os.Parcel;
import android.os.Parcelable;

public class MySimpleRemoteViews implements Parcelable {
	private final String mPackage;
	private final int mLayoutId;

	public MySimpleRemoteViews(String packageName, int layoutId) {
		mPackage = packageName;
		mLayoutId = layoutId;
	}

	public String getPackage() {
		return mPackage;
	}

	public int getLayoutId() {
		return mLayoutId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPackage);
		dest.writeInt(mLayoutId);
	}

	public static final Parcelable.Creator<MySimpleRemoteViews> CREATOR = new Parcelable.Creator<MySimpleRemoteViews>() {
		@Override
		public MySimpleRemoteViews createFromParcel(Parcel source) {
			return new MySimpleRemoteViews(source.readString(), source.readInt());
		}

		@Override
		public MySimpleRemoteViews[] newArray(int size) {
			return new MySimpleRemoteViews[size];
		}
	};
}
