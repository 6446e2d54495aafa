/*
 * Unpacks the AAR archives named in two list files and feeds them to one aapt run. main calls
 * unpack for the main list, which fills the resource-folder and package lists. It then calls
 * unpack for the test list with null lists, so test AARs add classes only. unpack calls extract on
 * each AAR, on its classes.jar and on each jar under libs. main then builds the aapt command from
 * what was collected and throws when aapt exits nonzero.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step (run by exec-maven-plugin): Maven puts no AAR on a class path, so this unpacks each AAR
 * listed by dependency:build-classpath, copies its classes into target/classes (test-scope AARs into
 * target/test-classes), and runs aapt over the app's and the AARs' resources to make R and resources.ap_.
 * Usage: java build/Aapt.java <target dir> <framework-res.apk> <R source dir> <resources.ap_>
 */
public class Aapt {

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path gen = Path.of(args[2]);
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        unpack(target, "aars.txt", target.resolve("classes"), resDirs, packages);
        unpack(target, "aars-test.txt", target.resolve("test-classes"), null, null);

        Files.createDirectories(gen);
        // The app's res folder comes first, and aapt lets earlier -S folders win a clash, so app
        // resources override AAR ones; --auto-add-overlay lets the later folders add resources the
        // app lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", args[1], "-S", "src/main/res"));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // The AAR packages are joined with colons, e.g. two AARs give "a.b:c.d", so aapt writes an
        // R class in each of those packages as well as the app's.
        cmd.addAll(List.of("-A", "src/main/assets", "--extra-packages", String.join(":", packages),
                "-J", gen.toString(), "-F", args[3]));
        // inheritIO sends aapt's output to the build log, and waitFor blocks until aapt ends, so
        // the exit code below is final.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) {
            throw new IllegalStateException("aapt failed: " + rc);
        }
    }

    private static void unpack(Path target, String list, Path classes, List<String> resDirs, List<String> packages)
            throws IOException {
        Path listFile = target.resolve(list);
        if (!Files.exists(listFile)) {
            return;
        }
        // The list holds AAR paths joined by the platform path separator; a missing or blank list
        // means no AARs, and nothing is created for it.
        String text = Files.readString(listFile).trim();
        if (text.isEmpty()) {
            return;
        }
        Files.createDirectories(classes);
        int n = 0;
        for (String aar : text.split(File.pathSeparator)) {
            // Each AAR gets its own folder: two different AARs may share a file name.
            Path dir = target.resolve("aar").resolve(list).resolve((n++) + "-" + Path.of(aar).getFileName());
            extract(Path.of(aar), dir);
            // extract skips paths that do not exist, so an AAR without classes.jar still
            // contributes resources. REPLACE_EXISTING lets a later jar overwrite a class copied
            // from an earlier one.
            extract(dir.resolve("classes.jar"), classes);
            File[] libs = dir.resolve("libs").toFile().listFiles();
            if (libs != null) {
                for (File lib : libs) {
                    extract(lib.toPath(), classes);
                }
            }
            if (resDirs != null && Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res").toString());
                // The first package="..." in the manifest is taken, and a package already listed
                // is not added twice; a res folder without AndroidManifest.xml makes readString
                // throw and stops the build.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
        }
    }

    private static void extract(Path zip, Path dest) throws IOException {
        if (!Files.exists(zip)) {
            return;
        }
        try (ZipFile file = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Directory entries need no copy, because createDirectories makes each file's
                // parents; META-INF entries never reach the class folder.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                Path out = dest.resolve(entry.getName()).normalize();
                Files.createDirectories(out.getParent());
                try (InputStream in = file.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
