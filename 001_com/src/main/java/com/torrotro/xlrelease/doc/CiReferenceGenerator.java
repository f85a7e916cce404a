/*
 * Builds a Markdown reference of configuration item types from the descriptor registry. It boots
 * the registry once when the class loads. It then writes an index.md that lists the types grouped
 * by prefix, and one page per type inside a subdirectory named after the type's prefix. Prefixes
 * in PREFIX_BLACKLIST get no pages. Links point at .html paths relative to the output root: "."
 * from the index and ".." from the per-type pages, which sit one level below it.
 */
package com.torrotro.xlrelease.doc;

import com.google.common.collect.ImmutableSet;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public class CiReferenceGenerator {
    /**
     * When true, each page opens with a front-matter block instead of a level-1 header; the
     * one-argument constructor sets false.
     */
    private final boolean torrotroMarkdown;
    /**
     * Prefixes skipped when listing and writing types; in hierarchy lines, types with these
     * prefixes are shown as plain text because no page is generated for them.
     */
    private static final Set<String> PREFIX_BLACKLIST;
    private File docDir;
    /**
     * Counts completed files only: it is incremented after writing, inside the try, so a file that
     * fails to open is never counted.
     */
    private int filesWritten = 0;

    static {
        // The static block runs once when the class loads, so the boot happens before any instance
        // queries DescriptorRegistry.
        LocalBooter.bootWithoutGlobalContext();
        PREFIX_BLACKLIST = ImmutableSet.of("api", "core", "credentials", "internal", "lookup", "overthere", "udm", "xl");
    }

    public CiReferenceGenerator(File directory) {
        this(directory, false);
    }

    public CiReferenceGenerator(File directory, boolean torrotroMarkdown) {
        this.docDir = directory;
        this.torrotroMarkdown = torrotroMarkdown;
    }

    /**
     * The output directory must already exist, because writeCiFiles creates prefix subdirectories
     * with mkdir, which makes no parents; main calls mkdirs first.
     */
    public void writeAll() {
        System.out.format("Writing to %s\n\n", this.docDir.getAbsolutePath());

        this.writeOverviewFile();
        this.writeCiFiles();

        System.out.format("\n%d files written to %s\n", this.filesWritten, this.docDir.getAbsolutePath());
    }

    public void writeOverviewFile() {
        File overviewFile = new File(this.docDir, "index.md");
        try {
            // The stream is closed by try-with-resources; FileNotFoundException is rethrown
            // unchecked, which aborts the whole run.
            try (PrintStream out = new PrintStream(new FileOutputStream(overviewFile))) {
                MarkdownWriter markdown = new MarkdownWriter(out);
                this.writeOverviewFile(markdown);
                this.filesWritten++;
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Taking the writer as a parameter lets callers render the index into any stream. Each prefix
     * gets a level-2 header and a two-column table, and rows link with root ".", so prefix p and
     * name N give "./p/N.html".
     */
    public void writeOverviewFile(MarkdownWriter markdown) {
        this.writeHeader("XL Release CI Reference overview", "Overview", markdown);
        Set<String> prefixes = this.getPrefixes();
        for (String prefix : prefixes) {
            markdown.writeHeader2(prefix);
            markdown.writeTableHeader("Type", "Description");
            for (Type type : this.getTypes(prefix)) {
                // The description column keeps only the text before the first period (see
                // extractFirstSentence).
                markdown.writeTableRow(this.typeLink(".", type), extractFirstSentence(type.getDescriptor().getDescription()));
            }
        }
    }

    private void writeCiFiles() {
        for (String prefix : this.getPrefixes()) {
            File prefixDir = new File(this.docDir, prefix);
            // The result of mkdir is ignored, so an existing directory is reused and its pages are
            // overwritten.
            prefixDir.mkdir();
            this.writeCiFiles(prefix, prefixDir);
        }
    }

    private void writeCiFiles(String prefix, File prefixDir) {
        for (Type type : this.getTypes(prefix)) {
            // The prefix is omitted from the file name because the directory already carries it.
            File ciFile = new File(prefixDir, type.getName() + ".md");
            try {
                try (PrintStream out = new PrintStream(new FileOutputStream(ciFile))) {
                    System.out.println(String.format("Writing %s", type));
                    MarkdownWriter markdown = new MarkdownWriter(out);
                    this.writeCi(type, markdown);
                    this.filesWritten++;
                }
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Layout: header, description, hierarchy line, label, a Virtual item only when true, then a
     * visible-properties section and a hidden-properties section, each left out when empty.
     */
    public void writeCi(Type type, MarkdownWriter markdown) {
        this.writeHeader(type, type.getPrefix(), markdown);

        markdown.write(type.getDescriptor().getDescription());
        markdown.writeEmptyLine();

        this.writeTypeHierarchy(type, markdown);

        markdown.writeItem("Label", type.getDescriptor().getLabel());

        if (type.getDescriptor().isVirtual()) {
            markdown.writeItem("Virtual", type.getDescriptor().isVirtual());
        }
        markdown.writeEmptyLine();

        this.writePropertyDetails("Properties", this.getProperties(type, false), markdown);
        this.writePropertyDetails("Hidden properties", this.getProperties(type, true), markdown);

    }

    /*
     * Writes either a front-matter block or a plain level-1 header.
     */
    private void writeHeader(Object title, String subject, MarkdownWriter markdown) {
        // The title is an Object so that writeCi can pass the Type itself, whose toString supplies
        // the text; subject becomes the single entry under "subject:".
        if (torrotroMarkdown) {
            markdown.write("---");
            markdown.write(String.format("title: %s", title.toString()));
            markdown.write("product:");
            markdown.write("- xl-release");
            markdown.write("category:");
            markdown.write("- CI Reference");
            markdown.write("subject:");
            markdown.write(String.format("- %s", subject));
            markdown.write("---");
            markdown.writeEmptyLine();
        } else {
            markdown.writeHeader1(title.toString());
        }
    }

    /**
     * The hierarchy starts with the type itself, followed by its superclasses in the order
     * getSuperClasses returns them, joined by " > ".
     */
    private void writeTypeHierarchy(Type startType, MarkdownWriter markdown) {
        List<Type> typeHierarchy = new ArrayList<>();
        typeHierarchy.add(startType);
        typeHierarchy.addAll(startType.getDescriptor().getSuperClasses());

        StringBuilder hierarchyText = new StringBuilder();
        for (Type someType : typeHierarchy) {
            if (!someType.equals(startType)) hierarchyText.append(" > ");
            typeLink("..", someType);
            // Blacklisted prefixes have no generated page, so linking them would produce dead
            // links.
            if (PREFIX_BLACKLIST.contains(someType.getPrefix())) {
                hierarchyText.append(someType);
            } else {
                hierarchyText.append(typeLink("..", someType));
            }
        }
        markdown.writeItem("Type hierarchy", hierarchyText);
    }

    /**
     * Each row's name links to MarkdownWriter.anchor(name) on the same page, where writeCiProperty
     * writes a level-3 header with that same name.
     */
    private void writePropertySummary(Collection<PropertyDescriptor> properties, MarkdownWriter markdown) {
        if (properties.isEmpty()) {
            return;
        }
        markdown.writeTableHeader("Property", "Kind", "Description");
        for (PropertyDescriptor property : properties) {
            markdown.writeTableRow(MarkdownWriter.link(property.getName(), MarkdownWriter.anchor(property.getName())),
                    getKindText(property),
                    property.getDescription()
            );
        }
        markdown.writeEmptyLine();
    }

    /**
     * Returning early on an empty collection avoids an empty section heading.
     */
    private void writePropertyDetails(String title, Collection<PropertyDescriptor> properties, MarkdownWriter markdown) {
        if (properties.isEmpty()) {
            return;
        }

        markdown.writeHeader2(title);
        this.writePropertySummary(properties, markdown);
        for (PropertyDescriptor property : properties) {
            this.writeCiProperty(property, markdown);
        }
    }

    /**
     * Turns a property kind into display text. The password flag splits STRING and
     * MAP_STRING_STRING, CI-valued kinds embed a link built with root "..", because this text only
     * appears on per-type pages, and any unlisted kind yields an empty string.
     */
    private String getKindText(PropertyDescriptor property) {
        switch (property.getKind()) {
            case BOOLEAN:
                return "Boolean";
            case INTEGER:
                return "Integer";
            case STRING:
                if (property.isPassword()) {
                    return "Password";
                } else {
                    return "String";
                }
            case ENUM:
                return "Enum";
            case DATE:
                return "Date";
            case CI:
                if (property.getReferencedType() != null) {
                    // Containment is marked " (parent)" for a single CI and " (contained)" for set
                    // and list kinds, appended after the link.
                    return this.typeLink("..", property.getReferencedType(), property.isAsContainment() ? " (parent)" : "");
                } else {
                    return "CI reference";
                }
            case SET_OF_STRING:
                return "Set of string";
            case SET_OF_CI:
                return "Set of " + this.typeLink("..", property.getReferencedType(), property.isAsContainment() ? " (contained)" : "");
            case LIST_OF_STRING:
                return "List of string";
            case LIST_OF_CI:
                return "List of " + this.typeLink("..", property.getReferencedType(), property.isAsContainment() ? " (contained)" : "");
            case MAP_STRING_STRING:
                if (property.isPassword()) {
                    return "Password map";
                } else {
                    return "Map";
                }
            default:
                return "";
        }
    }

    /**
     * Hidden properties are identified by their fully-qualified key in code style, and visible
     * ones by their label; Required and Transient are shown only for visible properties. Most
     * other flags are written only when set, so false values do not clutter the list.
     */
    private void writeCiProperty(PropertyDescriptor property, MarkdownWriter markdown) {
        markdown.writeHeader3(property.getName());
        markdown.write(property.getDescription());
        markdown.writeEmptyLine();

        if (property.isHidden()) {
            markdown.writeBulletPoint("Key", MarkdownWriter.code(property.getFqn()));
        } else {
            markdown.writeBulletPoint("Label", property.getLabel());
        }

        markdown.writeBulletPoint("Kind", this.getKindText(property));

        if (property.getKind() == PropertyKind.ENUM) {
            // The collection's toString gives a bracketed, comma-separated form; after the
            // replacements, "[A_B, C]" becomes "A\_B, C".
            String enumValues = property.getEnumValues().toString();
            // make sure to escape _ in case of enums, because otherwise italic formatting might be applied
            enumValues = enumValues.replace("_", "\\_").replace("[", "")
                    .replace("]", "");
            markdown.writeBulletPoint("Allowed values", enumValues);
        }

        // A property without a default value gets no bullet, rather than a "null" entry.
        if (Objects.nonNull(property.getDefaultValue())) {
            markdown.writeBulletPoint("Default value", property.getDefaultValue());
        }

        if (property.isPassword()) {
            markdown.writeBulletPoint("Password", property.isPassword());
        }

        // Only a non-default size is worth listing.
        if (property.getSize() != Property.Size.DEFAULT) {
            markdown.writeBulletPoint("Size", property.getSize());
        }

        if (!property.isHidden()) {
            markdown.writeBulletPoint("Required", property.isRequired());
        }

        // The category is omitted when blank or "Common".
        if (Strings.isNotBlank(property.getCategory()) && !property.getCategory().equals("Common")) {
            markdown.writeBulletPoint("Category", property.getCategory());
        }

        if (property.getReferencedType() != null) {
            markdown.writeBulletPoint("Reference type", property.getReferencedType());
        }

        if (property.isAsContainment()) {
            markdown.writeBulletPoint("As containment", property.isAsContainment());
        }

        if (property.isTransient() && !property.isHidden()) {
            markdown.writeBulletPoint("Transient", property.isTransient());
        }

        if (property.isReadonly()) {
            markdown.writeBulletPoint("Read-only", property.isReadonly());
        }

        if (property.isHidden()) {
            markdown.writeBulletPoint("Hidden", property.isHidden());
        }

        markdown.writeEmptyLine();
    }

    private String typeLink(String rootPath, Type type) {
        return this.typeLink(rootPath, type, "");
    }

    private String typeLink(String rootPath, Type type, String extraInfo) {
        // The link text is type.toString() and the target is rootPath/prefix/name.html, so root
        // "..", prefix p and name N give "../p/N.html". The target uses .html although the files
        // are written as .md, and extraInfo follows the closing link.
        return MarkdownWriter.link(type.toString(), String.format("%s/%s/%s.html", rootPath, type.getPrefix(), type.getName())) + extraInfo;
    }

    /**
     * Splits a type's properties by the hidden flag, keeping the descriptor's order; calling it
     * with true and then false covers every property exactly once.
     */
    private Collection<PropertyDescriptor> getProperties(Type type, boolean hidden) {
        List<PropertyDescriptor> properties = new ArrayList<>();
        for (PropertyDescriptor property : type.getDescriptor().getPropertyDescriptors()) {
            if (hidden == property.isHidden()) {
                properties.add(property);
            }
        }
        return properties;
    }

    private Set<String> getPrefixes() {
        Set<String> prefixes = new TreeSet<>(); // Sorted, contains unique values
        // The full registry is scanned on each call, and getTypes does the same for each prefix,
        // so writeAll walks the registry once per prefix in both the index and the page phase.
        for (Descriptor descriptor : DescriptorRegistry.getDescriptors()) {
            String prefix = descriptor.getType().getPrefix();
            if (!PREFIX_BLACKLIST.contains(prefix)) {
                prefixes.add(prefix);
            }
        }
        return prefixes;
    }

    private Set<Type> getTypes(String prefix) {
        // Ordering and uniqueness both come from TypeComparator, so two types with the same string
        // form would collapse into one entry.
        Set<Type> types = new TreeSet<>(new TypeComparator()); // Sorted, contains unique values
        for (Descriptor descriptor : DescriptorRegistry.getDescriptors()) {
            if (prefix.equals(descriptor.getType().getPrefix())) {
                types.add(descriptor.getType());
            }
        }
        return types;
    }

    private static String extractFirstSentence(String text) {
        // Both null and the "Description unavailable" placeholder become an empty table cell.
        if (text == null || text.equals("Description unavailable")) {
            return "";
        }
        if (text.contains(".")) {
            // The text is cut before the first period, which is dropped; "Runs a script. More."
            // gives "Runs a script", and a period inside a word such as "v1.2" cuts there as well.
            return text.substring(0, text.indexOf("."));
        } else {
            return text;
        }
    }

    /**
     * Orders types by their string form, which is what both the index rows and the page sequence
     * are sorted by.
     */
    private static class TypeComparator implements Comparator<Type> {
        @Override
        public int compare(Type o1, Type o2) {
            return o1.toString().compareTo(o2.toString());
        }

        @Override
        public boolean equals(Object obj) {
            // We accept all TypeComparator objects
            return obj instanceof TypeComparator;
        }
    }

    /**
     * With no argument, output goes to a new temporary directory named with the
     * "xl-release-ci-docs-" prefix; otherwise it goes to the first argument. The one-argument
     * constructor is used, so pages get plain headers. Only IOException from creating that
     * temporary directory is caught and printed, while write failures propagate as
     * RuntimeException.
     */
    public static void main(String[] args) {
        System.out.println("Generating CI reference documentation\n");

        try {
            File directory = null;
            if (args.length == 0) {
                directory = Files.createTempDirectory("xl-release-ci-docs-").toFile();
            } else {
                directory = new File(args[0]);
            }
            directory.mkdirs();

            CiReferenceGenerator generator = new CiReferenceGenerator(directory);
            generator.writeAll();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
