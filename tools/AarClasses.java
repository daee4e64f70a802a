import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Run with the JDK's single-file source launcher:
 *   java tools/AarClasses.java <dir with *.aar> <classes output dir> [<dir for extracted jars>]
 * Copies the content of classes.jar (and libs/*.jar) of every AAR into the output dir,
 * so that javac, kotlinc and surefire all see the classes (Maven puts no AAR on a class path;
 * maven-dependency-plugin cannot unpack AARs: "No such archiver: 'aar'").
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path aarDir = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Path jarsOut = args.length > 2 ? Paths.get(args[2]) : null;
        Files.createDirectories(out);
        if (jarsOut != null) Files.createDirectories(jarsOut);
        if (!Files.isDirectory(aarDir)) { System.out.println("[aar] no AAR dir " + aarDir); return; }
        List<Path> aars = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) { ds.forEach(aars::add); }
        Collections.sort(aars);
        int classes = 0;
        for (Path aar : aars) {
            String base = aar.getFileName().toString().replaceAll("\\.aar$", "");
            try (ZipFile zf = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zf.entries())) {
                    String n = e.getName();
                    if (!(n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) continue;
                    byte[] jar = zf.getInputStream(e).readAllBytes();
                    if (jarsOut != null) {
                        String jn = n.equals("classes.jar") ? base + ".jar" : base + "-" + n.substring(5);
                        Files.write(jarsOut.resolve(jn), jar);
                    }
                    try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jar))) {
                        ZipEntry je;
                        while ((je = zin.getNextEntry()) != null) {
                            String jn = je.getName();
                            if (je.isDirectory() || jn.equalsIgnoreCase("META-INF/MANIFEST.MF")) continue;
                            Path target = out.resolve(jn).normalize();
                            if (!target.startsWith(out)) throw new IOException("bad entry " + jn);
                            Files.createDirectories(target.getParent());
                            Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
                            if (jn.endsWith(".class")) classes++;
                        }
                    }
                }
            }
        }
        System.out.println("[aar] " + aars.size() + " AARs, " + classes + " classes -> " + out);
    }
}

