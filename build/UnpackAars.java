/*
 * Build step: unpacks the classes.jar of every AAR in a folder into a class output folder, since
 * Maven puts no AAR on a class path. Run as: java build/UnpackAars.java <aar folder> <out folder>
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnpackAars {
    public static void main(String[] args) throws Exception {
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        Path out = Path.of(args[1]);
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry jar = zip.getEntry("classes.jar");
                if (jar == null) continue;
                byte[] bytes;
                try (InputStream in = zip.getInputStream(jar)) { bytes = in.readAllBytes(); }
                try (ZipInputStream classes = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                    for (ZipEntry e; (e = classes.getNextEntry()) != null; ) {
                        Path target = out.resolve(e.getName()).normalize();
                        if (e.isDirectory() || !target.startsWith(out) || e.getName().startsWith("META-INF/")) continue;
                        Files.createDirectories(target.getParent());
                        Files.copy(classes, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
