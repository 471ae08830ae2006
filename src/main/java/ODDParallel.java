/*
 * Reads a JSON array of URL strings from the file named by the first argument, splits it into ten
 * consecutive slices and starts one thread per slice. Each thread runs an external command once
 * per URL, in order, drains the command's output and error streams on helper threads, and prints
 * the results. Threads share only read-only views of the one parsed list.
 */
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ODDParallel implements Runnable{
    private Thread t;
    private String threadName;
    private List<String> urls;
    private int current_index;
    /**
     * Keeps the given list as is; main passes a subList view of the parsed list, and run only
     * reads from it.
     */
    ODDParallel(String name, List<String> inUrls){
        threadName = name;
        urls = inUrls;
    }
    /**
     * One process is launched per URL and waited for up to 20 seconds; a failure or interrupt for
     * one URL is printed, and the loop moves on to the next URL.
     */
    public void run() {
        int i = 0;
        while(i < urls.size()) {
            Process proc = null; // Initialize process object outside try-catch block for finally access.

            try {
                String current_url = urls.get(i);
                System.out.println(threadName + " is beginning to read URL: " + current_url);

                Runtime rt = Runtime.getRuntime();
                // The odd.path system property overrides the default executable path; the other
                // arguments are the same for every URL.
                String[] commands = {System.getProperty("odd.path", "/opt/tools/OpenDirectoryDownloader-3.1.0.1-linux-x64/OpenDirectoryDownloader"),
                        "--url", current_url, "--timeout", "4", "--threads", "10", "--no-reddit" ,"--quit", "--fast-scan"};

                proc = rt.exec(commands);

                BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                // Read both streams while the command runs, so that a full pipe cannot block it
                FutureTask<List<String>> output = new FutureTask<>(() -> stdInput.lines().toList());
                FutureTask<List<String>> errors = new FutureTask<>(() -> stdError.lines().toList());
                new Thread(output).start();
                new Thread(errors).start();

                // Wait for the command to complete
                boolean finished = proc.waitFor(20, TimeUnit.SECONDS);
                // On timeout the process is destroyed, and the output captured so far is never
                // printed.
                if (!finished) {
                    proc.destroy(); // Terminate the process
                    System.out.println(threadName + " timed out on URL: " + current_url);
                } else {
                    System.out.println("Here is the standard output of the command:\n");
                    // get() blocks until the helper thread has read the stream to its end.
                    for (String s : output.get()) {
                        System.out.println(threadName + s);
                    }

                    // Read any errors from the attempted command
                    System.out.println("Here is the standard error of the command (if any):\n");
                    for (String s : errors.get()) {
                        System.out.println(s);
                    }
                }
                System.out.println(threadName + " has completed " + (i + 1) + "/" + urls.size() + " of its tasks");

                // Pauses two seconds between launches; an interrupt here is caught below, and the
                // loop still continues with the next URL.
                Thread.sleep(2000);
            }
            catch (IOException | ExecutionException e) {
                System.out.println("An error occurred while executing the process");
                e.printStackTrace();
            } catch (InterruptedException e) {
                System.out.println("The thread was interrupted");
                e.printStackTrace();
            } finally {
                // proc is still null if exec threw; otherwise this destroys the process whether
                // the pass succeeded or not.
                if (proc != null) {
                    proc.destroy(); // Ensure the process is terminated in case of an exception
                }
                // The index advances once per pass, also after an exception.
                i++;
            }


        }
        System.out.println("Thread Execution Finished.");
    }

    public void start(){
        System.out.println("Starting " +  threadName);
        // The null check ties each instance to at most one thread; a second call only prints the
        // message.
        if (t == null) {
            t = new Thread (this, threadName);
            t.start ();
        }
    }
    public static void main(String[] args) throws IOException {
        Gson gson = new Gson();

        // args[0] must name a file holding a JSON array of strings.
        String path = args[0];
        JsonReader reader = new JsonReader(new FileReader(path));

        TypeToken<List<String>> urlList = new TypeToken<>() {
        };

        List<String> url_list = gson.fromJson(reader, urlList);
        reader.close();

        int max_number_of_threads = 10;

        // Split the URL list into consecutive chunks, one per thread
        int start_index = 0;

        for (int i = 1; i <= max_number_of_threads; i++){
            // Each of the first nine threads gets size/10 URLs. For example, 25 URLs give a chunk
            // of 2, so thread 1 takes indexes 0-1 and thread 9 takes 16-17. With fewer than ten
            // URLs the chunk is 0, end_index is -1, and those threads get empty lists.
            int end_index = i*(url_list.size() / max_number_of_threads) - 1;
            // The last thread also takes the remainder of the list
            if (i == max_number_of_threads) {
                // Continuing the 25-URL example, thread 10 takes indexes 18-24, which is seven
                // URLs.
                end_index = url_list.size() - 1;
            }
            System.out.println(start_index + "-" + end_index);
            // subList excludes its end index, hence the +1.
            List<String> list_of_tasks_for_thread = url_list.subList(start_index, end_index + 1);
            new ODDParallel("Thread "+ i, list_of_tasks_for_thread).start();
            start_index = end_index + 1;
        }
    }
}
