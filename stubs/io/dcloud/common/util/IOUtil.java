package io.dcloud.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the uni-app runtime's stream helper.
 */
public class IOUtil {
    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String toString(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
