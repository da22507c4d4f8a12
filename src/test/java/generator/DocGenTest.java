/*
 * Runs DocGen over the test service package and checks the HTML, form, PHP and Smarty pages it
 * writes. One test calls generate() in process with an explicit package, output folder and action
 * URL. The other starts a fresh JVM with no arguments, from a directory whose path holds a space,
 * with US-ASCII as the default charset.
 */
package generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocGenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String read(File root, String name) throws Exception {
        return new String(Files.readAllBytes(new File(root, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesIndexClassMethodAndSamplePages() throws Exception {
        File root = new File(tmp.getRoot(), "docs");
        // The arguments are the package to scan, the output folder and the URL that appears in
        // form actions and method pages.
        new DocGen("bellabex.test.service", root.getPath(), "/ctx/api").generate();

        String index = read(root, "index.html");
        assertTrue(index, index.contains("<a href=\"Form.html\">Form</a>"));
        assertTrue(index.contains("<a href=\"Svc.html\">Svc</a>"));
        // Plain carries no @SimpleXml, and the index is expected to omit it.
        assertFalse(index.contains("Plain"));
        assertTrue(read(root, "Form.html").contains("<a href=\"Form.check.html\">Form.check</a>"));
        String method = read(root, "Form.check.html");
        assertTrue(method, method.contains("<strong>req</strong>: Requirement<br>"));
        assertTrue(method.contains("<strong>max</strong>: max<br>"));
        assertTrue(method.contains("/ctx/api"));
        String form = read(root, "form/Form.check.html");
        assertTrue(form, form.contains("<form action=\"/ctx/api\" method=\"get\""));
        assertTrue(form.contains("<input type=\"hidden\" name=\"method\" value=\"Form.check\"/>"));
        String php = read(root, "php/Form.check.php.txt");
        assertTrue(php, php.contains("simplexml_load_file_with_get($submiturl, $queries)"));
        assertTrue(php, php.contains("name=\"req\" value=\"<?php echo htmlspecialchars($req);?>\""));
        assertTrue(read(root, "smarty/Form.check.php.txt").contains("$smarty->assign('req', $req);"));
        assertTrue(read(root, "smarty/Form.check.tpl.txt").contains("Requirement:<input type=\"text\" name=\"req\" value=\"{{$req|escape}}\""));
    }

    @Test
    public void runsWithNoArgumentsFromASpacedPathInAnAsciiDefaultCharset() throws Exception {
        File services = new File(tmp.getRoot(), "a b/classes/bellabex/test/service");
        services.mkdirs();
        // Copies the compiled service classes from the test class path into the spaced folder.
        for (File f : Paths.get(getClass().getResource("/bellabex/test/service").toURI()).toFile().listFiles()) {
            Files.copy(f.toPath(), new File(services, f.getName()).toPath());
        }
        // The spaced folder comes first on the class path, ahead of the normal test classes. The
        // working directory is the temporary root, where DocGen run with no arguments is expected
        // to write docs.
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=US-ASCII", "-cp",
                new File(tmp.getRoot(), "a b/classes") + File.pathSeparator + System.getProperty("java.class.path"),
                "generator.DocGen").directory(tmp.getRoot()).inheritIO().start();
        assertEquals(0, java.waitFor());
        File root = new File(tmp.getRoot(), "docs");
        assertTrue(read(root, "index.html").contains("<a href=\"Svc.html\">Svc</a>"));
        String form = read(root, "form/Svc.bind.html");
        // With no arguments, the form action falls back to this default URL.
        assertTrue(form, form.contains("<form action=\"http://localhost:8080/bellabex\""));
        // The non-ASCII label must survive in every output even though the JVM's default charset
        // is US-ASCII.
        assertTrue(form, form.contains("既定値:<input type=\"text\" name=\"s\""));
        assertTrue(read(root, "php/Svc.bind.php.txt").contains("既定値:"));
        assertTrue(read(root, "smarty/Svc.bind.tpl.txt").contains("既定値:"));
    }
}
