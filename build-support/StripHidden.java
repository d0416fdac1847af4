/*
 * Makes compile-only copies of framework classes with chosen methods removed. For each spec after
 * the two paths, it reads the named class's bytes from the jar and runs them through an ASM
 * reader-visitor-writer chain that drops every method matching the spec's name and descriptor. It
 * writes the result under OUT_DIR at the class's jar path. Each spec starts again from the jar's
 * bytes, so a class named in two specs ends up with only the last spec's method removed.
 */
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

/**
 * Compile-time only: copies framework classes from android-all with named hidden methods left
 * out, into a folder that comes before android-all on the compile class path. android-all is the
 * framework as built, with the methods the SDK hides (Context.getUserId() returns int there), so
 * an app method of the same name and another return type would not compile against it.
 * Usage: java -cp asm.jar StripHidden.java ANDROID_ALL_JAR OUT_DIR class#method#descriptor...
 */
public class StripHidden {
    public static void main(String[] args) throws Exception {
        try (ZipFile jar = new ZipFile(args[0])) {
            for (int i = 2; i < args.length; i++) {
                String[] spec = args[i].split("#");
                // Dots become slashes to form the jar entry, so android.content.Context becomes
                // android/content/Context.class; a nested class must be given with its $ name.
                String entry = spec[0].replace('.', '/') + ".class";
                byte[] original;
                // A class that is not in the jar gives a null entry, and the run stops with an
                // exception.
                try (InputStream in = jar.getInputStream(jar.getEntry(entry))) {
                    original = in.readAllBytes();
                }
                // Flags 0 recompute no frames or max sizes; dropping whole methods leaves the
                // bytecode of the kept methods unchanged, so their existing frames stay valid.
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(original).accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                     String signature, String[] exceptions) {
                        // Name and descriptor must both match, so overloads with other descriptors
                        // are kept; returning null tells ASM to skip the method and its body
                        // entirely.
                        if (name.equals(spec[1]) && descriptor.equals(spec[2])) {
                            return null;
                        }
                        return super.visitMethod(access, name, descriptor, signature, exceptions);
                    }
                }, 0);
                // The output mirrors the jar's path, so OUT_DIR works as a class-path root ahead
                // of the jar.
                Path out = Path.of(args[1], entry);
                Files.createDirectories(out.getParent());
                Files.write(out, writer.toByteArray());
            }
        }
    }
}
