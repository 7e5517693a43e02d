// Stand-in for Forge's ModLoadingContext: keeps the extension points a mod registers.
package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    /** The launcher's side: what a mod registered for point, or null. */
    public <T> T getExtension(Class<T> point) {
        Supplier<?> extension = extensions.get(point);
        return extension == null ? null : point.cast(extension.get());
    }
}
