package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An error handed to SDK callbacks: a code and a message.
 */
public class MRGSError {
    private final int code;
    @Nullable
    private final String message;

    public MRGSError(int code, @Nullable String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSError{code=" + code + ", message='" + message + "'}";
    }
}
