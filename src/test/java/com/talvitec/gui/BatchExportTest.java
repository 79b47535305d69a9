/*
 * Runs the program's Main in a separate JVM, inside a temporary folder, with the given
 * command-line arguments, and checks its exit code, its output and the files it writes. Each test
 * first copies a two-template model into the folder. The export tests tell each file's format by
 * its first bytes.
 */
package com.talvitec.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The batch mode and the command line, run as the program is started. */
public class BatchExportTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String output;

    /**
     * The same java binary and classpath as this JVM, so the child sees the same classes; stderr
     * is merged so output holds every message.
     */
    private int run(String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "com.talvitec.gui.Main";
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    private String model() throws IOException {
        // Copied fresh for each test; relative output names resolve against this folder, where the
        // child process runs.
        File f = new File(dir.getRoot(), "model.xml");
        Files.copy(getClass().getResourceAsStream("/two-templates.xml"), f.toPath());
        return f.getPath();
    }

    private static String head(File f) throws IOException {
        // ISO-8859-1 maps each byte to one char, so binary headers compare as text; the file must
        // hold at least 10 bytes.
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").substring(0, 10);
    }

    @Test
    public void exportsOneTemplateInTheFormatOfItsExtension() throws Exception {
        String model = model();
        // The extension of the output name picks the format: PDF, EPS or SVG.
        assertEquals(output, 0, run("--export", "P", "p.pdf", model));
        assertTrue(head(new File(dir.getRoot(), "p.pdf")).startsWith("%PDF"));
        assertEquals(output, 0, run("--export", "Q", "q.eps", model));
        assertTrue(head(new File(dir.getRoot(), "q.eps")).startsWith("%!PS"));
        assertEquals(output, 0, run("--export", "Q", "q.svg", model));
        assertTrue(new String(Files.readAllBytes(new File(dir.getRoot(), "q.svg").toPath())).contains("<svg"));
    }

    @Test
    public void exportsTheSystemOneFilePerTemplateInTheDirectoryGiven() throws Exception {
        String model = model();
        File out = dir.newFolder("out");
        // "system" writes one file per template beside the given path, named after the template
        // with the given extension; the given name itself is never created.
        assertEquals(output, 0, run("--export", "system", new File(out, "all.pdf").getPath(), model));
        assertTrue(head(new File(out, "P.pdf")).startsWith("%PDF"));
        assertTrue(head(new File(out, "Q.pdf")).startsWith("%PDF"));
        assertFalse(new File(out, "all.pdf").exists());
    }

    @Test
    public void commandLineErrorsPrintTheirMessageAndExitWithOne() throws Exception {
        String model = model();
        // Each wrong use exits with 1: an unknown template, an unsupported extension, a missing
        // model file, an unknown option, and an option without its value; --help also prints the
        // usage and exits with 1.
        assertEquals(1, run("--export", "R", "r.pdf", model));
        assertTrue(output, output.contains("There is no template named R"));
        assertEquals(1, run("--export", "P", "p.png", model));
        assertTrue(output, output.contains("not supported"));
        assertEquals(1, run("--export", "P", "p.pdf"));
        assertTrue(output, output.contains("Give the model file"));
        assertEquals(1, run("--bogus"));
        assertTrue(output, output.contains("Unknown option") && output.contains("Usage:"));
        assertEquals(1, run("--serverPort"));
        assertTrue(output, output.contains("--serverPort needs a port number") && output.contains("Usage:"));
        assertEquals(1, run("--help"));
        assertTrue(output, output.startsWith("Usage:"));
    }
}
