package example;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the JS calls of the file named by -Dcalls (one JSON object a line) through
 * UniHost, under Robolectric, and prints what the modules produce.
 */
@RunWith(RobolectricTestRunner.class)
public class RunCalls {
    @Test
    public void run() throws Exception {
        UniHost host = new UniHost(System.out);
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    host.line(JSON.parseObject(line));
                }
            }
        } finally {
            if (host.server != null) {
                host.server.stop();
            }
        }
    }
}
