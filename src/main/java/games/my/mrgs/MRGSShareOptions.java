package games.my.mrgs;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * What to share: title, subject, text, file paths and e-mail recipients.
 */
public abstract class MRGSShareOptions implements Parcelable {

    @Nullable
    public abstract String getTitle();

    @Nullable
    public abstract String getSubject();

    @Nullable
    public abstract String getText();

    @NonNull
    public abstract List<String> getFiles();

    @NonNull
    public abstract List<String> getEmailRecipients();
}
