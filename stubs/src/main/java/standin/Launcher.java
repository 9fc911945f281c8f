// Stand-in for the Paper server: loads the plugin on the class path and runs the console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Enables the plugin named by plugin.yml with its data folder under ./plugins, runs 20 ticks a
 * second, dispatches each line of standard input as a console command, and disables the plugin
 * when input ends.
 */
public final class Launcher {
    private static final String END = "\u0000end";

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.createWorld("world");
        Plugin plugin = server.getPluginManager().loadPlugin(Launcher.class.getClassLoader());
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception ex) {
                server.getLogger().warning("Console input failed: " + ex.getMessage());
            }
            lines.add(END);
        }, "console");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.equals(END)) {
                    server.getPluginManager().disablePlugin(plugin);
                    return;
                }
                if (!line.isBlank()) server.dispatchCommand(server.getConsoleSender(), line);
            }
            server.tick();
            Thread.sleep(50L);
        }
    }
}
