/*
 * Drives QuickModTask end to end inside a temporary Gradle project. Each run call writes a small
 * jar under build/libs, generates a build script that applies the java and maven plugins, sets
 * group and version, places a repository in uploadArchives and declares the quickmod task, then
 * applies that script and calls go() directly. Tests then compare the quickmod.json it writes.
 * Repeated runs within one test share the folder, so each run sees the previous output.
 */
package org.obmeno.quickmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuickModTaskTest {

    private static final String HTTPS = "maven { url 'https://repo.example.org/maven' }";
    private static final String INFO = "{\"modid\":\"mod\",\"mcversion\":\"1.12.2\"}";
    /**
     * Expected md5 field for the jar body that run writes; it is the same in every test because
     * the body never changes.
     */
    private static final String JAR_MD5 = "4f063ae3c8d18160ea00ca8ded62b89b";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void write(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), "quickmod.json").toPath()), StandardCharsets.UTF_8);
    }

    /** Configures the mod project as its build.gradle would, then runs the quickmod task. */
    private void run(String version, String script, String repository) throws Exception {
        Project project = ProjectBuilder.builder().withName("mod").withProjectDir(folder.getRoot()).build();
        // The jar is named after archivesBaseName when a script is given, so run("1.0", "", ...)
        // writes build/libs/mod-1.0.jar, and the archivesBaseName test gets other-1.0.jar.
        write("build/libs/" + (script.isEmpty() ? "mod" : "other") + "-" + version + ".jar", "hello jar\n");
        // The repository snippet lands inside uploadArchives, so each test chooses what kind of
        // repository the task inspects.
        write("mod.gradle", "apply plugin: 'java'\napply plugin: 'maven'\ngroup = 'org.example'\nversion = '" + version + "'\n"
                + script + "\nuploadArchives { repositories { " + repository + " } }\n"
                + "task quickmod(type: org.obmeno.quickmod.QuickModTask) { destination = 'quickmod.json' }\n");
        project.apply(Collections.singletonMap("from", "mod.gradle"));
        ((QuickModTask) project.getTasks().getByName("quickmod")).go();
    }

    @Test
    public void addsEntryForVersion() throws Exception {
        write("src/main/resources/mcmod.info", INFO);
        run("1.0", "", HTTPS);
        assertEquals("[{\"name\":\"1.0\",\"mcCompat\":[\"1.12.2\"],\"md5\":\"" + JAR_MD5
                + "\",\"url\":\"https://repo.example.org/maven/org/example/mod/1.0/mod-1.0.jar\"}]", read());
    }

    @Test
    public void appendsNextVersionAndLeavesSameVersionUntouched() throws Exception {
        write("src/main/resources/mcmod.info", "[" + INFO + "]");
        // Holds a non-object entry, an entry without a name and a matching 1.0 entry. Rerunning
        // 1.0 must leave the file byte-for-byte unchanged, spaces included, while 1.1 rewrites it
        // compactly with the new entry appended.
        String earlier = "[ 3, {\"md5\":\"x\"}, {\"name\":\"1.0\"} ]";
        write("quickmod.json", earlier);
        run("1.0", "", HTTPS);
        assertEquals(earlier, read());
        run("1.1", "", HTTPS);
        assertEquals("[3,{\"md5\":\"x\"},{\"name\":\"1.0\"},{\"name\":\"1.1\",\"mcCompat\":[\"1.12.2\"],\"md5\":\"" + JAR_MD5
                + "\",\"url\":\"https://repo.example.org/maven/org/example/mod/1.1/mod-1.1.jar\"}]", read());
    }

    @Test
    public void archivesBaseNameNamesJarAndUrl() throws Exception {
        write("src/main/resources/mcmod.info", INFO);
        // The trailing slash on the repository URL must not produce a double slash in the artifact
        // URL.
        run("1.0", "archivesBaseName = 'other'", "maven { url 'https://repo.example.org/maven/' }");
        assertTrue(read(), read().contains("\"md5\":\"" + JAR_MD5 + "\",\"url\":\"https://repo.example.org/maven/org/example/mod/1.0/other-1.0.jar\""));
    }

    @Test
    public void refusesBadModInfoAndRepositories() throws Exception {
        write("src/main/resources/mcmod.info", "[{\"mcversion\":\"1.12.2\"}]");
        assertRefused(HTTPS, "Invalid mcmod.info file!");
        write("src/main/resources/mcmod.info", INFO);
        assertRefused("mavenDeployer { repository(url: 'https://repo.example.org/maven') }", "must publish to a maven repository!");
        assertRefused("maven { url 'file:///tmp/repo' }", "must publish to a remote repository!");
    }

    private void assertRefused(String repository, String message) throws Exception {
        try {
            run("1.0", "", repository);
            fail("accepted " + repository);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(message));
        }
        // A refused run must not leave any output file behind.
        assertTrue(!new File(folder.getRoot(), "quickmod.json").exists());
    }
}
