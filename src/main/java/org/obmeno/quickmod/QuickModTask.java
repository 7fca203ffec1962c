/*
 * Adds a release entry for the project's current version to a JSON array file, unless an entry
 * with that name is already there. It reads the Minecraft version from mcmod.info, hashes the jar
 * expected under build/libs and builds a download URL from the first repository of the
 * uploadArchives task. It then writes the whole array back to the same file.
 */
package org.obmeno.quickmod;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URI;

import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.dsl.RepositoryHandler;
import org.gradle.api.artifacts.repositories.ArtifactRepository;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.Upload;

public class QuickModTask extends DefaultTask {

    /**
     * Path as given in the build script; getDestination resolves it against the project directory.
     */
    String destination;

    File getDestination() {
        return getProject().file(destination);
    }

    @TaskAction
    public void go() throws Exception {
        File versionFile = getDestination();
        JsonParser parser = new JsonParser();
        JsonArray quickMod;

        // Load file
        if (versionFile.exists()) {
            try (FileReader reader = new FileReader(versionFile)) {
                // An existing file must hold a top-level JSON array, or getAsJsonArray throws and
                // nothing is written.
                quickMod = parser.parse(reader).getAsJsonArray();
            }
        } else {
            quickMod = new JsonArray();
        }

        Project project = getProject();

        // Check for matching version
        for (JsonElement element : quickMod) {
            if (!element.isJsonObject())
                continue;

            JsonObject object = element.getAsJsonObject();

            if (!object.has("name"))
                continue;

            if (!object.get("name").getAsString().equals(project.getVersion()))
                continue;

            // A matching entry ends the task without writing, so an existing version is never
            // overwritten or duplicated.
            return;
        }

        // Create description
        JsonObject forgeModInfo;
        try (FileReader reader = new FileReader(project.file("src/main/resources/mcmod.info"))) {
            forgeModInfo = processMcModInfo(parser.parse(reader));
        }
        JsonObject description = new JsonObject();

        // Required fields
        description.add("name", new JsonPrimitive((String) project.getVersion()));
        description.add("mcCompat", new JsonArray());
        description.get("mcCompat").getAsJsonArray().add(forgeModInfo.get("mcversion"));
        // For example, archivesBaseName "qm" and version "1.0" give build/libs/qm-1.0.jar; without
        // that property the project name is used.
        File deployed = project.file("build/libs/" + (project.hasProperty("archivesBaseName") ? project.getProperties().get("archivesBaseName") : project.getName()) + "-" + project.getVersion() + ".jar");

        description.add("md5", new JsonPrimitive(Md5Sum.getMD5Checksum(deployed)));

        // Extract url
        Task artifactTask = project.getTasksByName("uploadArchives", false).iterator().next();

        if (!(artifactTask instanceof Upload)) {
            throw new Exception("Invalid project for quickmod task! Quickmod-enabled projects must use gradle's upload system!");
        }

        Upload upload = (Upload) artifactTask;
        RepositoryHandler repositoryManager = upload.getRepositories();

        // Only the first upload repository is used.
        ArtifactRepository artifactRepository = repositoryManager.get(0);

        if (!(artifactRepository instanceof MavenArtifactRepository)) {
            throw new Exception("Invalid project for quickmod task! Quickmod-enabled projects must publish to a maven repository!");
        }

        MavenArtifactRepository mavenRepository = (MavenArtifactRepository) artifactRepository;
        URI uri = mavenRepository.getUrl().normalize();

        // Only http and https pass this check, so a file-based repository is rejected.
        if (!uri.getScheme().matches("https?")) {
            throw new Exception("Invalid project for quickmod task! Quickmod-enabled projects must publish to a remote repository!");
        }

        // Build the artifact url.
        String url = uri.toString();

        if (!url.endsWith("/")) {
            url += "/";
        }

        // For example, group "org.obmeno", name "quickmod", base name "qm" and version "1.0" give
        // <repo>/org/obmeno/quickmod/1.0/qm-1.0.jar.
        url += project.getGroup().toString().replace('.', '/');
        url += "/";
        // The upload puts the jar in the project name's and the version's folders.
        url += project.getName() + "/" + project.getVersion() + "/";

        url += project.hasProperty("archivesBaseName") ? project.getProperties().get("archivesBaseName") : project.getName();
        url += "-" + project.getVersion() + ".jar";

        description.add("url", new JsonPrimitive(url));

        // Add!
        quickMod.add(description);

        // File writer
        Gson gson = new Gson();
        // The file is rewritten in full, keeping the entries read above and adding the new one at
        // the end.
        try (FileWriter writer = new FileWriter(versionFile)) {
            gson.toJson(quickMod, writer);
        }
    }

    /**
     * Accepts either a single object with a modid or an array whose first element has one, and
     * ignores any later elements. An empty array fails at get(0) before the syntax exception is
     * reached.
     */
    private JsonObject processMcModInfo(JsonElement element) {
        if (element.isJsonObject()) {
            if (element.getAsJsonObject().has("modid"))
                return element.getAsJsonObject();
        }

        if (element.isJsonArray()) {
            if (element.getAsJsonArray().get(0).isJsonObject()) {
                if (element.getAsJsonArray().get(0).getAsJsonObject().has("modid"))
                    return element.getAsJsonArray().get(0).getAsJsonObject();
            }
        }

        throw new JsonSyntaxException("Invalid mcmod.info file!");
    }
}
