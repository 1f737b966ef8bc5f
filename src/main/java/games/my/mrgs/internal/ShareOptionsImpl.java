/*
 * Immutable share description of a title, subject, text, file list and email recipient list that
 * travels between components as a Parcelable. Instances come only from a Parcel, through CREATOR
 * and the private constructor. writeToParcel writes the fields in exactly the order the
 * constructor reads them, and the list getters return copies so callers cannot change the stored
 * lists.
 */
package games.my.mrgs.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSShareOptions;

import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ShareOptionsImpl extends MRGSShareOptions {

    /**
     * Android uses this to rebuild instances from a Parcel; it is the only way to create one.
     */
    @NonNull
    public static final Parcelable.Creator<ShareOptionsImpl> CREATOR
            = new Parcelable.Creator<ShareOptionsImpl>() {

        @Override
        public ShareOptionsImpl createFromParcel(Parcel in) {
            return new ShareOptionsImpl(in);
        }

        @Override
        public ShareOptionsImpl[] newArray(int size) {
            return new ShareOptionsImpl[size];
        }
    };

    @Nullable
    private final String title;
    @Nullable
    private final String subject;
    @Nullable
    private final String text;

    @NonNull
    private final List<String> files;
    @NonNull
    private final List<String> emailRecipients;

    @Override
    @NonNull
    public List<String> getEmailRecipients() {
        // A new list each call, so changes by the caller do not reach this object.
        return new ArrayList<>(this.emailRecipients);
    }

    @Override
    @NonNull
    public List<String> getFiles() {
        return new ArrayList<>(this.files);
    }

    @Override
    @Nullable
    public String getSubject() {
        return this.subject;
    }

    @Override
    @Nullable
    public String getText() {
        return this.text;
    }

    @Override
    @Nullable
    public String getTitle() {
        return this.title;
    }

    @NonNull
    public String toString() {
        return "MRGSShareOptions{"
                + "title='" + this.title + '\''
                + ", subject='" + this.subject + '\''
                + ", text='" + this.text + '\''
                + ", files=" + this.files
                + ", emailRecipients=" + this.emailRecipients
                + '}';
    }

    /**
     * The read order must match writeToParcel exactly; a Parcel has no field names, so any
     * mismatch would shift every later value.
     */
    private ShareOptionsImpl(Parcel in) {
        this.title = in.readString();
        this.subject = in.readString();
        this.text = in.readString();
        this.files = in.createStringArrayList();
        this.emailRecipients = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags apply.
        return 0;
    }

    /**
     * Strings first, then the two lists, in the same order the private constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.title);
        parcel.writeString(this.subject);
        parcel.writeString(this.text);
        parcel.writeStringList(this.files);
        parcel.writeStringList(this.emailRecipients);
    }
}
