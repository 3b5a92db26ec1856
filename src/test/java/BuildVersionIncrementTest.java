import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class BuildVersionIncrementTest {

    @Test
    public void seedsThenIncrementsInWorkingFolder() throws Exception {
        // A fresh folder, so build.txt is absent on the first run.
        File dir = Files.createTempDirectory("build-version").toFile();
        // Runs in a separate JVM with the temp folder as its working directory and the test's own
        // class path.
        Process first = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "BuildVersionIncrement")
                .directory(dir).inheritIO().start();
        assertEquals(0, first.waitFor());
        // The first run seeds "0" and the second raises it to "1". The file holds just the digits,
        // with no newline.
        assertEquals("0", new String(Files.readAllBytes(new File(dir, "build.txt").toPath())));
        Process second = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "BuildVersionIncrement")
                .directory(dir).inheritIO().start();
        assertEquals(0, second.waitFor());
        assertEquals("1", new String(Files.readAllBytes(new File(dir, "build.txt").toPath())));
    }
}
