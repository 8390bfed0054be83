package libversion;

import com.google.auto.value.AutoValue;

import javax.annotation.Nonnull;

@AutoValue
public abstract class LibraryVersion {

    /** Factory method for creating a LibraryVersion object. */
    public static LibraryVersion create(String libraryName, String version) {
        // Throws NullPointerException when either argument is null.
        return new LibraryVersionImpl(libraryName, version);
    }

    /** The library's name. */
    @Nonnull
    public abstract String libraryName();

    /** The library's version string. */
    @Nonnull
    public abstract String version();
}
