/*
 * Turns Markdown text into HTML through one parser and one renderer. Both are built once at class
 * load with the same autolink, strikethrough, table and insert extensions, so any syntax the
 * parser accepts can also be rendered.
 */
package com.torrotro.xlrelease.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.commonmark.Extension;
import org.commonmark.ext.autolink.AutolinkExtension;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.ext.ins.InsExtension;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class MarkdownProcessor {
    private static final List<Extension> EXTENSIONS = Arrays.asList(AutolinkExtension.create(), StrikethroughExtension.create(), TablesExtension.create(), InsExtension.create());
    private static final Parser PARSER = Parser.builder().extensions(EXTENSIONS).build();

    /**
     * Raw HTML in the input is escaped instead of passed through, and each table node gets its
     * class attribute from TableAttributeProvider.
     */
    private static final HtmlRenderer HTML_RENDERER = HtmlRenderer.builder()
            .attributeProviderFactory(context -> new TableAttributeProvider())
            .escapeHtml(true)
            .extensions(EXTENSIONS)
            .build();

    public static Optional<String> process(final String input) {
        // Null input gives an empty Optional instead of throwing; any other input is always parsed
        // and rendered.
        if (input == null) {
            return Optional.empty();
        } else {
            final Node node = PARSER.parse(input);
            final String output = HTML_RENDERER.render(node);
            return Optional.of(output);
        }
    }
}
