/*
 * Process-wide holder of a set of LibraryVersion values, created lazily by getInstance with
 * double-checked locking on the volatile instance field.
 */
package libversion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LibraryVersionRegistry {

    public static volatile LibraryVersionRegistry instance;

    public final Set<LibraryVersion> libraries;

    public LibraryVersionRegistry() {
        libraries = new HashSet<>();
    }

    public static LibraryVersionRegistry getInstance() {
        LibraryVersionRegistry localRef = instance;
        if (localRef != null) {
            return localRef;
        }

        synchronized (LibraryVersionRegistry.class) {
            localRef = instance;
            if (localRef == null) {
                localRef = instance = new LibraryVersionRegistry();
            }
            return localRef;
        }
    }

    public Set<LibraryVersion> getLibraries() {
        // Returns a read-only view over the live set, so later additions show through it.
        synchronized (libraries) {
            return Collections.unmodifiableSet(libraries);
        }
    }
}
