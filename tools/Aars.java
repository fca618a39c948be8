import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by Maven with java's source launcher), since AARs ship no R classes and Maven
 * puts none on a class path.
 * Args: folder of .aar files, class output folder, folder for generated R sources, main sources.
 * Each AAR's classes.jar is unpacked into the class output; each AAR's R.txt becomes its
 * package's R class, unless the main sources hold that R. Ids are made up: unique and in the app
 * range, as View.setTag needs; styleable indices and arrays are kept as given.
 */
public class Aars {
    public static void main(String[] args) throws IOException {
        Path classes = Path.of(args[1]), gen = Path.of(args[2]), src = Path.of(args[3]);
        Pattern pkgAttr = Pattern.compile("package=\"([^\"]+)\"");
        int next = 0x7f7f0000;
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(Path.of(args[0]), "*.aar")) {
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry jar = zip.getEntry("classes.jar");
                    if (jar != null) unpack(zip.getInputStream(jar), classes);
                    ZipEntry rTxt = zip.getEntry("R.txt");
                    Matcher m = pkgAttr.matcher(read(zip, zip.getEntry("AndroidManifest.xml")));
                    if (rTxt == null || !m.find()) continue;
                    String pkg = m.group(1), dir = pkg.replace('.', '/');
                    if (Files.exists(src.resolve(dir + "/R.java"))) continue;
                    Map<String, StringBuilder> types = new TreeMap<>();
                    for (String line : read(zip, rTxt).split("\n")) {
                        String[] f = line.trim().split(" ", 4);
                        if (f.length < 4) continue;
                        String value = f[0].equals("int[]") || f[1].equals("styleable")
                                ? f[3] : "0x" + Integer.toHexString(next++);
                        types.computeIfAbsent(f[1], k -> new StringBuilder())
                                .append("        public static ").append(f[0]).append(' ')
                                .append(f[2]).append(" = ").append(value).append(";\n");
                    }
                    if (types.isEmpty()) continue;
                    StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
                    types.forEach((type, fields) -> out.append("    public static final class ").append(type)
                            .append(" {\n").append(fields).append("    }\n"));
                    Path file = gen.resolve(dir + "/R.java");
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, out.append("}\n"));
                }
            }
        }
    }

    private static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void unpack(InputStream jar, Path dest) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(jar)) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (!e.getName().endsWith(".class") || e.getName().contains("module-info")) continue;
                Path out = dest.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(zis, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
