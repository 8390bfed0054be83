/*
 * Supplies a user-agent string built from library versions. The component's factory takes the
 * container's LibraryVersion set and formats it once at construction, and getUserAgent appends
 * whatever the registry holds at call time.
 */
package libversion;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class UserAgentComponent implements UserAgentSource {
    public final String userAgent;
    public final LibraryVersionRegistry registry;

    public UserAgentComponent(Set<LibraryVersion> libraries, LibraryVersionRegistry registry) {
        this.userAgent = formatLibraries(libraries);
        this.registry = registry;
    }

    public static Component<UserAgentSource> getComponent() {
        return Component.builder(UserAgentSource.class)
                .add(Dependency.setOf(LibraryVersion.class))
                .factory(c -> createComponent(c))
                .build();
    }

    public static UserAgentSource createComponent(ComponentContainer container) {
        return new UserAgentComponent(container.setOf(LibraryVersion.class), LibraryVersionRegistry.getInstance());
    }

    /**
     * Joins the entries as name/version, separated by single spaces, in set iteration order; e.g.
     * {a 1, b 2} gives "a/1 b/2", and an empty set gives an empty string.
     */
    public static String formatLibraries(Set<LibraryVersion> libraries) {
        StringBuilder userAgent = new StringBuilder();
        Iterator<LibraryVersion> iterator = libraries.iterator();
        while (iterator.hasNext()) {
            LibraryVersion lib = iterator.next();
            userAgent.append(lib.libraryName())
                    .append('/')
                    .append(lib.version());
            if (iterator.hasNext()) {
                userAgent.append(' ');
            }
        }
        return userAgent.toString();
    }

    @Override
    public String getUserAgent() {
        // Registry entries are formatted on each call and appended after a space; with none, the
        // cached string is returned as is.
        if (registry.getLibraries().isEmpty()) {
            return userAgent;
        } else {
            return userAgent + " " + formatLibraries(registry.getLibraries());
        }
    }
}
