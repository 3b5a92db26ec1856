import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;

/**
 * Инкрементирует билд версии в файле build.txt.
 */
public class BuildVersionIncrement {

    public static void main(String... args) {
        System.out.println("Build version incrementer.");

        try {
            File inBuild = new File("build.txt");
            // On first run the file is seeded with 0, and no increment happens until the next run.
            if (!inBuild.exists()) {
                System.out.println("First start.");
                inBuild.createNewFile();
                FileWriter inBuildWriter = new FileWriter(inBuild);
                inBuildWriter.write("0");
                inBuildWriter.flush();
                inBuildWriter.close();
                System.out.println("Result: ok");
                return;
            }
            // Reads only the first whitespace-separated token; a non-numeric or empty file makes
            // nextLong throw, reported as an error with the file left as is.
            Scanner inBuildScanner = new Scanner(inBuild);
            long startBuildVersion = inBuildScanner.nextLong();
            inBuildScanner.close();
            // Opening the writer truncates the file, so the value must be read first.
            FileWriter inBuildWriter = new FileWriter(inBuild);
            inBuildWriter.write((++startBuildVersion)+"");
            inBuildWriter.flush();
            inBuildWriter.close();
            System.out.println("Build version: "+startBuildVersion+" Result: ok");
        } catch (Exception e) {
            System.err.println(e.toString());
            System.out.println("Result: error");
        }
    }
}
