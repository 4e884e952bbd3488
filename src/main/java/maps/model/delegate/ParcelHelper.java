package maps.model.delegate;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Reads and writes the values the delegates exchange. A Parcelable travels behind an int flag (0
 * for null, 1 otherwise), a boolean as an int (0 or 1) and an interface as its strong binder.
 */
public final class ParcelHelper {

	private ParcelHelper() {
	}

	public static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
		if (parcel.readInt() == 0) {
			return null;
		}
		return creator.createFromParcel(parcel);
	}

	public static void writeParcelable(Parcel parcel, Parcelable value) {
		if (value == null) {
			parcel.writeInt(0);
		} else {
			parcel.writeInt(1);
			value.writeToParcel(parcel, 0);
		}
	}

	/**
	 * Same format as writeParcelable, for a value in a reply.
	 */
	public static void writeParcelableResult(Parcel parcel, Parcelable value) {
		if (value == null) {
			parcel.writeInt(0);
		} else {
			parcel.writeInt(1);
			value.writeToParcel(parcel, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		}
	}

	public static void writeInterface(Parcel parcel, IInterface value) {
		parcel.writeStrongBinder(value == null ? null : value.asBinder());
	}

	public static void writeBoolean(Parcel parcel, boolean value) {
		parcel.writeInt(value ? 1 : 0);
	}

	public static boolean readBoolean(Parcel parcel) {
		return parcel.readInt() != 0;
	}

	/**
	 * Reads a list written with Parcel.writeList.
	 */
	public static ArrayList readList(Parcel parcel) {
		return parcel.readArrayList(ParcelHelper.class.getClassLoader());
	}
}
