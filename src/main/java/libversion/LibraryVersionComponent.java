/*
 * Builds Firebase components that add a LibraryVersion to the shared set of LibraryVersion values,
 * either from fixed strings or from a version read out of the Android Context when the container
 * creates the component.
 */
package libversion;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponent {

    public interface VersionExtractor<T> {
        String extract(T input);
    }

    public static Component<?> forVersion(String libraryName, String version) {
        return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
    }

    public static Component<?> createWithContext(
            String libraryName, VersionExtractor<Context> libraryVersionExtractor) {
        // The Context dependency is declared as required so that the container can supply it to
        // buildVersion inside the factory.
        return Component.intoSetBuilder(LibraryVersion.class)
                .add(Dependency.required(Context.class))
                .factory(container -> buildVersion(libraryName, libraryVersionExtractor, container))
                .build();
    }

    /**
     * The extractor reads the version from the Context that the container supplies.
     */
    public static LibraryVersion buildVersion(
            String libraryName, VersionExtractor<Context> libraryVersionExtractor, ComponentContainer c) {
        return LibraryVersion.create(
                libraryName, libraryVersionExtractor.extract(c.get(Context.class)));
    }
}
