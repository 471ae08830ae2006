/*
 * Runs the ODDParallel program as a separate JVM with a JSON list of URLs and a crawler path, then
 * checks its combined output. One test serves pages from a local HTTP server, including a missing,
 * a slow and a very large page. The other test points the program at a crawler that does not
 * exist.
 */
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

class ODDParallelTest {
    @TempDir
    Path dir;

    String run(String oddPath, List<String> urls) throws Exception {
        // Writes the URL list as JSON into the per-test temporary directory; the program receives
        // this file's path as its only argument.
        Path json = Files.writeString(dir.resolve("urls.json"), new com.google.gson.Gson().toJson(urls));
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dodd.path=" + oddPath, "ODDParallel", json.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        // Kills the child if the wait ran out, so a hung program does not outlive the test; the
        // assertion after it still reports the timeout.
        p.destroyForcibly();
        assertTrue(ended, "program did not end");
        return Files.readString(dir.resolve("out.txt"));
    }

    static int count(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so the piece count minus one is the number of
        // matches: "abab" split on "b" gives "a", "a", "" and so 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void scansEveryUrlInTenThreads() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow handler run beside the others instead of blocking them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String page = "<a href=\"../\">up</a><a href=\"?C=M\">sort</a><a href=\"f.txt\">f</a>"
                    + (path.equals("/d0/") ? "<a href=\"sub/\">sub</a>" : "")
                    + (path.equals("/d1/") ? IntStream.range(0, 4000).mapToObj(n -> "<a href=\"" + n + ".txt\">f</a>")
                    .collect(Collectors.joining()) : "");
            // A length of 0 selects chunked encoding, so the body can be any size.
            exchange.sendResponseHeaders(path.equals("/missing/") ? 404 : 200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                // Only for /slow/, sends one space per second for up to 30 seconds, flushing so
                // each byte reaches the client.
                for (int s = 0; path.equals("/slow/") && s < 30; s++) {
                    body.write(' ');
                    body.flush();
                    Thread.sleep(1000);
                }
                body.write(page.getBytes());
            } catch (Exception e) {
                // The client may drop the connection mid-write; closing ends the exchange cleanly.
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            urls.add(base + "d" + i + "/");
        }
        urls.add(base + "missing/");
        urls.add(base + "slow/");
        String out = run("stubs/OpenDirectoryDownloader", urls);
        server.stop(0);

        // Twelve URLs over ten threads: threads 0 to 8 take one index each, and the last takes 9
        // to 11, matching "3/3" below.
        assertEquals(List.of("0-0", "1-1", "2-2", "3-3", "4-4", "5-5", "6-6", "7-7", "8-8", "9-11"),
                out.lines().filter(line -> line.matches("\\d+-\\d+")).toList());
        for (int i = 0; i < 10; i++) {
            assertEquals(1, count(out, base + "d" + i + "/f.txt"), out);
        }
        assertEquals(1, count(out, base + "d0/sub/f.txt"), out);
        // More output than a pipe holds
        assertEquals(1, count(out, base + "d1/3999.txt"), out);
        assertTrue(out.contains("standard error of the command (if any):\n\n" + base + "missing/: HTTP Error 404"), out);
        assertTrue(out.contains("timed out on URL: " + base + "slow/"), out);
        assertTrue(out.contains("Thread 10 has completed 3/3 of its tasks"), out);
        assertEquals(10, count(out, "Thread Execution Finished."), out);
    }

    @Test
    void crawlerThatCannotStartEndsEachPass() throws Exception {
        // The crawler path does not exist, so each of the two URLs should report one start error
        // while all ten threads still finish.
        String out = run(dir.resolve("absent").toString(), List.of("http://127.0.0.1:9/a/", "http://127.0.0.1:9/b/"));
        assertEquals(2, count(out, "An error occurred while executing the process"), out);
        assertEquals(10, count(out, "Thread Execution Finished."), out);
    }
}
