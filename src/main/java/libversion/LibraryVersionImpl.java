/*
 * Immutable value holding a library name and version, with value equality against any
 * LibraryVersion and a readable toString.
 */
package libversion;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class LibraryVersionImpl extends LibraryVersion {
    public final String libraryName;
    public final String version;

    public LibraryVersionImpl(String libraryName, String version) {
        // Both fields are rejected when null, each with a message naming the field, so the
        // accessors never return null.
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        } else {
            this.libraryName = libraryName;
            if (version == null) {
                throw new NullPointerException("Null version");
            } else {
                this.version = version;
            }
        }
    }

    @Override
    @Nonnull
    public String libraryName() {
        return this.libraryName;
    }

    @Override
    @Nonnull
    public String version() {
        return this.version;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof LibraryVersion) {
            LibraryVersion other = (LibraryVersion)o;
            return this.libraryName.equals(other.libraryName()) && this.version.equals(other.version());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Mixes the two string hashes with the constant 1000003: the name hash is XORed with it
        // and multiplied by it, then XORed with the version hash, so equal pairs hash equally.
        return (this.libraryName.hashCode() ^ 1000003) * 1000003 ^ this.version.hashCode();
    }

    @Override
    public String toString() {
        String name = this.libraryName;
        String ver = this.version;
        // Builds LibraryVersion{libraryName=..., version=...}; the capacity is only a size hint.
        StringBuilder builder = new StringBuilder(26 + String.valueOf(name).length() + String.valueOf(ver).length());
        builder.append("LibraryVersion{libraryName=");
        builder.append(name);
        builder.append(", version=");
        builder.append(ver);
        builder.append("}");
        return builder.toString();
    }
}
