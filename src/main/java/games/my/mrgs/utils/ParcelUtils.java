/*
 * Rebuilds an object from marshalled bytes. The bytes are loaded into a Parcel rewound to the
 * start and read by the creator, and the Parcel is recycled even when reading throws.
 */
package games.my.mrgs.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelUtils
{
	public static Parcel obtainParcel(byte[] data)
	{
		final Parcel src = Parcel.obtain();
		src.unmarshall(data, 0, data.length);
		src.setDataPosition(0);

		return src;
	}

	public static <T> T unmarshall(byte[] data, Parcelable.Creator<T> creator)
	{
		final Parcel src = obtainParcel(data);

		final T obj;
		try
		{
			obj = creator.createFromParcel(src);
		}
		finally
		{
			src.recycle();
		}

		return obj;
	}
}
