package com.lorrito.elfsdk.cache.lib;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

// Forwards to Files.walk with an explicit option array.
public final class CacheNet$$ExternalSyntheticAPIConversion0 {
    public static Stream walk(Path location, FileVisitOption[] options) throws IOException {
        // Same result as Files.walk, with the caller's options passed unchanged.
        return Files.walk(location,options);
    }
}
