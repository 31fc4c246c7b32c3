/*
 * Turns a WorkspaceLayout into Eclipse .project and .classpath XML files, one directory per module
 * under the given folder. write first deletes subdirectories whose names match no module, then
 * renders each module through project and classpath, both built by xml on a StAX writer. replace
 * then writes each file only when its content differs, and write returns just the files it
 * rewrote. project and classpath must walk module.folders in the same order, because the index i
 * ties link srcN in one file to entry srcN in the other.
 */
package com.altatix.languagehost.android

import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import javax.xml.stream.XMLOutputFactory
import javax.xml.stream.XMLStreamWriter

/** Writes one Eclipse project per module. Files that have not changed are left untouched. */
object EclipseProjects {

    fun write(layout: WorkspaceLayout, folder: Path): List<Path> {
        Files.createDirectories(folder)
        // Libraries are looked up by name, and a later library with a duplicate name wins; names a
        // module lists that are absent here are dropped in classpath.
        val libraries = layout.libraries.associateBy { it.name }
        val written = ArrayList<Path>()

        // Projects whose module no longer exists in the build are removed.
        val kept = layout.modules.map { it.name }.toSet()
        // Stale directories are collected into a list before any is deleted, so the open directory
        // stream is not read while its entries vanish; plain files here are kept.
        Files.list(folder).use { stream ->
            stream
                .filter { Files.isDirectory(it) && it.fileName.toString() !in kept }
                .toList()
                .forEach(::delete)
        }

        for (module in layout.modules) {
            val dir = Files.createDirectories(folder.resolve(module.name))
            // Only files that replace actually rewrote are added, so an unchanged module adds
            // nothing to the result.
            written += listOfNotNull(
                replace(dir.resolve(".project"), project(module)),
                replace(dir.resolve(".classpath"), classpath(module, libraries)),
            )
        }
        return written
    }

    fun project(module: WorkspaceModule): String = xml { w ->
        w.writeStartElement("projectDescription")
        w.element("name", module.name)
        w.element("comment", "Written by WTFCode from the Gradle build; rewritten when the build changes.")
        w.writeEmptyElement("projects")
        w.writeStartElement("buildSpec")
        w.writeStartElement("buildCommand")
        w.element("name", "org.eclipse.jdt.core.javabuilder")
        w.writeEmptyElement("arguments")
        w.writeEndElement()
        w.writeEndElement()
        w.writeStartElement("natures")
        w.element("nature", "org.eclipse.jdt.core.javanature")
        w.writeEndElement()
        // One entry per source folder.
        w.writeStartElement("linkedResources")
        module.folders.forEachIndexed { i, folder ->
            w.writeStartElement("link")
            // With three folders the links are src0, src1 and src2, matching the src entries
            // classpath writes for the same indices.
            w.element("name", "src$i")
            w.element("type", "2") // a linked folder
            w.element("location", folder.path)
            w.writeEndElement()
        }
        w.writeEndElement()
        w.writeEndElement()
    }

    fun classpath(module: WorkspaceModule, libraries: Map<String, WorkspaceLibrary>): String = xml { w ->
        w.writeStartElement("classpath")
        // A root folder takes its attributes from the module it belongs to rather
        // than from the name of the folder.
        module.folders.forEachIndexed { i, folder ->
            val attributes = listOfNotNull(
                "test".takeIf { module.test },
                "ignore_optional_problems".takeIf { folder.generated },
            )
            // A test module with a generated folder gets two attribute children; a folder with
            // neither flag gets an empty element with no children.
            if (attributes.isEmpty()) {
                w.writeEmptyElement("classpathentry")
                w.entry("src", "src$i")
            } else {
                w.writeStartElement("classpathentry")
                w.entry("src", "src$i")
                w.writeStartElement("attributes")
                attributes.forEach { name ->
                    w.writeEmptyElement("attribute")
                    w.writeAttribute("name", name)
                    w.writeAttribute("value", "true")
                }
                w.writeEndElement()
                w.writeEndElement()
            }
        }
        for (other in module.modules) {
            w.writeEmptyElement("classpathentry")
            w.writeAttribute("combineaccessrules", "false")
            // The leading slash makes the path name another workspace project rather than a
            // folder.
            w.entry("src", "/$other")
        }
        for (library in module.libraries.mapNotNull(libraries::get)) {
            w.writeEmptyElement("classpathentry")
            w.entry("lib", library.file)
            // Omitted when there are no sources.
            library.sources?.let { w.writeAttribute("sourcepath", it) }
        }
        // A module that compiles for Android gets no plain Java container.
        if (!module.android) {
            w.writeEmptyElement("classpathentry")
            w.entry("con", "org.eclipse.jdt.launching.JRE_CONTAINER")
        }
        w.writeEmptyElement("classpathentry")
        w.entry("output", "bin")
        w.writeEndElement()
    }

    private fun XMLStreamWriter.entry(kind: String, path: String) {
        writeAttribute("kind", kind)
        writeAttribute("path", path)
    }

    private fun XMLStreamWriter.element(name: String, text: String) {
        writeStartElement(name)
        writeCharacters(text)
        writeEndElement()
    }

    private fun xml(body: (XMLStreamWriter) -> Unit): String {
        val out = StringWriter()
        val w = XMLOutputFactory.newInstance().createXMLStreamWriter(out)
        w.writeStartDocument("UTF-8", "1.0")
        body(w)
        w.writeEndDocument()
        w.close()
        // The output must be the same text on every run for the equality check in replace to skip
        // unchanged files.
        return out.toString() + "\n"
    }

    /** Writes [text] unless the file already holds it; returns the file when it writes. */
    private fun replace(file: Path, text: String): Path? {
        // A missing file or differing text falls through to the write; identical text returns
        // null, which listOfNotNull in write discards.
        if (Files.isRegularFile(file) && Files.readString(file) == text) return null
        // The text goes to a sibling file and is moved over the target whole.
        val tmp = file.resolveSibling(file.fileName.toString() + ".part")
        Files.writeString(tmp, text)
        // ATOMIC_MOVE means other readers see the whole old file or the whole new one; the move
        // throws if the filesystem cannot do it atomically.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return file
    }

    private fun delete(dir: Path) {
        // Reverse order puts each child path before its parent, so a directory is already empty
        // when it is deleted.
        Files.walk(dir).use { it.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
    }
}
